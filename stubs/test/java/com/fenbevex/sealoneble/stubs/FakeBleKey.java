// Stands in for the hardware key, a Bluetooth LE device (no device in tests): a GATT peripheral that
// Robolectric's Bluetooth shadows connect the app's BleGattManager to. It holds what a key holds
// (long-term key, two 8-byte ids, firmware version and model) and answers the app's frames from
// what the app sent. It cannot sign a device certificate, so pairing stops at the app's check.
// A key given a firmware image (holding) takes firmware updates into it and reboots with it.
package com.fenbevex.sealoneble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Frames the key reads: short plain frames (command byte first), 0xEC + one AES-ECB block of
 * "SEAL1" + sequence + command, and long frames in packets [index, queue id, up to 18 bytes], whose
 * whole is 0xEB + length + AES-CBC("SEAL1" + sequence + payload) or plain firmware data. It answers
 * with plain frames or 0x08 + length + AES-CBC, split into 20-byte notifications (an empty one ends
 * an answer of an exact multiple of 20), acknowledges long frames with [1, queue id, 0xFF] (or the
 * received indexes when one was lost) and firmware data also with [2]. Notifications are posted to
 * the main looper. Firmware data goes into the image the key holds at its write position (0 on
 * entering update mode 0xFA, set by 0xE7 + little-endian offset); when the position reaches the
 * image's end the key reboots: it drops the link and then reports the version the image carries.
 */
public class FakeBleKey {
    public static final UUID SERVICE = UUID.fromString("4f5d54e8-b690-4c7f-a687-af7d7783b72d");
    public static final UUID NOTIFY = UUID.fromString("92f2bdde-8479-4b0c-af0e-208553be6f54");
    public static final UUID WRITE = UUID.fromString("7804df6d-2886-47bf-afeb-0532024fa383");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The answer to one request (the decoded payload, command byte first); null answers nothing. */
    public interface Reply {
        byte[] to(byte[] request);
    }

