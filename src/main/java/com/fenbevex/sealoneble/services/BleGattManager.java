/*
 * Drives one BLE device link over a single command service: it connects through GATT, finds the
 * service's notification and write characteristics, switches notifications on, and then runs a
 * chain of request/response steps. The chain is a certificate and RSA key exchange or a stored
 * key, then a nonce-derived session key, a firmware version check, a gateway query and push
 * registration. After that it relays gateway messages to the device and device replies back to the
 * gateway. Every step sends a BleRequest through sendCommand, whose one-slot commandQueue holds
 * the request until a write or notification callback completes it and its completion callback
 * starts the next step. Long requests are encrypted, split into burst packets kept in burstQueue,
 * acknowledged by notifications and retried from a looper thread, and firmware updates feed
 * 2048-byte bursts through the same path.
 */
package com.fenbevex.sealoneble.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.FenbeVexLeApp;
import com.fenbevex.sealoneble.services.internal.DeviceInfo;
import com.fenbevex.sealoneble.services.internal.PacketQueue;
import com.fenbevex.sealoneble.services.internal.PushRegistrar;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.AppKeyStore;
import com.fenbevex.sealoneble.utils.CryptoUtils;
import com.fenbevex.sealoneble.utils.DigestUtils;
import com.fenbevex.sealoneble.utils.FirmwareLoader;
import com.fenbevex.sealoneble.utils.ProductModel;

import app.gateway.GatewayClient;
import app.gateway.sdk.callback.GatewayActionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import timber.log.Timber;

/**
 * Class implementing standard android BLE Gatt Callbacks to provide application specific BLE control:
 * connects, disconnects, session key setup, firmware updates and read/write requests.
 */
public abstract class BleGattManager extends BluetoothGattCallback {

    /**
     * Payload bytes carried by one long-command packet; writeLongCommand adds a 2-byte header
     * (packet index, queue id), so a burst packet is at most 20 bytes.
     */
    final private static int MTU_SIZE        =  18;

    /**
     * Gateway link; the callback built in the constructor turns gateway messages into device
     * commands, and forwardToGateway and sendTransactionCancel send back through it.
     */
    private final GatewayClient gatewayClient;

    /**
     * Retry budget shared by the short-write retry loop and the burst timeout handlers before the
     * link is torn down.
     */
    final private static int NUM_RETRIES     =  20;
    /**
     * Standard Client Characteristic Configuration descriptor, written with the
     * enable-notification value to receive device responses.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_STRING = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Matched against UUID.toString(), which is lowercase; INPUT is the characteristic
     * notifications arrive on, OUTPUT the one every command is written to.
     */
    private static final String SERVICE_COMMAND = "4f5d54e8-b690-4c7f-a687-af7d7783b72d";
    private static final String COMMANDS_INPUT = "92f2bdde-8479-4b0c-af0e-208553be6f54";
    private static final String COMMANDS_OUTPUT = "7804df6d-2886-47bf-afeb-0532024fa383";
    /**
     * Minimum spacing between accepting a gateway transaction and relaying its cancel to the
     * device; the gateway callback delays an earlier cancel until this window has passed.
     */
    private static long gatewayReplyTimeoutMs = 3000;

    /**
     * Set only by handleFirmwareVersionCheck when the bundled image is newer, and read through
     * getRequiredFirmwareVersion.
     */
    private String requiredFirmwareVersion;
    private boolean firmwareUpdateRequired;
    private final boolean sessionEstablished = false;

    /**
     * Fetched from the application container in handleGatewayQuery; setPushSignature dereferences
     * it, so it is only usable after a gateway query has gone through that branch.
     */
    private PushRegistrar pushRegistrar;

    // Session Settings
    private final BlockingQueue<BleRequest> commandQueue = new ArrayBlockingQueue<>(1, true);
    /**
     * Single thread on which a received push signature is handed to the registrar, keeping that
     * work off the GATT callback thread.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Current GATT handle; replaced by connectGatt, reconnectGattForEnrollment and
     * onConnectionStateChange, and closed by reconnect and both disconnect methods.
     */
    private BluetoothGatt gatt;
    /**
     * Set in onServicesDiscovered and nulled by clearAllQueues; while null, writeNextBurst
     * reconnects and short and burst writes are skipped.
     */
    private  BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Long commands split into packets; only the head is written and matched against burst acks,
     * later entries wait their turn.
     */
    private final Queue<PacketQueue> burstQueue = new ConcurrentLinkedQueue<>();
    /**
     * Firmware bursts still to send, in offset order; startFirmwareUpdate creates a new queue and
     * handleFirmwareAck takes one burst per ack.
     */
    private Queue<BurstPacket> firmwarePackets;
    /**
     * Thread behind looperHandler, on which burst timeouts run; onServicesReady quits the old one
     * and starts a new one per connection.
     */
    private HandlerThread looperThread;

    /**
     * Identify the gateway transaction in flight, zero meaning none; set when a gateway request is
     * accepted, cleared on a cancel or when the matching device reply is forwarded.
     */
    private long pendingTransactionId;
    private int pendingSequence;

    /**
     * Incremented before each encrypted block and written into its bytes 5-6; reset to zero in
     * onServicesReady, so numbering restarts with every connection.
     */
    private int sequenceCounter;
    /**
     * Pre-incremented for each long command to give its PacketQueue a fresh id, which burst acks
     * echo back.
     */
    private int longCommandCounter;
    /**
     * Coverage of one CRC table entry: each 4-byte entry checks 4096 image bytes, and a
     * mismatching block is sent as two 2048-byte halves.
     */
    private final int blockSize = 4096;

    /**
     * Number of bursts queued for the running update; handleBurstAck reports it as both progress
     * and maximum once the last burst is acknowledged.
     */
    private int burstCount;
    /**
     * Image offset where the CRC-covered region starts, computed by remainingFirmwareSize when the
     * CRC table arrives.
     */
    private int firmwareStartOffset;
    /**
     * Chooses between the success and failure broadcast when the link drops during
     * FIRMWARE_UPDATE.
     */
    private boolean firmwareUpdateSucceeded;
    /**
     * Image picked by build type in handleFirmwareVersion; its version sits 260 bytes from the
     * end, as extractFirmwareVersion reads it.
     */
    private byte[] firmwareImage;
    /**
     * Raw device response stored by handleFirmwareCrc; read as 4-byte little-endian entries, one
     * per 4096-byte block.
     */
    private byte[] firmwareCrcTable;
    /**
     * Offset the device is expected to write next; a burst at any other offset is preceded by a
     * position request.
     */
    private long firmwareOffset;
    /**
     * Set by onCharacteristicWrite once the current request's write went out, polled and cleared
     * on the main thread by handleCompletedResponse; volatile because the two run on different
     * threads.
     */
    private volatile boolean burstReady;
    /**
     * While true, handleResponse sends the next device response to the gateway instead of
     * completing a queued request, and new gateway transactions are refused as busy.
     */
    private boolean transactionPending;
    /**
     * Decimal ids parsed from the gateway query response by storeDeviceIds and placed into cancel
     * messages sent to the gateway.
     */
    private String firstDeviceId;
    private String secondDeviceId;
    /**
     * Time the pending transaction was accepted; zero means none was started, which makes a cancel
     * go out without delay.
     */
    private long transactionStartMillis;

    /**
     * Posted 10 s after startConnection and removed once the link reaches a stable stage or a
     * firmware version arrives; when it runs it only logs.
     */
    private final Runnable reconnectTimeoutTask = () -> Timber.d("mReconnectTimer fired");

    // Handler
    private Handler mainHandler;
    /**
     * Handler on looperThread; it is null until the first onServicesReady creates it.
     */
    private Handler looperHandler;

    /**
     * Set when a gateway cancel arrives; the next full burst ack then frees the command queue and
     * clears the flag.
     */
    private boolean gatewayAckPending;
    /**
     * Handshake stage; onConnectionStateChange only accepts a connection in DISCONNECTED and
     * onDescriptorWrite only proceeds in SERVICES_DISCOVERED.
     */
    private volatile DeviceState state = DeviceState.DISCONNECTED;
    /**
     * Last gateway connectivity acted on, so a repeated report with the same value is ignored;
     * reset to UNKNOWN on disconnect so the next report always acts.
     */
    private volatile GatewayConnectionState connectionState = GatewayConnectionState.UNKNOWN;

    /**
     * When true, handleGatewayQuery skips sending the push token; it is set through
     * setPushRegistrationPending and cleared once the gateway query flow finishes.
     */
    private boolean pushRegistrationPending;

    /**
     * Bytes per CRC table entry; the table holds length / 4 entries.
     */
    private final int crcWordLength = 0x04;

    // Connection Context
    private final Context context;
    private final BluetoothDevice device;
    /**
     * 32-byte AES key: random bytes during the key exchange, then the decrypted long-term key
     * written twice, then the nonce-derived key written twice for the rest of the connection.
     */
    private byte[] sessionKey = new byte[32];

