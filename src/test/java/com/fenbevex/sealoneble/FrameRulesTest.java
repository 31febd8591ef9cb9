package com.fenbevex.sealoneble;

import static com.fenbevex.sealoneble.AppHost.idleUntil;
import static com.fenbevex.sealoneble.ReconnectTest.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.services.internal.PacketQueue;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.stubs.GatewayServer;
import com.fenbevex.sealoneble.utils.AppKeyStore;
import com.fenbevex.sealoneble.utils.CryptoUtils;
import com.fenbevex.sealoneble.utils.DigestUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPowerManager;

/** The frames between app and key, and the key's id code as scanner and push look-up compute it. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @After
    public void stopApp() {
        ReconnectTest.stopApp();
    }

    @Test
    public void encryptedFramesSplitAnswersAndALostPacket() throws Exception {
        try (GatewayServer gateway = new GatewayServer().start()) {
            FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 302).install();
            key.answer(0xEB, false, request -> Arrays.copyOf(new byte[] {7}, 40)); // two full notifications, an empty one ends it
            key.losePacket(1); // of the first long frame, the push token
            MainActivity activity = ReconnectTest.start(key);
            idleUntil(() -> key.commands().size() == 6 && "Ready".equals(status(activity)));

            List<byte[]> writes = key.writes();
            byte[] appKey = AppKeyStore.getAppKey(AppHost.app());
            assertArrayEquals(join(new byte[] {(byte) 0xEE}, appKey), writes.get(0)); // plain short frame
            List<Integer> packetIndexes = new ArrayList<>();
            for (byte[] frame : writes) {
                assertTrue(frame.length <= 20);
                if ((frame[0] & 0xFF) == 0xEC) {
                    assertEquals(17, frame.length); // 0xEC + one AES block
                } else if (frame[0] >= 0) {
                    packetIndexes.add((int) frame[0]); // long-frame packets: [index, queue id, data]
                }
            }
            assertEquals(Arrays.asList(0, 1, 2, 1), packetIndexes); // the lost packet again after the partial ack
            // version, status, gateway query, push token (long), then auth once the gateway is up:
            // one sequence counter for short and long frames
            assertEquals(Arrays.asList(1, 2, 3, 4, 5), key.sequences());
            assertEquals(Arrays.asList(0xEE, 0xFB, 0xEB, 0xFC, 0xE9, 0xF2), key.commands());

            // the key's registration answer (131 bytes in 7 notifications) reached the gateway whole
            byte[] block = null;
            for (int i = 0; i < 5 && (block == null || !Arrays.equals(key.ids(), Arrays.copyOf(block, 16))); i++) {
                block = Base64.decode(gateway.nextLine(5000), Base64.DEFAULT);
            }
            assertEquals(82, block.length);
            assertArrayEquals(key.ids(), Arrays.copyOf(block, 16));
            assertArrayEquals(Arrays.copyOfRange(key.requests().get(4), 1, 35), Arrays.copyOfRange(block, 18, 52));
            key.setInRange(false);
            key.dropLink();
        }
    }

    @Test
    public void scannerCodeIsWhatThePushLooksUp() throws Exception {
        FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 302).install();
        key.setInRange(false);
        ReconnectTest.prepare();
        List<Intent> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent);
            }
        }, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM"));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        AppHost.service.setScanEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (long end = System.currentTimeMillis() + 5000; scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // RxAndroidBle starts the scan on its own thread
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(key.scanRecord(0xE6)), -50, SystemClock.elapsedRealtimeNanos()));
        AppHost.idle();
        // the manufacturer block: battery byte (unsigned), then the first id
        assertEquals(1, found.size());
        assertEquals(0xE6 / 255d, found.get(0).getDoubleExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_BATTERY_LEVEL", 0), 1e-9);
        String code = found.get(0).getStringExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_SEALONEID");
        assertEquals(code, SobsaPreferences.getIdMapping(AppHost.app(), ADDRESS));
        // the certificate check codes the chip id with these bits of its last byte set; the key's id has them
        byte[] chipId = Arrays.copyOf(key.ids(), 8);
        chipId[7] |= 0xD0;
        assertEquals(DigestUtils.computeCode(chipId), code);

        // paired; a push names the key by its first id read as a little-endian number (as the gateway knows it)
        SobsaPreferences.saveKey(AppHost.app(), key.storedKey(), ADDRESS);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        PushWakeUpTest.push("{\"SID\": \"" + GatewayRelayTest.littleEndian(chipId, 0) + "\"}");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // found: it wakes to connect that key
    }

    /** A long frame's ack lists the packets that came, by their index byte read unsigned. */
    @Test
    public void ackRemovesPacketsPast127() {
        PacketQueue queue = new PacketQueue(1);
        byte[] ack = new byte[2 + 130];
        for (int i = 0; i < 130; i++) {
            queue.addPacket(i, new byte[] {(byte) i, 1});
            ack[2 + i] = (byte) i;
        }
        queue.removeAcknowledged(ack);
        assertTrue(queue.isComplete());
    }

    /** Pairing seals the key block under the chip's 128-byte modulus (first byte's top bit set), bytes least significant first. */
    @Test
    public void keyBlockIsSealedUnderAFullLengthModulus() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        byte[] sealed = CryptoUtils.encryptRsa(new byte[] {1, 2, 3}, Arrays.copyOfRange(modulus.toByteArray(), 1, 129));
        byte[] bigEndian = new byte[sealed.length];
        for (int i = 0; i < sealed.length; i++) {
            bigEndian[i] = sealed[sealed.length - 1 - i];
        }
        BigInteger opened = new BigInteger(1, bigEndian).modPow(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), modulus);
        assertEquals(BigInteger.valueOf(0x030201), opened);
    }

    @Test
    public void scanRecordParseKeepsOnlyWholeManufacturerBlocks() {
        byte[] block = {10, (byte) 0xFF, 0x66, 1, 2, 3, 4, 5, 6, 7, 8};
        byte[] flags = {2, 0x01, 0x06};
        // a whole block after other fields, then a zero length ends the record (padding ignored)
        assertArrayEquals(Arrays.copyOfRange(block, 2, 11),
                com.fenbevex.sealoneble.utils.ScanRecord.parse(join(flags, block, new byte[] {0, 9, 9})).getManufacturerData());
        // a block cut short is dropped, the record stays
        assertArrayEquals(new byte[0],
                com.fenbevex.sealoneble.utils.ScanRecord.parse(join(flags, Arrays.copyOf(block, 8))).getManufacturerData());
        // a malformed field before the block (service data shorter than its UUID): the whole record is invalid
        assertNull(com.fenbevex.sealoneble.utils.ScanRecord.parse(join(new byte[] {2, 0x16, 0x0D}, block)).getManufacturerData());
    }

    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