    public final String address;
    private final byte[] longTermKey = new byte[16];
    private final byte[] ids = new byte[16];
    private final Map<Integer, Reply> plainReplies = new HashMap<>();
    private final Map<Integer, Reply> encryptedReplies = new HashMap<>();
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> sequences = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> firmware = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, TreeMap<Integer, byte[]>> packets = new HashMap<>();
    private final Set<Integer> lost = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private volatile boolean wrongMode;
    private volatile boolean enrollmentMode;
    private volatile boolean inRange = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] sessionKey;
    private int lastSequence;
    private volatile int version;
    private byte[] flash;
    private int position;
    private int failAfter;

    /** A key with a fresh long-term key and ids; version and model ("8300", "7300") as its firmware says. */
    public FakeBleKey(String address, String model, int version) {
        this.address = address;
        this.version = version;
        random.nextBytes(longTermKey);
        random.nextBytes(ids);
        ids[7] |= 0xD0; // chip ids carry these bits (the app's certificate check sets them)
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // the command table: plain answers
        answer(0xEE, false, request -> { // app key -> session nonce; both sides derive the session key
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            byte[] half = aes("ECB", Cipher.ENCRYPT_MODE, storedKey(), nonce);
            sessionKey = join(half, half);
            lastSequence = 0;
            return join(new byte[] {6}, nonce);
        });
        answer(0xEF, false, request -> { // certificate: unsigned bytes, or the wrong-mode error
            byte[] unsigned = new byte[256];
            random.nextBytes(unsigned);
            return join(new byte[] {5}, wrongMode ? "WMERR".getBytes(StandardCharsets.US_ASCII) : unsigned);
        });
        answer(0xEB, false, request -> new byte[] {7, 0}); // status
        // encrypted answers
        answer(0xFB, true, request -> ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put("SVER".getBytes(StandardCharsets.US_ASCII)).putInt(this.version)
                .put(model.getBytes(StandardCharsets.US_ASCII)).array());
        answer(0xFC, true, request -> cString(Base64.encodeToString(ids, Base64.NO_WRAP))); // gateway query
        answer(0xE9, true, request -> { // push token -> registration block: ids, token, key's signature
            byte[] token = Arrays.copyOfRange(request, 1, request.length);
            byte[] block = join(ids, new byte[2], token, sha256(join(longTermKey, token)));
            return cString(Base64.encodeToString(Arrays.copyOf(block, 82), Base64.NO_WRAP));
        });
        answer(0xE8, true, request -> new byte[] {(byte) 0xE8, (byte) (enrollmentMode ? 1 : 0)});
        answer(0xF8, true, request -> crcTable()); // CRC table of the installed firmware blocks
        answer(0xFA, true, request -> { // update mode: no answer, writing starts at 0
            moveTo(0);
            return null;
        });
        answer(0xE7, true, request -> { // write position: no answer
            moveTo(ByteBuffer.wrap(request, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            return null;
        });
    }

    /** Hooks this key onto the adapter's cached device for its address. */
    public FakeBleKey install() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    /** Sets (or replaces) the answer to a command byte, plain or encrypted with the session key. */
    public synchronized FakeBleKey answer(int command, boolean encrypted, Reply reply) {
        plainReplies.remove(command);
        encryptedReplies.remove(command);
        (encrypted ? encryptedReplies : plainReplies).put(command, reply);
        return this;
    }

    public void setWrongMode(boolean wrongMode) {
        this.wrongMode = wrongMode;
    }

    public void setEnrollmentMode(boolean enrollmentMode) {
        this.enrollmentMode = enrollmentMode;
    }

    /** The firmware image the key holds (its flash); the app's updates are written into it. */
    public synchronized FakeBleKey holding(byte[] image) {
        flash = image.clone();
        return this;
    }

    public synchronized byte[] flash() {
        return flash.clone();
    }

    /** The key loses the link on taking this many firmware bursts in all, before it acknowledges the last. */
    public synchronized void failAfter(int bursts) {
        failAfter = bursts;
    }

    /** Out of range, the key takes no new connection. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** The next long-frame packet with this index is lost once. */
    public synchronized void losePacket(int index) {
        lost.add(index);
    }

    /** The key as the app stores it after pairing: the 16-byte long-term key twice. */
    public byte[] storedKey() {
        return join(longTermKey, longTermKey);
    }

    /** The key's two 8-byte ids; the first 8 bytes are what it advertises. */
    public byte[] ids() {
        return ids.clone();
    }

    /** The advertisement: the service UUID and the manufacturer block (battery byte + first id). */
    public byte[] scanRecord(int battery) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return join(new byte[] {17, 7}, uuid.array(), new byte[] {10, (byte) 0xFF, (byte) battery}, Arrays.copyOf(ids, 8));
    }

    /** Every frame the app wrote, as written. */
    public List<byte[]> writes() {
        return new ArrayList<>(writes);
    }

    /** Every request the key understood: plain frames, decrypted short commands (9 bytes), long payloads. */
    public List<byte[]> requests() {
        return new ArrayList<>(requests);
    }

    /** The first byte of each request. */
    public List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] request : requests()) {
            commands.add(request[0] & 0xFF);
        }
        return commands;
    }

    /** The sequence numbers of the encrypted frames taken. */
    public List<Integer> sequences() {
        return new ArrayList<>(sequences);
    }

    /** The plain long frames (firmware data) taken. */
    public List<byte[]> firmware() {
        return new ArrayList<>(firmware);
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The key ends the link. */
    public void dropLink() {
        BluetoothGatt current;
        synchronized (this) {
            current = gatt;
        }
        shadowOf(current).notifyDisconnection(address);
    }

    /** Sends a plain answer, split into notifications. */
    public void sendPlain(byte[] answer) {
        for (int i = 0; i < answer.length || (i == answer.length && answer.length % 20 == 0); i += 20) {
            byte[] part = Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length));
            main.post(() -> notifyApp(part));
        }
    }

    /** Sends 0x08 + little-endian length + AES-CBC(session key, zero IV) of the zero-padded answer. */
    public synchronized void sendEncrypted(byte[] answer) {
        byte[] cipher = aes("CBC", Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(answer, (answer.length + 15) / 16 * 16));
        if (cipher == null) {
            return; // no session yet
        }
        sendPlain(join(new byte[] {8, (byte) answer.length, (byte) (answer.length >> 8)}, cipher));
    }

    private void notifyApp(byte[] value) {
        BluetoothGatt current;
        BluetoothGattCallback callback;
        synchronized (this) {
            current = gatt;
            callback = app;
        }
        if (current != null && !shadowOf(current).isClosed()) {
            notifyChar.setValue(value);
            callback.onCharacteristicChanged(current, notifyChar, value);
        }
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        synchronized (this) {
            gatt = newGatt;
            app = shadow.getGattCallback();
            sessionKey = null;
            packets.clear();
        }
        shadow.setGattCallback(new Tap(app));
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(address);
            }
        });
    }

    private synchronized void onWrite(byte[] frame) {
        writes.add(frame);
        int first = frame[0] & 0xFF;
        if (first < 0x80 && frame.length >= 2) {
            onPacket(frame);
        } else if (first == 0xEC && frame.length == 17) {
            byte[] block = aes("ECB", Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(frame, 1, 17));
            if (sealed(block)) {
                onRequest(Arrays.copyOfRange(block, 7, 16));
            }
        } else {
            onRequest(frame);
        }
    }

    private void onPacket(byte[] packet) {
        int index = packet[0];
        int queue = packet[1] & 0xFF;
        if (lost.remove(index)) {
            return;
        }
        TreeMap<Integer, byte[]> frame = packets.computeIfAbsent(queue, q -> new TreeMap<>());
        frame.put(index, Arrays.copyOfRange(packet, 2, packet.length));
        int last = frame.lastKey();
        if (frame.get(last).length == 18) {
            return; // the frame's last packet (shorter than 18 data bytes) is still to come
        }
        if (frame.size() <= last) { // a gap: acknowledge what came, the app resends the rest
            if (index == last) {
                ByteArrayOutputStream ack = new ByteArrayOutputStream();
                ack.write(1);
                ack.write(queue);
                frame.keySet().forEach(ack::write);
                sendPlain(ack.toByteArray());
            }
            return;
        }
        packets.remove(queue);
        sendPlain(new byte[] {1, (byte) queue, (byte) 0xFF});
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        frame.values().forEach(whole::writeBytes);
        byte[] data = whole.toByteArray();
        if ((data[0] & 0xFF) == 0xEB && data.length >= 19 && (data.length - 3) % 16 == 0 && sessionKey != null) {
            byte[] plain = aes("CBC", Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(data, 3, data.length));
            int length = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
            if (plain != null && length + 7 <= plain.length && sealed(plain)) {
                onRequest(Arrays.copyOfRange(plain, 7, 7 + length));
                return;
            }
        }
        firmware.add(data);
        if (firmware.size() == failAfter) {
            main.post(this::dropLink);
            return;
        }
        sendPlain(new byte[] {2});
        if (flash != null && position < flash.length) {
            System.arraycopy(data, 0, flash, position, Math.min(data.length, flash.length - position));
            moveTo(position + data.length);
        }
    }

    /** Little-endian CRC32 of each 4096-byte block of the image (8 zero bytes without one). */
    private synchronized byte[] crcTable() {
        if (flash == null) {
            return new byte[8];
        }
        ByteBuffer table = ByteBuffer.allocate(flash.length / 4096 * 4).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        for (int offset = 0; offset + 4096 <= flash.length; offset += 4096) {
            crc.reset();
            crc.update(flash, offset, 4096);
            table.putInt((int) crc.getValue());
        }
        return table.array();
    }

    /** Reaching the image's end, the key reboots into it: the link drops 100 ms later (flashing takes a moment). */
    private synchronized void moveTo(int newPosition) {
        boolean end = flash != null && position < flash.length && newPosition >= flash.length;
        position = newPosition;
        if (end) {
            version = ByteBuffer.wrap(flash, flash.length - 260, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            main.postDelayed(this::dropLink, 100);
        }
    }

    /** Checks the "SEAL1" magic and that the sequence number grows. */
    private boolean sealed(byte[] block) {
        if (block == null || !new String(block, 0, 5, StandardCharsets.US_ASCII).equals("SEAL1")) {
            return false;
        }
        int sequence = (block[5] & 0xFF) | (block[6] & 0xFF) << 8;
        if (sequence <= lastSequence) {
            return false;
        }
        lastSequence = sequence;
        sequences.add(sequence);
        return true;
    }

    private void onRequest(byte[] request) {
        requests.add(request);
        int command = request[0] & 0xFF;
        Reply plain = plainReplies.get(command);
        Reply encrypted = encryptedReplies.get(command);
        byte[] answer = plain != null ? plain.to(request) : encrypted != null ? encrypted.to(request) : null;
        if (answer != null) {
            if (plain != null) {
                sendPlain(answer);
            } else {
                sendEncrypted(answer);
            }
        }
    }

    private static byte[] cString(String text) {
        return join(text.getBytes(StandardCharsets.UTF_8), new byte[1]);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(String mode, int direction, byte[] key, byte[] input) {
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding");
            if (mode.equals("CBC")) {
                cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(direction, new SecretKeySpec(key, "AES"));
            }
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Sees each write of the app, then forwards every callback to the app's own. */
    private final class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /** As on a device, a write completes after writeDescriptor returns; the shadow calls back at once. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        /** The completion goes before the key's answer, both after writeCharacteristic returns. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (WRITE.equals(characteristic.getUuid())) {
                onWrite(characteristic.getValue().clone());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(g, characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