    /**
     * CCC descriptor found during discovery and written by enableNotifications; volatile because
     * the write is posted to the main thread.
     */
    private volatile BluetoothGattDescriptor notificationDescriptor;
    /**
     * Timeouts left before the link is torn down; reset to NUM_RETRIES when they run out or when a
     * timeout finds nothing left to resend.
     */
    private int burstRetries = NUM_RETRIES;
    /**
     * Retry for a stalled burst: once the budget is used up it resets it and tears the link down,
     * otherwise it resends the head PacketQueue if that is not yet complete.
     */
    private Runnable burstTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if(burstRetries <= 0) {
                burstRetries = NUM_RETRIES;
                reconnect();
            }
            else {
                burstRetries--;
                looperHandler.removeCallbacks(burstTimeoutTask);
                PacketQueue queue = burstQueue.peek();
                if(queue != null && !queue.isComplete()) {
                    Timber.e("REPEATING writeBurst");
                    writeNextBurst();
                }
            }
        }
    };


    /**
     * Reused for every firmware block; buildFirmwarePackets resets it before each 4096-byte
     * update.
     */
    private CRC32 crc = new CRC32();
    /**
     * Collects a device response that spans several 20-byte notifications; a non-empty buffer
     * means such a response is still being assembled.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * Constructs the gatt manager.
     *
     * @param context the context
     * @param device the device
     */
    public BleGattManager(final Context context, final BluetoothDevice device) {
        // The gateway callback below runs on the gateway client's terms and drives transactions,
        // cancels and connectivity commands on the device.
        this.context = context;
        this.device = device;

        mainHandler = new Handler(Looper.getMainLooper());
        gatewayClient = new GatewayClient(context, new GatewayActionCallback() {
            @Override
            public void receivedMessageFromGateway(final String message) {
                Timber.d("receivedMessageFromGateway - %s", message);
                if (message != null) {
                    // Gateway messages are colon-separated: field 0 is the type, field 1 the
                    // sequence and field 3 the transaction id; type 3 is a cancel, type 2 a
                    // transaction, any other type an enrollment.
                    String[] messageElements = message.split(":");
                    if (messageElements.length > 1){
                        final int receivedType = Integer.valueOf(messageElements[0]);
                        final int receivedSequence = Integer.valueOf(messageElements[1]);
                        final long receivedTransactionId = Long.valueOf(messageElements[3]);
                        // A cancel is relayed to the device when it carries transaction 0 with
                        // nothing pending, or matches the pending pair; in every case the pending
                        // transaction is dropped and a cancel broadcast goes out.
                        if (receivedType == 3) {
                            gatewayAckPending = true;
                            if ((!transactionPending && receivedTransactionId == 0) || ((receivedTransactionId == pendingTransactionId) && (receivedSequence == pendingSequence))) {
                                final long msSinceLastAcc = System.currentTimeMillis() - transactionStartMillis;
                                // Keeps the relay at least gatewayReplyTimeoutMs after the
                                // transaction started: a cancel 1200 ms after start is posted with
                                // a 1800 ms delay, one after 3000 ms or with no start time goes
                                // out at once.
                                if(transactionStartMillis != 0 && msSinceLastAcc <= gatewayReplyTimeoutMs) {
                                    mainHandler.postDelayed(() -> replyToGateway(message), gatewayReplyTimeoutMs - msSinceLastAcc);
                                }
                                else {
                                    replyToGateway(message);
                                }
                            }
                            transactionPending = false;
                            pendingTransactionId = 0;
                            pendingSequence = 0;
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_CANCEL_RECEIVED"));
                        }
                        else if (((pendingTransactionId != receivedTransactionId) || (pendingSequence != receivedSequence))) {
                            if(transactionPending) {
                                sendTransactionCancel(receivedSequence, receivedTransactionId, "DISCARD_DEVICE_BUSY");
                            }
                            else {
                                pendingTransactionId = receivedTransactionId;
                                pendingSequence = receivedSequence;
                                transactionStartMillis = System.currentTimeMillis();
                                transactionPending = true;
                                replyToGateway(message);
                                Intent intent;
                                // Transactions are broadcast with the device attached so listeners
                                // know which link received them; enrollments carry no extra.
                                if(receivedType == 2) {
                                    intent = new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_RECEIVED");
                                    intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device);
                                }
                                else {
                                    intent = new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_ENROLLMENT_RECEIVED");
                                }
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                }
            }

            @Override
            public void unauthorizedDelivery() {
                Timber.d("GatewayActionCallback - unauthorizedDelivery");
            }

            @Override
            public void onGatewayConnectivity(final boolean connectivityState) {
                // Each real change updates the state, notifies the device with a one-shot command
                // and is otherwise ignored when it repeats the last known state.
                if (connectivityState) {
                    if (GatewayConnectionState.CONNECTED != connectionState) {
                        connectionState = GatewayConnectionState.CONNECTED;
                        Timber.d("changing connection icon to on");
                        setState(DeviceState.GATEWAYS_CONNECTED);
                        sendCommand(BleRequestFactory.createGatewayConnectedRequest(data -> {}));
                    } else Timber.d("triggerGatewayConnectivity, ignoring because already up to date");
                }
                else {
                    if (GatewayConnectionState.DISCONNECTED != connectionState) {
                        connectionState = GatewayConnectionState.DISCONNECTED;
                        Timber.d("changing connection icon to off");
                        setState(DeviceState.BLE_LINKS_STABLE);
                        mainHandler.removeCallbacks(reconnectTimeoutTask);
                        sendCommand(BleRequestFactory.createGatewayDisconnectedRequest(data -> {}));
                    } else Timber.d("triggerGatewayConnectivity, ignoring because already up to date");

                }

                Timber.d("GatewayActionCallback - gateway connectivity: %s", connectivityState);
            }

            @Override
            public void successfullyDeliveredMessage() {
                Timber.d("GatewayActionCallback - successfullyDeliveredMessage");
            }

            // Relays the gateway text unchanged to the device as a secure request, so it takes the
            // encrypted burst path.
            private void replyToGateway(final String message) {
                sendCommand(BleRequestFactory.createSecureRequest(message.getBytes(), data -> {}));

            }
        });
    }

    /**
     * Starts (or restarts) sending the head long command with acknowledged writes; further packets
     * are written from onCharacteristicWrite as each write is confirmed. With no queued command or
     * no write characteristic the link is torn down instead.
     */
    private void writeNextBurst() {
        PacketQueue queue = burstQueue.peek();
        if(queue == null || commandCharacteristic == null) {
            reconnect();
            return;
        }
        Timber.w("SET setWriteType WRITE_TYPE_DEFAULT of character:%s",commandCharacteristic.toString());
        commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        queue.rewind();
        writeBurstPacket(queue.nextPacket());
    }

    /**
     * Actively try to connect via GATT.
     */
    @SuppressLint("MissingPermission")
    private void connectGatt() {
        // autoConnect false asks for a direct connection; all GATT callbacks arrive on this
        // object.
        gatt = this.device.connectGatt(context, false, this);
    }

    /**
     * Sends a command to a connected and discovered device.
     *
     * @param request the command to send
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    private void sendCommand(final BleRequest request) {
        try {
            Timber.w("Going to mCommandQueue.put(command):%s and queue has:%s", request.getPayload().length, commandQueue.peek() == null ? "empty" : commandQueue.peek().getPayload().length);
            // commandQueue has room for one request, so this waits up to 20 s for the previous one
            // to be completed or cleared; on timeout the link is torn down. The request stays
            // queued while it is written so the write and notification callbacks can peek at it.
            if(!commandQueue.offer(request, 20, TimeUnit.SECONDS)) {
                reconnect();
                return;
            }
            Timber.w("PUT mCommandQueue.put(command):%s", request.getPayload().length);
            // Start lonely write request
            if(request.isSecure()) {
                Timber.d("Write LONG command");
                writeLongCommand(request);
            }
            else {
                Timber.d("Write SHORT command");
                writeShortCommand(request);
            }
        } catch (final Exception ex) {
            Timber.e(ex, "Exception while writeHardwareCommand message");
            reconnect();
        }
    }

    /**
     * Progress broadcasts are posted to the main thread because callers run on GATT callback
     * threads.
     */
    private void postFirmwareProgress(final int firmwareOffset, final int firmwareSize) {
        mainHandler.post(() -> broadcastFirmwareUpdateState(firmwareOffset, firmwareSize));
    }

    private void writeLongCommand(final BleRequest request){
        // TX BLE WRITE
        boolean encrypted = request.isResponseExpected();
        // isResponseExpected selects encryption here, as it does in writeShortCommand.
        byte[] payload = request.getPayload();
        if(encrypted) {
            payload = encryptLongCommand(payload);
        }
        if(payload == null) {
            Timber.e("Tried to write an empty long command");
            return;
        }
        // Each packet is [index, queue id, up to 18 payload bytes]; the queue id lets
        // handleBurstAck match acks to this command.
        PacketQueue packetQueue = new PacketQueue(++longCommandCounter);
        int cmdLength = payload.length;
        // For 40 bytes: ceil(40/18) = 3 packets carrying 18, 18 and 4 bytes. For 36 bytes ceil
        // gives 2, plus one because 36 divides evenly, so the third packet carries no payload,
        // only its 2-byte header. An empty payload likewise yields one header-only packet.
        int amount = (int) Math.ceil(cmdLength / (float) MTU_SIZE); // no fragmentation, fixed block size right now
        if(cmdLength % MTU_SIZE == 0) amount ++;
        int byteCtr = 0;
        for(int i = 0; i < amount; i++) {
            final int packetSize = cmdLength > MTU_SIZE ? MTU_SIZE : cmdLength;
            byte[] packet = new byte[packetSize < 0 ? 2 : 2 + packetSize];
            if(packetSize >= 0) {
                System.arraycopy(payload, byteCtr, packet, 2, packetSize);
                cmdLength -= packetSize;
                // Advancing by MTU_SIZE matches packetSize for every packet but the last, which is
                // the only short one.
                byteCtr += MTU_SIZE;
            }
            packet[0] = (byte)i;
            packet[1] = packetQueue.getId();
            packetQueue.addPacket(i, packet);
        }

        burstQueue.add(packetQueue);

        writeNextBurst();
    }

    /**
     * Timeout for the queue with the given id; after NUM_RETRIES consecutive timeouts the link is
     * torn down. A timeout for a queue that is gone, complete or replaced by a newer id only
     * resets the budget.
     */
    private void handleBurstTimeout(final int sequence) {
        if(burstRetries <= 0) {
            burstRetries = NUM_RETRIES;
            reconnect();
        }
        else {
            burstRetries--;
            looperHandler.removeCallbacks(burstTimeoutTask);
            PacketQueue queue = burstQueue.peek();
            if(queue == null || queue.isComplete() || queue.getId() != sequence) {
                burstRetries = NUM_RETRIES;
                Timber.w("Aborting Burst cleanup");
            }
            else {
                Timber.e("REPEATING writeBurst");
                writeNextBurst();
            }
        }
    }

    private void writeShortCommand(final BleRequest request){
        Timber.d("Writing short GATT " + (request.isResponseExpected() ? "" : "not") + " encrypted:" + CryptoUtils.toHexString(request.getPayload()));
        byte[] payload;
        if(request.isResponseExpected()) {
            // An encrypted short command must fit one 16-byte block after 7 header bytes, hence 9
            // payload bytes; unencrypted ones must fit one 20-byte write. Oversize requests are
            // dropped with a log and stay in the command queue.
            if(request.getPayload().length > 9) {
                Timber.e("ERROR: short packet too long (encrypted packed max 9)");
                return;
            }
            payload = encryptShortCommand(request.getPayload());
        }
        else {
            if(request.getPayload().length > 20) {
                Timber.e("ERROR: short packet too long (not encrypted packed max 20)");
                return;
            }
            payload = request.getPayload();
        }
        if(gatt == null || commandCharacteristic == null) {
            Timber.e("Tried to write short command but " + "mBluetoothGatt:" + gatt + " or " + "mBluetoothWriteCharacteristic:" + commandCharacteristic + " was null");
        }
        else {
            Timber.w("SET setWriteType WRITE_TYPE_DEFAULT of character:%s",commandCharacteristic.toString());
            commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            commandCharacteristic.setValue(payload);
            boolean result = gatt.writeCharacteristic(commandCharacteristic);
            // retry writing
            int retries = 0;
            // Retries a refused write up to 20 more times, sleeping 0, 50, 100 … 950 ms, at most
            // about 9.5 s on the calling thread.
            while(!result && retries < NUM_RETRIES) {
                try {
                    Thread.sleep(retries * 50);
                } catch (InterruptedException e) {
                    Timber.e("Interrupted while sleeping to retry writeCharacteristic");
                }
                result = gatt.writeCharacteristic(commandCharacteristic);
                retries++;
            }
            if (result) {
                Timber.d("Successfully GATT WROTE short" + (!request.isResponseExpected() ? " not" : "") + " encrypted:" + CryptoUtils.toHexString(request.getPayload()));
            } else {
                Timber.e("Could not sent short command:" + CryptoUtils.toHexString(request.getPayload()) + " after trying " + NUM_RETRIES + " times");
            }
        }
    }

    /**
     * Writes one packet with the write type already set on the characteristic; the write result is
     * not checked.
     */
    private void writeBurstPacket(final byte[] payload) {
        if(commandCharacteristic != null) {
            commandCharacteristic.setValue(payload);
            gatt.writeCharacteristic(commandCharacteristic);
        }
    }

    /**
     * Passes the enrollment status byte of a status response on.
     */
    private void handleEnrollmentStatus(byte[] value) {
        // Byte 1 of the status response is the enrollment status; only the value 1 produces a
        // broadcast.
        final byte status = value[1];
        handleEnrollmentModePresent(status);
    }

    /**
     * Binds the queue id into the timeout so that a timeout arriving after that queue was replaced
     * is ignored by handleBurstTimeout.
     */
    private Runnable burstTimeoutRunnable(int sequence) {
        return () -> handleBurstTimeout(sequence);
    }

    /**
     * Runs on the main thread: waits in 10 ms steps until the request's write was confirmed, then
     * removes it from commandQueue and completes it, which lets the next sendCommand proceed. An
     * empty queue gives a null from poll and the NullPointerException leads to a teardown.
     */
    private void handleCompletedResponse(byte[] response) {
        BleRequest completedRequest;
        try {
            while(!burstReady) Thread.sleep(10);
            Timber.d("handleCompletedResponse : poll command queue");
            completedRequest = commandQueue.poll(100, TimeUnit.MILLISECONDS);
            completedRequest.complete(response);
            burstReady = false;
        } catch (InterruptedException | NullPointerException e) {
            Timber.e(e,"Interrupted or Timeout in handleCompletedResponse");
            reconnect();
            return;
        }
    }

    /**
     * Returns null for a null, empty or under-3-byte frame, for a failed decryption, and when the
     * declared length exceeds the decrypted bytes; otherwise the plaintext cut to the declared
     * length.
     */
    private byte[] decryptResponse(byte[] payload) {
        if ((payload == null) || (payload.length == 0)) {
            Timber.e("try to decrypt empty or null response: %s", CryptoUtils.toHexString(payload));
            return null;
        }
        byte[] response = null;
        if (payload.length < 3) {
            Timber.e("response too short to decrypt: %s", CryptoUtils.toHexString(payload));
            return null;
        }
        if (payload != null) {
            // Bytes 1-2 hold the plaintext length little-endian; e.g. 08 05 00 followed by 16
            // cipher bytes decrypts to 16 bytes of which the first 5 are returned.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(payload[1]);
            bb.put(payload[2]);
            bb.put((byte) 0x00);
            bb.put((byte) 0x00);

            int payloadLength = bb.getInt(0);
            byte[] decryptionInput = new byte[payload.length - 3];
            System.arraycopy(payload, 3, decryptionInput, 0, decryptionInput.length);

            decryptionInput = CryptoUtils.aesDecryptCbc(sessionKey, decryptionInput);

            if (decryptionInput != null && decryptionInput.length > 0) {
                if (payloadLength > decryptionInput.length) {
                    Timber.e("response length %d exceeds decrypted data length %d", payloadLength, decryptionInput.length);
                    return null;
                }
                response = new byte[payloadLength];
                System.arraycopy(decryptionInput, 0, response, 0, payloadLength);
            } else {
                Timber.e("message could not be decrypted");
            }
        }
        return response;
    }

    /**
     * The device's confirmation content is not inspected; receiving it is enough to start the
     * update.
     */
    private void handleFirmwareModeConfirm(byte[] payload) {
        startFirmwareUpdate();
    }

    /**
     * Nulling the characteristic keeps burst and short writes from being issued until discovery
     * runs again; the gateway client is stopped on an AsyncTask thread because stop is called from
     * GATT callbacks.
     */
    private void clearAllQueues() {
        burstQueue.clear();

        commandCharacteristic = null;
        Timber.w("disconnectBehaviour : clear command queue");
        commandQueue.clear();

        final GatewayDisconnectTask disconnectTask = new GatewayDisconnectTask();
        disconnectTask.execute(gatewayClient);
    }

    /**
     * Plain block: 5 ASCII magic bytes, 2-byte counter, payload, zero padding to a multiple of 16;
     * e.g. 20 payload bytes give (20 + 22) & ~15 = 32. The AES-CBC result is prefixed with 0xEB
     * and the unpadded payload length, the layout decryptResponse reads back.
     */
    private byte[] encryptLongCommand(byte[] payload) {
        // MAGIC
        byte[] unencryptedBlock = new byte[payload.length + 5 + 2 + 15 & 0xFFFFFFF0];

        unencryptedBlock[0] = 'S';
        unencryptedBlock[1] = 'E';
        unencryptedBlock[2] = 'A';
        unencryptedBlock[3] = 'L';
        unencryptedBlock[4] = '1';

        // Sequence counter
        sequenceCounter++;
        // Counter low byte then high byte; values above 65535 wrap in these two bytes.
        unencryptedBlock[5] = (byte) (sequenceCounter & 0xFF);
        unencryptedBlock[6] = (byte) (sequenceCounter >> 8 & 0xFF);

        if(payload.length > 0) {
            System.arraycopy(payload, 0, unencryptedBlock, 7, payload.length);
        }
        byte[] encryptedBlock = CryptoUtils.aesEncryptCbc(sessionKey, unencryptedBlock);

        if(encryptedBlock != null) {
            // attach length
            byte[] oldBlock = encryptedBlock;
            encryptedBlock = new byte[oldBlock.length + 3];

            encryptedBlock[0] = (byte) 0xEB;
            encryptedBlock[1] = (byte) (payload.length & 0xFF);
            encryptedBlock[2] = (byte) ((payload.length >> 8) & 0xFF);

            System.arraycopy(oldBlock, 0, encryptedBlock, 3, oldBlock.length);

            return encryptedBlock;
        }
        return null;
    }

    /**
     * A newer bundled image flags the update and tells the subclass (as optional); in both cases
     * the flow continues with the gateway query, whose state replaces the one set here. The device
     * payload is not used.
     */
    private void handleFirmwareVersionCheck(int availableVersion, int installedVersion, byte[] payload) {
        if (availableVersion > installedVersion) {
            firmwareUpdateRequired = true;
            requiredFirmwareVersion = String.format(Locale.GERMAN, "%d",availableVersion);
            setState(DeviceState.AWAITING_FIRMWARE_UPDATE_USER_REACTION);
            onFirmwareUpdateRequired(device, false, requiredFirmwareVersion);
        }
        startMainOperation();
    }

    /**
     * Packs the 7 header bytes and up to 9 payload bytes into one zero-filled 16-byte block,
     * encrypts it with AES-ECB and prefixes 0xEC; null for a null or oversize payload or a failed
     * encryption.
     */
    private byte[] encryptShortCommand(byte [] payload){
        byte[] encryptedMessage = null;
        if(payload != null && payload.length <= 9) {
            byte[] unencryptedBlock = new byte[16];
            unencryptedBlock[0] = 'S';
            unencryptedBlock[1] = 'E';
            unencryptedBlock[2] = 'A';
            unencryptedBlock[3] = 'L';
            unencryptedBlock[4] = '1';

            sequenceCounter++;
            unencryptedBlock[5] = (byte) (sequenceCounter & 0xFF);
            unencryptedBlock[6] = (byte) ((sequenceCounter >> 8) & 0xFF);

            if(payload.length > 0) {
                System.arraycopy(payload, 0, unencryptedBlock, 7, payload.length);
            }
            encryptedMessage = CryptoUtils.aesEncryptEcb(sessionKey, unencryptedBlock);
            if(encryptedMessage != null) {
                final byte[] oldMessage = encryptedMessage;

                encryptedMessage = new byte[oldMessage.length + 1];
                encryptedMessage[0] = (byte) 0xEC;
                System.arraycopy(oldMessage, 0, encryptedMessage, 1, oldMessage.length);
            }
        }
        return encryptedMessage;
    }

    /**
     * After the stop message sent in enrollment mode, the handshake resumes with the firmware
     * version request.
     */
    private void handleStopAck(byte[] payload) {
        requestFirmwareVersion();
    }

    /**
     * Entry i occupies bytes i*4 to i*4+3, little-endian; e.g. entry 2 is bytes 8-11.
     */
    private int readExpectedCrc(int offset) {
        byte[] readBytes = Arrays.copyOfRange(firmwareCrcTable, offset * crcWordLength, offset * crcWordLength + crcWordLength);
        ByteBuffer wrapped = ByteBuffer.wrap(readBytes);
        wrapped = wrapped.order(ByteOrder.LITTLE_ENDIAN);
        return wrapped.getInt();
    }

    /**
     * Called on backgroundExecutor; needs pushRegistrar set by handleGatewayQuery.
     */
    private void setPushSignature(byte[] pushSignature) {
        pushRegistrar.sendRegistration(pushSignature);
    }

    /**
     * First step for a device with no stored key: its certificate carries the public key the
     * session key is encrypted to.
     */
    private void requestDeviceCertificate() {
        Timber.d("getDeviceCertificate");
        setState(DeviceState.AWAITING_DEVICE_CERTIFICATE);
        BleRequest certificateRequest = BleRequestFactory.createDeviceCertificateRequest(data -> BleGattManager.this.handleDeviceCertificate(data));
        sendCommand(certificateRequest);
    }

    /**
     * Image bytes before the CRC-covered region: a 100000-byte image with a 96-byte table (24
     * entries) covers 24 * 4096 = 98304 bytes, leaving 1696.
     */
    private int remainingFirmwareSize() {
        return firmwareImage.length - totalFirmwareSize();
    }

    /**
     * Compares each 4096-byte block from firmwareStartOffset with its table entry and queues only
     * differing blocks, split into two 2048-byte halves with absolute offsets; returns the queue
     * size, i.e. two per differing block.
     */
    private int buildFirmwarePackets() {
        // compare prior crc sums
        for(int i = 0; i < (firmwareCrcTable.length / crcWordLength); i ++) {
            final byte[] firmwareBlock = new byte[blockSize];
            final byte[] firstHalf = new byte[blockSize / 2];
            final byte[] secondHalf = new byte[blockSize / 2];
            int offset = firmwareStartOffset + i * blockSize;
            System.arraycopy(firmwareImage, offset, firmwareBlock, 0, blockSize);
            crc.reset();
            crc.update(firmwareBlock);

            // The cast keeps the low 32 bits of the CRC, the same bit pattern as the table entry
            // read as a signed int.
            int crcValue = (int) crc.getValue();
            final int expectedCrc = readExpectedCrc(i);
            if(expectedCrc != crcValue) {
                System.arraycopy(firmwareBlock, 0, firstHalf, 0, blockSize / 2);
                System.arraycopy(firmwareBlock, blockSize / 2, secondHalf, 0, blockSize / 2);
                firmwarePackets.add(new BurstPacket(offset, firstHalf));
                offset += blockSize / 2;
                firmwarePackets.add(new BurstPacket(offset, secondHalf));
            }
        }
        return firmwarePackets.size();
    }

    /**
     * autoConnect true lets the platform connect whenever the device becomes available again, used
     * after a drop while enrolling without a stored key.
     */
    @SuppressLint("MissingPermission")
    private void reconnectGattForEnrollment() {
        Timber.d("connectGatt again because we are in enrollment mode and dont have a long term key yet, or are handling a push connect");
        gatt = device.connectGatt(context, true, BleGattManager.this);
        if(gatt != null) {
            Timber.d("received new gatt object");
        }
        else {
            Timber.d("didnt receive new gatt object");
        }
    }

    /**
     * Bytes covered by the CRC table: entries times 4096.
     */
    private int totalFirmwareSize() {
        return (firmwareCrcTable.length / crcWordLength) * blockSize;
    }

    /**
     * Drops the last byte, treated as a terminator, and decodes the rest as UTF-8; input must hold
     * at least one byte.
     */
    private String bytesToCString(byte[] input) {
        String result;
        try {
            result = new String(input, 0, input.length - 1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("UnsupportedEncodingException when trying to transform CString");
            result = "";
        }
        return result;
    }

    /**
     * Writes the CCC descriptor; onDescriptorWrite then continues with onServicesReady or tears
     * the link down on failure.
     */
    @SuppressLint("MissingPermission")
    private void enableNotifications() {
        if(notificationDescriptor != null) {
            notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(notificationDescriptor);
            Timber.d("requested read updates, waiting for confirmation");
        } else {
            Timber.e("ERROR: mDescriptorReadUpdate was null !");
        }
    }

    /**
     * Ack layout is [1, queue id, status]. Status 0xFF (-1) means the whole queue arrived: it is
     * cleared and removed, and the command queue is freed for gateway relays and the last firmware
     * burst, which get no other completion. Any other status is handed to the queue's
     * removeAcknowledged.
     */
    private void handleBurstAck(final byte[] payload) {
        final PacketQueue packetQueue = burstQueue.peek();
        if (packetQueue != null){
            if(packetQueue.getId() == payload[1]) {
                if(payload[2] == -1) {
                    packetQueue.clear();
                    if(burstQueue.size() == 1) burstQueue.clear();
                    // A gateway transaction's reply goes to the gateway instead of completing the
                    // request, so the request slot is freed here once the relay was fully
                    // received.
                    if(burstQueue.isEmpty() && transactionPending) {
                        commandQueue.clear();
                    }
                    if(burstQueue.isEmpty() && gatewayAckPending) {
                        commandQueue.clear();
                        gatewayAckPending = false;
                    }
                    // An empty firmwarePackets at this point means the final burst was just
                    // acknowledged, so progress is reported as complete and the end position is
                    // sent.
                    if(state == DeviceState.FIRMWARE_UPDATE) {
                        if(firmwarePackets.size() == 0) { // last packet was sent out
                            Timber.w("handleBurstPacketAck  last burst : clear command queue");
                            commandQueue.clear();
                            firmwareUpdateSucceeded = true;
                            postFirmwareProgress(burstCount, burstCount);
                            reportFirmwareUpdatePosition(firmwareImage.length);
                        }
                    }
                }
                else {
                    packetQueue.removeAcknowledged(payload);
                }
            }
            else {
                Timber.e("Got packet ack for different transmission:" + "In BurstQueue:" + packetQueue.getId() + " in response:" + payload[1]);
            }
        }
    }

    /**
     * Completion is posted to the main thread so the waiting in handleCompletedResponse does not
     * block the GATT callback.
     */
    private void handleWriteResponse(final byte[] response){
        Timber.i("WriteResponse is:  "+ CryptoUtils.toHexString(response));

        mainHandler.post(() -> BleGattManager.this.handleCompletedResponse(response));
    }

    /**
     * Runs after the position request completed: firmwareOffset moves past this half, so a
     * directly following half needs no new position request.
     */
    private void handleFirmwareBurstSent(BurstPacket packet, byte[] payload) {
        firmwareOffset = packet.getOffset() + blockSize / 2;
        postFirmwareProgress(packet.getOffset(), firmwareImage.length);
        setState(DeviceState.FIRMWARE_UPDATE);
        BleRequest updateBurstRequest = BleRequestFactory.createEncryptedRequest(packet.getData(), response -> {});
        sendCommand(updateBurstRequest);
    }

    /**
     * The whole response becomes the CRC table; firmwareStartOffset is derived from it before the
     * device is asked to enter update mode.
     */
    private void handleFirmwareCrc(byte[] payload) {
        firmwareCrcTable = payload;
        firmwareStartOffset = remainingFirmwareSize();
        setState(DeviceState.AWAITING_FIRMWARE_UPDATE_MODE_CONFIRMATION);
        BleRequest enterFirmwareUpdateModeRequest = BleRequestFactory.createFirmwareUpdateModeRequest(response -> {
            handleFirmwareModeConfirm(response);
        });
        sendCommand(enterFirmwareUpdateModeRequest);
    }

    /**
     * Byte 0 is a header; the text WMERR after it means wrong mode. Header 5 carries the
     * certificate, which must verify and match the stored id; then a random key plus the app key
     * is RSA-encrypted to the device key and sent. Every other outcome ends in a teardown.
     */
    private void handleDeviceCertificate(byte[] value) {
        Timber.d("handleDeviceCertificate");

        byte[] deviceCert = value;
        String response = new String(value, 1, value.length - 1);
        if(response.equals("WMERR")){
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_WRONG_MODE"));
        }
        else if (deviceCert.length == 0 || deviceCert[0] != 5) {
            Timber.d("device certificate cannot be retrieved, wrong prefix");
        } else {
            deviceCert = new byte[value.length - 1];
            System.arraycopy(value, 1, deviceCert, 0, value.length - 1);
            Timber.d("retrieved device certificate:%s", CryptoUtils.toHexString(deviceCert));
            DeviceInfo deviceInfo = CryptoUtils.verifyAndExtract(deviceCert);
            if (deviceInfo == null || !verifyDeviceCertificate(deviceInfo)) {
                Timber.d("verification failed, modulus could not be extracted");
                reconnect();
                return;
            } else {
                SobsaPreferences.saveDeviceType(context, deviceInfo.getDeviceType(), device.getAddress());
                SecureRandom random = new SecureRandom();
                random.nextBytes(sessionKey);

                byte[] appKey = AppKeyStore.getAppKey(context);

                // Key block layout: fixed prefix, app key, then the 32 random session key bytes;
                // the device answers with the long-term key encrypted under those random bytes, as
                // handleLongTermKey expects.
                byte[] completeKeyArray = new byte[BleCommandBytes.KEY_BLOCK_PREFIX.length + appKey.length + sessionKey.length];

                System.arraycopy(BleCommandBytes.KEY_BLOCK_PREFIX, 0, completeKeyArray, 0, BleCommandBytes.KEY_BLOCK_PREFIX.length);
                System.arraycopy(appKey, 0, completeKeyArray, BleCommandBytes.KEY_BLOCK_PREFIX.length, appKey.length);
                System.arraycopy(sessionKey, 0, completeKeyArray, BleCommandBytes.KEY_BLOCK_PREFIX.length + appKey.length, sessionKey.length);

                byte[] encryptedKey = CryptoUtils.encryptRsa(completeKeyArray, deviceInfo.getPublicKey());
                if (encryptedKey != null) {
                    setState(DeviceState.AWAITING_LONG_TERM_AES_KEY);
                    BleRequest sendSessionKeyRequest = BleRequestFactory.createLongTermKeyRequest(encryptedKey, keyResponse -> handleLongTermKey(keyResponse));
                    sendCommand(sendSessionKeyRequest);
                    return;
                }
            }
        }
        reconnect();
    }

    /**
     * Handles a notification packet received from the device: collects split responses and dispatches
     * keep-alives, burst acks, firmware acks and complete responses.
     * @param data
     * @throws IOException
     */
    private void onDataReceived(final byte[] data) throws IOException {
        if(hasPendingData()) {
            responseBuffer.write(data);
            if (data.length < 20) {
                responseBuffer.flush();
                handleResponse(responseBuffer.toByteArray());
            }
        }
        else if(data[0] == 3) {
            Timber.d("Keep alive");
        }
        else if(data[0] == 1){
            handleBurstAck(data);
        }
        else if(data[0] == 2){
            handleFirmwareAck();
        }
        else if(data.length == 20){
            responseBuffer.write(data);
        }
        else {
            handleResponse(data);
        }
    }

    /**
     * The buffer is reset first so the next notification starts a new response. A pending gateway
     * transaction takes any response; otherwise header 8 marks an encrypted reply to the queued
     * request, and any other header must equal the request's expected header. Mismatches tear the
     * link down.
     */
    private void handleResponse(final byte[] data) {
        responseBuffer.reset();
        Timber.w("handleDeviceResponse : peek command queue");
        final BleRequest inputQueuePeek  = commandQueue.peek();
        Timber.w("handleDeviceResponse : peeking command queue");

        if(transactionPending) {
            final byte[] decryptedData = decryptResponse(data);
            if(decryptedData != null) {
                forwardToGateway(decryptedData);
                transactionPending = false;
            }
            return;
        }
        else if (inputQueuePeek == null) {
            Timber.d("we got a response but were not expecting anything.");
        } else if(data[0] != 8){
            // handle response for all enrollment write request
            if (data[0] == inputQueuePeek.getResponseHeader()) {
                handleWriteResponse(data);
                return;
            } else {
                Timber.e("Received unexpected response: %s", CryptoUtils.toHexString(data));
                Timber.e("We were waiting for:%s", CryptoUtils.toHexString(new byte[] {inputQueuePeek.getResponseHeader()}));
            }
        }
        else {
            if(inputQueuePeek.isResponseEncrypted()) {
                final byte[] decryptedData = decryptResponse(data);
                if(decryptedData != null) {
                    handleWriteResponse(decryptedData);
                }
                else {
                    Timber.e("unable to decrypt message: %s", CryptoUtils.toHexString(data));
                }
                return;
            } else {
                Timber.e("Received unexpected encrypted response");
            }
        }
        reconnect();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    private void handleEnrollmentModePresent(byte status) {
        if(status == 1) {
            Intent stateIntent = new Intent("com.fenbevex.sealoneble.services.STATE_BLE_ENROLLMENT_MODE_PRESENT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
        }
    }

    /**
     * The gateway query reply is a C string, later base64-decoded by storeDeviceIds. Unless
     * pushRegistrationPending is set, an available push token is sent first and the flow resumes
     * in handlePushRegistrationResponse; otherwise the link becomes stable and the gateway client
     * connects.
     */
    private void handleGatewayQuery(final byte[] payload) {
        String gatewayQueryString = bytesToCString(payload);
        Timber.d("received gwqs %s", gatewayQueryString);
        SobsaPreferences.recordUsageTime(context, device.getAddress());

        if(!pushRegistrationPending) {
            pushRegistrar = ((FenbeVexLeApp) context).appContainer.getPushRegistrar();
            byte[] pushToken = pushRegistrar.getEncodedToken();
            if (pushToken != null) {
                byte[] magic = BleCommandBytes.PUSH_TOKEN_PREFIX;
                byte[] finalToken = new byte[magic.length + pushToken.length];
                System.arraycopy(magic, 0, finalToken, 0, magic.length);
                System.arraycopy(pushToken, 0, finalToken, magic.length, pushToken.length);
                setState(DeviceState.AWAITING_PUSH_REGISTRATION);
                BleRequest pushTokenRequest = BleRequestFactory.createEncryptedPayload(finalToken, response -> handlePushRegistrationResponse(response));
                sendCommand(pushTokenRequest);
                return;
            }
        }
        pushRegistrationPending = false;
        setState(DeviceState.BLE_LINKS_STABLE);
        mainHandler.removeCallbacks(reconnectTimeoutTask);
        storeDeviceIds(gatewayQueryString);
    }

    /**
     * Types 1 to 3 end the pending transaction with a matching broadcast; the text is forwarded to
     * the gateway in every case, even when its type cannot be parsed.
     */
    private void forwardToGateway(final byte[] payload) {
        String message = bytesToCString(payload);
        Timber.d("received message from BLE in ordinary connected state, forwarding to gateways:%s", message);
        try {
            final String[] messageElements = message.split(":");
            if(messageElements.length > 0 && messageElements[0] != null) {
                try {
                    final int receivedType = Integer.parseInt(messageElements[0]);
                    switch(receivedType) {
                        case 1:
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_ENROLLMENT_SUCCEEDED"));
                            pendingSequence = 0;
                            pendingTransactionId = 0;
                            break;
                        case 2:
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_RESPONSE_SENT"));
                            pendingSequence = 0;
                            pendingTransactionId = 0;
                            break;
                        case 3:
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_CANCEL_SENT"));
                            pendingSequence = 0;
                            pendingTransactionId = 0;
                            break;
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            // send can be interrupted; that is only logged and the message is not retried.
            gatewayClient.send(message);
        } catch (InterruptedException e) {
            Timber.e(e, "connection manager was woken up");
        }
    }

    /**
     * Each firmware ack drops burst and command leftovers and takes the next half. A half
     * contiguous with firmwareOffset is sent directly; otherwise a position request goes first,
     * e.g. halves at 4096 and 6144 follow on, a next changed block at 16384 does not.
     */
    private void handleFirmwareAck() {
        if(firmwarePackets != null && firmwarePackets.size() > 0) {
            if(firmwarePackets.size() == 1) {
                // With one half left, the burst about to be sent is the last one, so success is
                // flagged now.
                firmwareUpdateSucceeded = true; // last packed ack'ed
            }
            burstQueue.clear();
            Timber.w("handleFirmwareAck : clear command queue");commandQueue.clear();
            looperHandler.removeCallbacks(burstTimeoutTask);
            final BurstPacket updateBurst = firmwarePackets.poll();
            if(firmwareOffset != updateBurst.getOffset()) {
                sendFirmwareUpdatePosition(updateBurst.getOffset(), data -> handleFirmwareBurstSent(updateBurst, data));
                return;
            }
            Timber.d("FW ACK:Next update burst offset:" + updateBurst.getOffset() + " data:" + CryptoUtils.toHexString(new byte[]{updateBurst.getData()[0],updateBurst.getData()[1],updateBurst.getData()[2],updateBurst.getData()[3],updateBurst.getData()[4],updateBurst.getData()[5],updateBurst.getData()[6],updateBurst.getData()[7],}));
            firmwareOffset += blockSize / 2;
            postFirmwareProgress(updateBurst.getOffset(), firmwareImage.length);
            BleRequest updateBurstRequest = BleRequestFactory.createEncryptedRequest(updateBurst.getData(), response -> {});

            sendCommand(updateBurstRequest);
        }
    }

    /**
     * Reached once notifications are enabled: resets the counter, replaces the looper thread used
     * for burst timeouts and begins the key handshake.
     */
    private void onServicesReady() {
        sequenceCounter = 0;

        if(looperThread != null) {
            looperThread.quit();
        }
        looperThread = new HandlerThread("LooperThread");
        looperThread.start();
        looperHandler = new Handler(looperThread.getLooper());
        startConnection();
    }

    /**
     * Expects 12 bytes: a 4-character tag, the installed version as 4 little-endian bytes and a
     * 4-character build type that selects the bundled image. Any other tag skips the version
     * check; any other length tears the link down.
     */
    private void handleFirmwareVersion(final byte[] firmwareVersion) {
        Timber.d("handleFirmwareVersion");
        if (firmwareVersion != null && firmwareVersion.length == 12) {
            final String versionType = new String(Arrays.copyOfRange(firmwareVersion, 0, 4));
            if (versionType.equals("SVER") || versionType.equals("BVER")) {
                final String buildType = new String(Arrays.copyOfRange(firmwareVersion, 8, 12));
                final ByteBuffer wrapped = ByteBuffer.wrap(Arrays.copyOfRange(firmwareVersion, 4, 8));
                wrapped.order(ByteOrder.LITTLE_ENDIAN);

                int installedFirmwareVersion = wrapped.getInt();

                firmwareImage = FirmwareLoader.INSTANCE.getFirmware(context, buildType);
                int availableFirmwareVersion = extractFirmwareVersion(firmwareImage);

                Timber.d("FIRMWARE VERSION FROM FILE:%s", availableFirmwareVersion);

                mainHandler.removeCallbacks(reconnectTimeoutTask);
                // A certificate or status request, chosen by the stored preference, is sent and
                // the version comparison runs in its completion.
                sendTransaction(SobsaPreferences.isZoomEnabled(context), data -> handleFirmwareVersionCheck(availableFirmwareVersion, installedFirmwareVersion, data));
            }
            else {
                startMainOperation();
            }
        }
        else {
            reconnect();
        }
    }

    /**
     * A transaction still pending is cancelled toward the gateway first; then listeners learn
     * whether an update ended in success or failure, or else that the device is gone.
     */
    private void handleDisconnectBroadcast() {
        if(pendingSequence != 0 && pendingTransactionId != 0) {
            sendTransactionCancel(pendingSequence, pendingTransactionId, "CANCEL_DISCONNECT");
        }
        if (state == DeviceState.FIRMWARE_UPDATE) {
            Intent updateStateIntent =
                    new Intent(firmwareUpdateSucceeded ? "com.fenbevex.sealoneble.services.EVENT_UPDATE_SUCCEEDED" : "com.fenbevex.sealoneble.services.EVENT_UPDATE_FAILED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateStateIntent);
        }
        else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.EVENT_LEAVE_DETAIL_SCREEN"));
        }
    }

    /**
     * Expects a header byte plus 16 bytes; these are decrypted with the random key, doubled to 32
     * bytes, stored per device address, and the nonce exchange follows.
     */
    private void handleLongTermKey(byte[] data) {
        Timber.d("handle aes longterm key");
        if(data.length == 17) {
            byte[] ltKeyPart = new byte[16];
            System.arraycopy(data, 1, ltKeyPart, 0, 16);

            byte[] receivedKey = CryptoUtils.aesDecryptEcb(sessionKey, ltKeyPart);
            if(receivedKey != null) {
                Timber.d("receivedDecryptedLongTermKey");
                byte[] repeatedKey = new byte[receivedKey.length * 2];
                System.arraycopy(receivedKey, 0, repeatedKey, 0, receivedKey.length);
                System.arraycopy(receivedKey, 0, repeatedKey, receivedKey.length, receivedKey.length);
                sessionKey = repeatedKey;
                SobsaPreferences.saveKey(context, repeatedKey, device.getAddress());
                setState(DeviceState.AWAITING_NONCE);
                startSessionKeyAgreement();
                return;
            }
            else {
                Timber.e("failed decrypting longtermkey");
            }
        }
        else {
            Timber.e("error, was awaiting longtermkey but either wrong state or packet length mismatch");
        }
        reconnect();
    }

    /**
     * Sends the app key with the nonce request; handleSessionNonce derives the key for this
     * connection from the reply.
     */
    private void startSessionKeyAgreement() {
        Timber.d("performSessionKeyAgreement");
        byte[] appKey = AppKeyStore.getAppKey(context);
        BleRequest sessionNonceRequest = BleRequestFactory.createSessionNonceRequest(appKey, response -> handleSessionNonce(response));
        sendCommand(sessionNonceRequest);
    }

    /**
     * The 16 nonce bytes are encrypted with the long-term key and the result, doubled, becomes the
     * key for this connection only; it is not stored. Enrollment mode sends a stop message before
     * the version request.
     */
    private void handleSessionNonce(final byte[] value) {
        Timber.d("handleProtocolAesNonce");
        if (value.length == 17) {
            byte[] encryptionBlock = new byte[16];
            System.arraycopy(value, 1, encryptionBlock, 0, 16);

            byte[] secondHalfKey = CryptoUtils.aesEncryptEcb(sessionKey, encryptionBlock);
            if(secondHalfKey != null) {
                final byte[] key = new byte[secondHalfKey.length * 2];
                System.arraycopy(secondHalfKey, 0, key, 0, secondHalfKey.length);
                System.arraycopy(secondHalfKey, 0, key, secondHalfKey.length, secondHalfKey.length);
                sessionKey = key;

                if(isEnrollmentMode()) {
                    Timber.d("Sending Stop Message");
                    sendCommand(BleRequestFactory.createStopRequest(data -> handleStopAck(data)));
                }
                else {
                    requestFirmwareVersion();
                }
            }
            else {
                Timber.e("could not encrypt session part, need to reconnect");
                reconnect();
            }
        }
        else {
            Timber.e("received aes nonce without being in proper mode, reconnecting");
            reconnect();
        }
    }

    @SuppressLint("MissingPermission")
    private void reconnect() {
        if(gatt != null) {
            Timber.d("triggering reconnect");
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder strBld = new StringBuilder();
            for (StackTraceElement ste : st) {
                strBld.append(ste.toString());
                strBld.append("\n");
            }
            Timber.d("reconnected from %s", strBld.toString());
            gatt.disconnect();
            gatt.close();
        }
        setState(DeviceState.DISCONNECTED);
        Timber.w("reconnect : clear command queue");
        burstQueue.clear();
        commandQueue.clear();
    }

    /**
     * The reply is base64 text; an 82-byte signature goes to the registrar in the background, any
     * other length is only logged. Both outcomes continue to the stable state, and only
     * undecodable text tears the link down.
     */
    private void handlePushRegistrationResponse(final byte[] payload) {
        String payloadFirstMessage = bytesToCString(payload);
        try {
            byte[] signature = Base64.decode(payloadFirstMessage, Base64.DEFAULT);
            Timber.d("handlePushRegistrationResponse:%s", CryptoUtils.toHexString(payload));
            if(signature != null && signature.length == 82) {
                Timber.d("received valid data");
                backgroundExecutor.execute(() -> setPushSignature(signature));
            } else {
                Timber.d("received push signature was not of proper length");
            }

            pushRegistrationPending = false;
            setState(DeviceState.BLE_LINKS_STABLE);
            mainHandler.removeCallbacks(reconnectTimeoutTask);
            storeDeviceIds(payloadFirstMessage);
        } catch (IllegalArgumentException e) {
            Timber.e(e,"Exception in handlePushRegistrationResponse");
            reconnect();
        }
    }

    /**
     * With a stored key the certificate exchange is skipped and the nonce step starts directly; a
     * missing app key tears the link down. The 10 s task only logs if the link is not stable by
     * then.
     */
    private void startConnection() {
        onLinkStageChanged(ServiceState.GATEWAY_CONNECTING);
        byte[] key = SobsaPreferences.getKey(context, device.getAddress());
        mainHandler.postDelayed(reconnectTimeoutTask, 10 * 1000);
        if(key == null){
            requestDeviceCertificate();
        }
        else {
            sessionKey = key;
            setState(DeviceState.AWAITING_NONCE);
            byte[] appKey = AppKeyStore.getAppKey(context);
            if (appKey == null) {
                reconnect();
            } else {
                startSessionKeyAgreement();
            }
        }
    }

    /**
     * E.g. 4096 becomes 00 10 00 00.
     */
    private static byte[] toLittleEndianBytes(final int number) {
        ByteBuffer b = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(number);
        return b.array();
    }

    private void requestFirmwareVersion() {
        Timber.d("requestFirmwareVersion");
        setState(DeviceState.AWAITING_FIRMWARE_VERSION);
        sendCommand(BleRequestFactory.createVersionRequest(data -> handleFirmwareVersion(data)));
    }

    /**
     * The image ends with a 4-byte version followed by a 256-byte trailer, so the version is read
     * little-endian at length - 260. Null or short images give 0, which is never newer than a
     * non-negative installed version.
     */
    private int extractFirmwareVersion(final byte[] firmware) {
        final int FIRMWARE_VERSION_LENGTH = 4;
        final int FIRMWARE_CRC_LENGTH = 256;

        byte[] firmwareVersion;
        int firmwareVersionInt = 0;

        if (firmware != null && firmware.length > (FIRMWARE_VERSION_LENGTH + FIRMWARE_CRC_LENGTH)) {
            firmwareVersion = new byte[FIRMWARE_VERSION_LENGTH];
            System.arraycopy(firmware, firmware.length - FIRMWARE_CRC_LENGTH - FIRMWARE_VERSION_LENGTH, firmwareVersion, 0, FIRMWARE_VERSION_LENGTH);
            firmwareVersionInt = ByteBuffer.wrap(firmwareVersion).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return firmwareVersionInt;
    }

    /**
     * Non-empty buffer means the previous notification was a full 20-byte packet of an unfinished
     * response.
     */
    private boolean hasPendingData() {
        return responseBuffer.size() > 0;
    }

    private void sendTransactionCancel(int sequence, long transaction, final String reason) {
        // Message format type:sequence:firstId:secondId:transaction:reason with type 3; the caller
        // then sleeps 2 s on its own thread.
        final String transactionErrorMessage = String.format(Locale.getDefault(), "%d:%d:%s:%s:%d:%s", 3, sequence, firstDeviceId, secondDeviceId, transaction, reason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_CANCEL_SENT"));
        try {
            gatewayClient.send(transactionErrorMessage);
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Timber.e(e);
        }
    }

    /**
     * The chip id must be 8 bytes; a fixed mask is ORed into its last byte before hashing, and the
     * hash must equal the id stored for this address. A device with no stored mapping fails on the
     * null.
     */
    private boolean verifyDeviceCertificate(final DeviceInfo deviceInfo) {
        byte[] header = deviceInfo.getChipId();
        String deviceIdentifier = SobsaPreferences.getIdMapping(context, device.getAddress());
        if(header.length != 8) return false;
        header[7] |= 0xffffffd0;
        String headerHash = null;
        try {
            headerHash = DigestUtils.computeCode(header);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e);
        }
        return deviceIdentifier.equals(headerHash);
    }

    /**
     * Only the model compared here is told the position; for other models the call does nothing.
     */
    private void reportFirmwareUpdatePosition(final int firmwareOffset) {
        ProductModel deviceType = SobsaPreferences.getDeviceType(context, device.getAddress()).getModel();

        if(deviceType == ProductModel.SEAL_ONE_7300) {
            final byte[] payload = toLittleEndianBytes(firmwareOffset);
            BleRequest command = BleRequestFactory.createFirmwareUpdatePositionRequest(payload, data -> Timber.d("HardwareCommands.setFirmwareUpdatePosition COMPLETED"));
            sendCommand(command);
        }
    }

    /**
     * Sends the offset as 4 little-endian bytes; the callback continues the update once the device
     * confirms.
     */
    private void sendFirmwareUpdatePosition(final int firmwareOffset, BleRequestFactory.CompletionCallback callback) {
        final byte[] payload = toLittleEndianBytes(firmwareOffset);
        BleRequest command = BleRequestFactory.createFirmwareUpdatePositionRequest(payload, callback);
        sendCommand(command);
    }

    /**
     * For the model compared here the whole image is sent in 2048-byte bursts from offset 0, first
     * one at once and the rest one per firmware ack. Other models send only blocks whose CRC
     * differs, reporting success at once when none differ.
     */
    private void startFirmwareUpdate() {
        firmwarePackets = new ConcurrentLinkedQueue<>();
        Timber.d("state:%s", state);
        firmwareOffset = 0;

        ProductModel deviceType = SobsaPreferences.getDeviceType(context, device.getAddress()).getModel();

        if(deviceType == ProductModel.SEAL_ONE_8300) {
            Timber.d("startFirmwareUpdate: device is 8300");
            // Integer division: a 10000-byte image gives 4 bursts at 0, 2048, 4096 and 6144.
            burstCount = firmwareImage.length / 2048;
            for(int i = 0; i < burstCount; i ++) {
                byte[] firmwareBlock = new byte[2048];

                int word = i * firmwareBlock.length;
                System.arraycopy(firmwareImage, word, firmwareBlock, 0, firmwareBlock.length);

                firmwarePackets.add(new BurstPacket(word, firmwareBlock));
            }
            BurstPacket updateBurst = firmwarePackets.poll();
            postFirmwareProgress(updateBurst.getOffset(), firmwareImage.length);
            setState(DeviceState.FIRMWARE_UPDATE);
            sendCommand(BleRequestFactory.createEncryptedRequest(updateBurst.getData(), response -> {}));
        }
        else {
            Timber.d("startFirmwareUpdate: device is 7300");

            burstCount = buildFirmwarePackets();
            BurstPacket updateBurst = firmwarePackets.poll();

            // No differing block means the device already holds this image, so the end position
            // and success are reported without any burst.
            if(updateBurst == null) {
                reportFirmwareUpdatePosition(firmwareImage.length);
                firmwareUpdateSucceeded = true;
                Intent updateStateIntent =
                        new Intent("com.fenbevex.sealoneble.services.EVENT_UPDATE_SUCCEEDED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(updateStateIntent);
            }
            else {
                Timber.d("Next update burst offset:" + updateBurst.getOffset() + " :data:" + CryptoUtils.toHexString(new byte[]{updateBurst.getData()[0], updateBurst.getData()[1], updateBurst.getData()[2], updateBurst.getData()[3], updateBurst.getData()[4], updateBurst.getData()[5], updateBurst.getData()[6], updateBurst.getData()[7],}));
                sendFirmwareUpdatePosition(updateBurst.getOffset(), data -> handleFirmwareBurstSent(updateBurst, data));
            }
        }
    }

    private void handleFirmwareUpdateModeConfirm(byte[] payload) {
        startFirmwareUpdate();
    }

    private void storeDeviceIds(String payloadFirstMessage) {
        byte[] prefixBytes = Base64.decode(payloadFirstMessage, Base64.DEFAULT);
        // Bytes 0-7 and 8-15 are each read little-endian as unsigned 64-bit values and kept in
        // decimal; e.g. 01 00 00 00 00 00 00 00 gives "1". At least 16 decoded bytes are needed.
        byte[] id1 = new byte[] {prefixBytes[7], prefixBytes[6], prefixBytes[5], prefixBytes[4], prefixBytes[3], prefixBytes[2], prefixBytes[1], prefixBytes[0]};
        firstDeviceId = new BigInteger(1, id1).toString();
        byte[] id2 = new byte[] {prefixBytes[15], prefixBytes[14], prefixBytes[13], prefixBytes[12], prefixBytes[11], prefixBytes[10], prefixBytes[9], prefixBytes[8]};
        secondDeviceId = new BigInteger(1, id2).toString();

        gatewayClient.connect(payloadFirstMessage);
    }

    /**
     * Last handshake step: the gateway query reply leads to push registration or straight to the
     * stable state.
     */
    private void startMainOperation() {
        Timber.d("startMainOperation");
        setState(DeviceState.AWAITING_GWQ);
        sendCommand(BleRequestFactory.createGatewayQueryRequest(data -> handleGatewayQuery(data)));
    }

    /**
     * Progress broadcast carrying the device, current position and maximum for listeners to scale.
     */
    private void broadcastFirmwareUpdateState(final int firmwareUpdateState, final int firmwareUpdateMax) {
        final Intent intent = new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_FIRMWARE_UPDATE_STATE");
        intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device);
        intent.putExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_STATE", firmwareUpdateState);
        intent.putExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_MAX", firmwareUpdateMax);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Hook for link stage changes while connecting; does nothing.
     *
     * @param state the new state
     */
    private void onLinkStageChanged(final ServiceState state) {
    }

    /**
     * Stores the new state of the receiver and reports it.
     *
     * @param newState the enum value describing the new state of the receiver
     */
    private void setState(final DeviceState newState) {
        // Every state change is stored before the subclass hook runs, so the hook sees the new
        // state through getState.
        state = newState;
        onStateChanged(newState, device);
    }

    /**
     * Called upon state changed in Manager
     */
    abstract void onStateChanged(DeviceState state, BluetoothDevice device);

    abstract void onFirmwareUpdateRequired(BluetoothDevice device, boolean required, String newVersion);

    /**
     * Used by the version check; the preference flag picks a certificate request over a status
     * request.
     */
    public void sendTransaction(final boolean zoomEnabled, BleRequestFactory.CompletionCallback callback) {
        final BleRequest request = zoomEnabled ? BleRequestFactory.createCertRequest(callback) : BleRequestFactory.createStatusRequest(callback);
        sendCommand(request);
    }

    abstract void onConnectionChanged();

    /**
     * Sends the stop message.
     */
    public void sendStopMessage() {
        // The completion does nothing; the stop only occupies the command slot until written.
        BleRequest stopRequest = BleRequestFactory.createStopRequest(data -> {});
        sendCommand(stopRequest);
    }

    /**
     * Connects to device GATT Services
     */
    public void connect() {
        // Posted to the main thread so connectGatt runs there whatever thread calls connect.
        Timber.d("starting connection");
        mainHandler.post(BleGattManager.this::connectGatt);
    }

    /**
     * Disconnects from the device without the disconnect broadcasts.
     * <p>
     * Also clears the queues and stops the gateway client.
     */
    void dirtyDisconnect() {
        // Sends no disconnect broadcasts and does not quit the looper thread; queues are cleared
        // and the gateway stopped even when there is no GATT handle.
        if (gatt != null) {
            pushRegistrationPending = false;
            setState(DeviceState.DISCONNECTED);
            Timber.w("triggering dirty disconnect");
            gatt.disconnect();
            gatt.close();
        }
        clearAllQueues();
    }

    /**
     * Disconnects from the bluetooth gatt server if connected.
     * Also clears out any pending writes, sends the disconnect broadcasts and stops the gateway client.
     */
    @SuppressLint("MissingPermission")
    void disconnect() {
        // Unlike dirtyDisconnect, it quits the looper thread and sends the disconnect broadcasts,
        // but keeps the write characteristic and state as they are.
        if (gatt != null) {
            // disconnect
            Timber.d("disconnecting from %s", this.device.getAddress());
            gatt.disconnect();
            gatt.close();
        }
        if(looperThread != null) {
            looperThread.quit();
        }
        Timber.w("disconnect : clear command queue");
        burstQueue.clear();
        commandQueue.clear();
        handleDisconnectBroadcast();

        final GatewayDisconnectTask disconnectTask = new GatewayDisconnectTask();
        disconnectTask.execute(gatewayClient);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public DeviceState getState() {
        return state;
    }
    /**
     * Requests the status from a connected device.
     */
    public void requestStatus() {
        BleRequest statusRequest = BleRequestFactory.createEnrollmentStatusRequest(data -> handleEnrollmentStatus(data));
        sendCommand(statusRequest);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Every notification from the input characteristic enters onDataReceived; buffer write
        // errors are only logged.
        byte[] byteValue = characteristic.getValue();
        try {
            onDataReceived(byteValue);
        } catch (IOException e) {
            Timber.e(e, "Error handling device message");
        }
    }

    /**
     * Callback from bluetooth subsystem when a characteristic has been written to the
     * bluetooth GATT server.
     *
     * @param gatt           the gatt server
     * @param characteristic the characteristic that was written to.
     * @param status         the status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      final int status) {
        // Secure requests: each confirmed write sends the next packet, unacknowledged except at a
        // batch start, and a 2 s timeout is posted when none is left. Short requests complete at
        // once with null unless a reply must be decrypted, in which case the notification
        // completes them. The write status is not checked.
        final BleRequest request = commandQueue.peek();
        if (request != null) {
            if (request.isSecure()) {
                final PacketQueue writeQueue = burstQueue.peek();
                if(writeQueue != null){
                    commandCharacteristic.setWriteType(writeQueue.isBatchStart() ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    burstReady = true;
                    byte[] nextBurst = writeQueue.nextPacket();
                    if(nextBurst == null) {
                        // Two seconds after the last packet, the timeout resends the queue unless
                        // a full ack replaced or completed it.
                        looperHandler.postDelayed(burstTimeoutRunnable(writeQueue.getId()), 2000);
                    }
                    else {
                        writeBurstPacket(nextBurst);
                    }
                }
            }
            else {
                Timber.d("GATT onCharacteristicWrite with status:" + status + " for command " + CryptoUtils.toHexString(request.getPayload()));
                if(!request.shouldDecrypt()) {
                    try {
                        BleRequest completedRequest = commandQueue.poll(100, TimeUnit.MILLISECONDS);
                        completedRequest.complete(null);
                        Timber.w("Short command with header:" + CryptoUtils.toHexString(completedRequest.getPayload()) + " completed and removed from queue");
                    } catch (InterruptedException | NullPointerException e) {
                        Timber.e(e,"InterruptedException |NullPointerException in writeCompleted");
                    }
                }
                else {
                    burstReady = true;
                }
            }
        }
    }

    /**
     * Gets the required firmware update identifier
     *
     * @return the firmware version of the firmware file when an update is required.
     */
    public String getRequiredFirmwareVersion() {
        return requiredFirmwareVersion;
    }

    /**
     * One model enters update mode directly and sends the whole image; the others first fetch the
     * CRC table so only changed blocks are sent.
     */
    public void startFirmwareCheck() {
        if(SobsaPreferences.getDeviceType(context, device.getAddress()).getModel() == ProductModel.SEAL_ONE_8300) {
            setState(DeviceState.AWAITING_FIRMWARE_UPDATE_MODE_CONFIRMATION);
            BleRequest enterFirmwareUpdateModeRequest = BleRequestFactory.createFirmwareUpdateModeRequest(data -> handleFirmwareUpdateModeConfirm(data));
            sendCommand(enterFirmwareUpdateModeRequest);
        }
        else {
            setState(DeviceState.AWAITING_FIRMWARE_CRC_DATA);
            BleRequest firmwareCrc = BleRequestFactory.createFirmwareCrcRequest(data -> handleFirmwareCrc(data));
            sendCommand(firmwareCrc);
        }
    }

    abstract void onDeviceDisconnected(String address);

    abstract void onDeviceConnected(String address);

    abstract void onGattError(int status);

    /**
     * The version check offers every update as optional.
     *
     * @return false
     */
    public boolean isFirmwareUpdateMandatory() {
        // Always false, matching onFirmwareUpdateRequired being called with required set to false.
        return false;
    }

    public boolean isReady() {
        // Both stable stages count as ready, with or without the gateway connected.
        return DeviceState.BLE_LINKS_STABLE == state || state == DeviceState.GATEWAYS_CONNECTED;
    }

    abstract boolean isEnrollmentMode();

    /**
     * Handles GATT connection state changes.
     *
     * @param gatt     The GATT database object
     * @param status   status code indicating what the callback refer to, usually served for error handling purpose.
     * @param newState new state of the target server.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // A connection is only accepted from DISCONNECTED; cached services skip discovery. A
        // disconnect broadcasts, clears queues and resets gateway state, then either reconnects
        // after 1 s for an enrolling device without a stored key or tells the subclass. Other
        // combinations close the handle.
        Timber.i("onConnectionStateChange status:%s", newState);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED && DeviceState.DISCONNECTED == state) {
            onDeviceConnected(gatt.getDevice().getAddress());
            // Attempts to discover services after successful connection.
            this.gatt = gatt;

            if(gatt.getServices() != null && gatt.getServices().size() > 0) {
                onServicesDiscovered(gatt, 0);
            }
            else {
                gatt.discoverServices();
            }
            Timber.d("Connected to GATT server (bare BLE connection).");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // handle GATT Device disconnection
            Timber.d("disconnect detected with status %s", status);
            gatt.close();
            handleDisconnectBroadcast();
            clearAllQueues();
            connectionState = GatewayConnectionState.UNKNOWN;
            setState(DeviceState.DISCONNECTED);
            boolean isBonded = SobsaPreferences.getKey(context, device.getAddress()) != null;
            if(!isBonded && isEnrollmentMode()) {
                mainHandler.postDelayed(BleGattManager.this::reconnectGattForEnrollment,1000);
            } else {
                onDeviceDisconnected(device.getAddress());
            }
            Timber.d("Disconnected from GATT server.");
        } else {
            Timber.d("onConnectionStateChange -- unknown state " + newState + " and status " + status);
            gatt.disconnect();
            gatt.close();
        }
        // Statuses 77 and 133 go to onGattError instead of onConnectionChanged.
        if(77 != status && 133 != status)
            onConnectionChanged();
        else
            onGattError(status);
    }

    /**
     * Callback from bluetooth subsystem when a descriptor has been written to the
     * bluetooth GATT server.
     *
     * @param gatt       the gatt server
     * @param descriptor the descriptor that was written to.
     * @param status     the status.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Only a successful write in SERVICES_DISCOVERED starts the handshake; a failed write
        // tears the link down.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (DeviceState.SERVICES_DISCOVERED == state) {
                onServicesReady();
            }
        } else {
            reconnect();
        }
    }

    /**
     * Callback from the bluetooth subsystem when the gatt Services have been discovered.
     * This method also sets up read and write characteristics.
     *
     * @param gatt   the gatt server.
     * @param status the status.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Scans this.gatt rather than the parameter; inside the command service both
        // characteristics must exist or the link is torn down.
        BluetoothGattService commandService;
        for (BluetoothGattService service : this.gatt.getServices()) {
            if(service.getUuid().toString().equals(SERVICE_COMMAND)) {
                boolean notificationCharacteristicFound = false;
                boolean commandCharacteristicFound = false;
                commandService = service;

                final List<BluetoothGattCharacteristic> characteristics = commandService.getCharacteristics();

                BluetoothGattCharacteristic notificationCharacteristic;
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    String uuid = characteristic.getUuid().toString();
                    if(uuid.equals(COMMANDS_INPUT)){
                        notificationCharacteristic = characteristic;
                        this.gatt.setCharacteristicNotification(notificationCharacteristic, true);
                        notificationDescriptor = notificationCharacteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_STRING));
                        notificationCharacteristicFound = true;

                        // The descriptor write is posted to the main thread so it runs after this
                        // callback returns and after setState below.
                        mainHandler.postDelayed(BleGattManager.this::enableNotifications, 1);

                    } else if (uuid.equals(COMMANDS_OUTPUT)) {
                        commandCharacteristic = characteristic;
                        commandCharacteristicFound = true;
                    }
                }
                if(!notificationCharacteristicFound || !commandCharacteristicFound) {
                    reconnect();
                    return;
                }
            }
        }
        setState(DeviceState.SERVICES_DISCOVERED);
        Timber.d("onServicesDiscovered.");
    }

    /**
     * Set once a newer image was found and never cleared within this object.
     */
    public boolean isFirmwareUpdateRequired() {
        return firmwareUpdateRequired;
    }

    /**
     * Read by handleGatewayQuery: true skips sending the push token there.
     */
    public void setPushRegistrationPending(boolean pushRegistrationPending) {
        this.pushRegistrationPending = pushRegistrationPending;
    }

    /**
     * A firmware chunk and its absolute image offset, which position requests and progress reports
     * use.
     */
    private class BurstPacket {
        private final int offset;
        private final byte[] data;

        BurstPacket(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Stops the gateway client off the calling thread; execute always passes exactly one client.
     */
    private static class GatewayDisconnectTask extends AsyncTask<GatewayClient, Void, Void> {
        @Override
        protected Void doInBackground(final GatewayClient... gatewayClients) {
            gatewayClients[0].stop();
            return null;
        }
    }

    /**
     * UNKNOWN makes the first connectivity report act whichever value it has.
     */
    private enum GatewayConnectionState {
        UNKNOWN, CONNECTED, DISCONNECTED
    }
}
