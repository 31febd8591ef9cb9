/*
 * Runs a background Android service that keeps BLE connections to stored devices alive, driven by
 * a runnable (visibilityRunner) on its own handler thread. The runnable reposts itself every 5
 * seconds while the app is visible or within 2 minutes of a push. On each pass it connects either
 * a single target device or the next unconnected stored device, in round-robin order. Receivers
 * for adapter state, connectivity and app foreground changes update shared volatile flags and
 * restart the runnable. Push payloads arrive through onStartCommand and are mapped to a target
 * device, and on O and later the service runs in the foreground and periodically checks whether it
 * can stop itself.
 */
package com.fenbevex.sealoneble.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.MainActivity;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.FenbeVexLeApp;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.DigestUtils;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BluetoothLeService extends Service implements BleController {
    /**
     * Shared by the foreground service notification and the Bluetooth-enabled notice; on O and
     * later, initialize must create this channel before either is posted.
     */
    private static final String notificationChannelId = BluetoothLeService.class.getCanonicalName() + ".S1_SERVICE_NOTIFICATION_CHANNEL_ID";
    private final IBinder binder = new LocalBinder();
    /**
     * Owns the per-device connections; every connection query and command in this class goes
     * through it.
     */
    private BleConnectionManager actionController;
    /**
     * Scans for devices; its scan is turned off when the adapter starts turning off.
     */
    private BleScanner advertiser;
    /**
     * Whether the app is in the foreground. Written from main-thread receivers and read by
     * visibilityRunner on the handler thread.
     */
    private volatile boolean visible;
    /**
     * When non-null, visibilityRunner connects only this device instead of cycling through the
     * stored list.
     */
    private volatile BluetoothDevice targetDevice;
    /**
     * While true, visibilityRunner stops rescheduling itself and connects nothing.
     */
    private volatile boolean enrollmentMode;
    /**
     * Bound to the visibilityConnector thread, so connection attempts and the 200 ms sleep in
     * visibilityRunner run off the main thread.
     */
    private Handler handler;
    /**
     * Time of the most recent STATE_ON broadcast, used to spot the adapter coming on twice within
     * 30 seconds.
     */
    private long lastOnTime;
    private long lastActiveTime;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True when Wi-Fi or mobile data is connected, as judged by updateNetworkState;
     * visibilityRunner stops while it is false.
     */
    private volatile boolean networkAvailable;
    private ConnectivityManager connectivityManager;
    /**
     * Every connectivity broadcast re-evaluates the network, which also restarts visibilityRunner
     * when a network is connected.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to ERROR, so an intent without a state takes the error
                // branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.ERROR:
                        Timber.d("BLE state is ERROR");
                        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(new Intent(AppConstants.ACTION_CONNECTION_ISSUE));
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("BLE state is OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("BLE state is ON");
                        // Reapplies the current visibility; when visible this restarts
                        // visibilityRunner, which stopped while the adapter was disabled.
                        setVisible(visible);
                        // lastActiveTime is set only by recordBluetoothSettingsOpened. The enabled
                        // notice appears only if that ran within the last 2 minutes.
                        if (lastActiveTime + 120000L > System.currentTimeMillis())
                            showBleEnabledNotification();

                        // Example: ON at t=0 and again at t=20 s gives 0 + 30000 > 20000, so a
                        // connection issue is broadcast. lastOnTime is updated only after this
                        // check, so the check compares against the previous ON.
                        if (lastOnTime + 30000 > System.currentTimeMillis())
                            LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(new Intent(AppConstants.ACTION_CONNECTION_ISSUE));

                        lastOnTime = System.currentTimeMillis();
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("BLE state is TURNING_OFF");
                        // The scan is stopped before the connections are cleared because the
                        // adapter is going away.
                        if (advertiser != null && advertiser.isScanning())
                            advertiser.setScanEnabled(false, bluetoothAdapter);

                        actionController.clearAllConnections();
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("BLE state is TURNING_ON");
                        break;
                }
            }
        }
    };
    /**
     * Partial wake lock, acquired with a 60-second timeout on each push and released by
     * visibilityRunner once the push interval has passed.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Start of the 2-minute push interval, during which visibilityRunner keeps running even while
     * the app is invisible.
     */
    private volatile long lastPushTime;

    private final Runnable visibilityRunner = new Runnable() {
        @Override
        public void run() {
            Timber.d("visibility runner running");
            // Example: push at t=0 and a runner pass at t=90 s gives true; a pass at t=125 s gives
            // false.
            boolean stillInPushInterval = lastPushTime + 120000L > System.currentTimeMillis();

            // The isHeld check matters because releasing a wake lock that is not held throws.
            if (!stillInPushInterval && wakeLock.isHeld())
                wakeLock.release();

            // In these states, and while the app is invisible outside a push's interval, the
            // runner stops rescheduling itself. It restarts only from setVisible(true), from a
            // network reconnect, from setEnrollmentMode(false) or from a push.
            if ((!visible && !stillInPushInterval) || enrollmentMode || bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !networkAvailable) {
                Timber.d("not going to reschedule visibility runner");
                Timber.d("stillInPushInterval %s", stillInPushInterval);
                Timber.d("mIsVisible %s", visible);
                Timber.d("mIsEnrollmentMode %s", enrollmentMode);
                Timber.d("mNetworkAvailable %s", networkAvailable);
                return;
            }

            // A device chosen by a push or by setTargetDevice takes precedence over cycling through
            // the stored devices.
            if (targetDevice != null) {
                // Nothing is done for a target that is already connected, but the runner still
                // reschedules itself.
                if (!actionController.isDeviceConnected(targetDevice)) {
                    DeviceState currentState = actionController.getDeviceState(targetDevice.getAddress());
                    // A leftover connection object in the DISCONNECTED state is torn down first.
                    // The thread then blocks for 200 ms before a fresh connect.
                    if (DeviceState.DISCONNECTED == currentState) {
                        BleGattManager currentAction = actionController.getConnection(targetDevice.getAddress());

                        if (currentAction != null) {
                            currentAction.dirtyDisconnect();

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                Timber.e(e);
                            }
                        }
                    }
                    connectDevice(targetDevice);
                }
            } else {
                // The address of the device currently being connected; the next device after it in
                // the stored list is tried next.
                String pendingAddress = actionController.getPendingConnectingDeviceAddress();
                List<BluetoothDevice> devices = SobsaPreferences.getRemoteDevices(getApplicationContext(), bluetoothAdapter);

                if (devices.size() <= 0) {
                    Timber.d("no known devices so stop trying to connect");
                    return;
                }

                // Example: stored [A, B, C] with B pending tries C if it is unconnected, otherwise
                // the first unconnected device from the start. With C pending it goes straight to
                // the start. If the pending address is not in the list, nothing is connected on
                // this pass.
                if (pendingAddress != null) {
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(pendingAddress)) {

                            if (devices.indexOf(device) == devices.size()-1)
                                connectNextDevice(devices);
                            else
                                connectDeviceAfter(device, devices);
                        }
                    }
                } else {
                    connectNextDevice(devices);
                }
            }

            // Reached only after a pass that did not return early, so each pass schedules the next
            // one 5 seconds later.
            handler.postDelayed(BluetoothLeService.this.visibilityRunner, 5000L);
        }
    };

    /**
     * The only caller is connectDevice, which always passes false for checkSecondDeviceLater.
     */
    private void setDeviceConnection(BluetoothDevice device, boolean checkSecondDeviceLater) {
        actionController.connect(device, checkSecondDeviceLater);
    }

    /**
     * Picks the first unconnected device in list order and does nothing when all are connected.
     */
    private void connectNextDevice(List<BluetoothDevice> devices) {
        BluetoothDevice device = findUnconnectedDevice(devices);
        if (device != null) {
            connectDevice(device);
        }
    }

    private void connectDeviceAfter(BluetoothDevice device, List<BluetoothDevice> devices) {
        // Example: list [A, B, C] with device A starts the search at index 1, so B and then C are
        // checked.
        int currentIndex = devices.indexOf(device) + 1; //get next one

        while (currentIndex < devices.size()) {
            BluetoothDevice nextDevice = devices.get(currentIndex);

            if (!actionController.isDeviceConnected(nextDevice)) {
                connectDevice(nextDevice);
                return;
            }

            currentIndex++;
        }

        connectNextDevice(devices); // we didn't find one after this, so pick the first from the start
    }

    /**
     * This runs only on O and later, first 5 minutes after onCreate. It re-checks every 5 minutes
     * while a device is ready or the app is visible. visibilityRunner is removed before stopping so
     * it cannot reconnect afterwards.
     */
    private final Runnable stopSelfRunner = new Runnable() {
        @Override
        public void run() {
            if (actionController.isAnyDeviceReady() || visible) {
                Timber.d("mActionController.isConnected(): %s", actionController.isAnyDeviceReady());
                Timber.d("mIsVisible: %s", visible);
                handler.postDelayed(stopSelfRunner, 300000);
                return;
            }

            handler.removeCallbacks(visibilityRunner);
            Timber.d("StopSelf");
            stopSelf();
        }
    };

    private final BroadcastReceiver appActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setVisible(true);
        }
    };

    private final BroadcastReceiver appInactiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setVisible(false);
        }
    };
    /**
     * Linear scan in list order; returns null for an empty list or when every device is connected.
     */
    private BluetoothDevice findUnconnectedDevice(List<BluetoothDevice> devices) {
        for(BluetoothDevice device : devices) {
            if (!actionController.isDeviceConnected(device)) {
                return device;
            }
        }

        return null;
    }

    private Notification buildServiceNotification() {
        // The low priority and the service category match the low-importance channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.mipmap.ic_service_notification)
                .setContentTitle(getString(R.string.s1connector_notification_service_running_title))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        // The launcher action and category match the launcher's own intent, so tapping the
        // notification opens MainActivity the way the launcher icon does.
        Intent openAppIntent = new Intent(getApplicationContext(), MainActivity.class);
        openAppIntent.setAction(Intent.ACTION_MAIN);
        openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means a rebuilt notification reuses and updates
        // the same PendingIntent.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, openAppIntent, pendingIntentFlags()));

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, which hands back this service instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("starting ble service");

        // On O and later the service goes to the foreground before any other setup.
        startForegroundNotification();

        // The thread is not kept in a field; quitting its looper in onDestroy ends it.
        HandlerThread handlerThread = new HandlerThread("visibilityConnector");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must follow the creation of handler and connectivityManager because it posts
        // visibilityRunner. The runnable fires 5 seconds later, by which point actionController
        // exists.
        updateNetworkState();

        advertiser = new BleScanner(getApplicationContext());
        actionController = new BleConnectionManager(getApplicationContext(), bluetoothAdapter);

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        if (bluetoothAdapter == null) {
            Timber.e("no bluetooth adapter present");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_NO_BLUETOOTH));
        }

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName() + ".PushWakeLock");

        LocalBroadcastManager.getInstance(this).registerReceiver(appActiveReceiver, new IntentFilter("com.fenbevex.sealoneble.services.BluetoothLeService.BROADCAST_APPLICATION_BECAME_ACTIVE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(appInactiveReceiver, new IntentFilter("com.fenbevex.sealoneble.services.BluetoothLeService.BROADCAST_APPLICATION_BECAME_INACTIVE"));

        // Must follow the creation of actionController, which setVisible calls.
        setVisible(((FenbeVexLeApp)getApplication()).isForeground());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // First stop check 5 minutes after creation; stopSelfRunner reschedules itself while
            // it cannot stop.
            handler.postDelayed(stopSelfRunner, 300000);
        }
    }

    /**
     * Expects JSON with an "SID" field holding a decimal number, which is turned into an id and
     * looked up against stored devices.
     */
    private void connectFromPush(String message) {
        Timber.d("pushConnectToFenbeVexId %s", message);

        try {
            JSONObject jsonObject = new JSONObject(message);
            String sid = jsonObject.getString("SID");
            // toByteArray returns the value big-endian in two's complement, so the least
            // significant byte is last.
            BigInteger pushSob = new BigInteger(sid);
            byte[] pushSobBytes = pushSob.toByteArray();
            byte[] sobbytes = new byte[8]; // last 8 bytes in reverse order

            // Example: SID "258" gives bytes [0x01, 0x02], so sobbytes becomes [0x02, 0x01, 0, 0,
            // 0, 0, 0, 0]. Shorter values leave trailing zeros; longer values keep only their
            // lowest 8 bytes.
            for (int i = 0; (i < 8 && i < pushSobBytes.length); ++i) {
                sobbytes[i] = pushSobBytes[pushSobBytes.length - 1 - i];
            }

            String fenbevexID = new DigestUtils(sobbytes).getCode();
            Timber.d("retrieved FenbeVexID:%s", fenbevexID);

            // Maps the computed id to a stored MAC; the connection proceeds only when both a
            // mapping and a key for that MAC exist.
            String macBLE = SobsaPreferences.findIdMapping(getApplicationContext(), fenbevexID);
            byte[] fenbeVexKey = SobsaPreferences.getKey(getApplicationContext(), macBLE);
            if (macBLE != null && fenbeVexKey != null) {
                Timber.d("need to connect to mac %s", macBLE);
                targetDevice = bluetoothAdapter.getRemoteDevice(macBLE);

                lastPushTime = System.currentTimeMillis();
                // Keeps the CPU awake for up to 60 seconds so the background connection attempt
                // can run.
                wakeLock.acquire(60000);

                boolean internetConnected = lastPushTime + 120000L > System.currentTimeMillis();

                // When the app is not visible, visibilityRunner is restarted so that it connects
                // the target in 5 seconds. When the app is visible, the device is broadcast to the
                // app instead.
                if (!visible || !internetConnected) {
                    handler.removeCallbacks(visibilityRunner);
                    handler.postDelayed(visibilityRunner, 5000L);
                } else if (visible) {
                    Intent pushConnectionIntent = new Intent("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_RECEIVED");
                    pushConnectionIntent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", targetDevice);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushConnectionIntent);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "failed to parse FCM message");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "could not create Seal One Id in readable format because we have no sha on this system");
        }
    }

    /**
     * Going invisible does not cancel visibilityRunner; the runner stops itself on its next pass
     * unless a push interval is active.
     */
    private void setVisible(boolean visible) {
        this.visible = visible;
        actionController.setAppForeground(visible);

        if (visible) {
            handler.removeCallbacks(visibilityRunner);
            handler.postDelayed(visibilityRunner, 5000L);
        }
    }

    /**
     * Posted when the adapter turns on within 2 minutes of recordBluetoothSettingsOpened; it
     * auto-cancels on tap and opens MainActivity.
     */
    private void showBleEnabledNotification() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);

        PendingIntent resultIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, pendingIntentFlags());
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);

        notificationCompatBuilder
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_notification_silhouette)
                .setContentTitle(getString(R.string.s1connector_notification_ble_enabled_title))
                .setContentText(getString(R.string.s1connector_notification_ble_enabled_msg))
                .setDefaults(5)
                .setContentIntent(resultIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationCompatBuilder.build());
    }

    /**
     * FLAG_IMMUTABLE is added only from M, the API level where it is available.
     */
    private int pendingIntentFlags() {
        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return flags;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("BluetoothLE onStartCommand");
        // Repeated on every start command, so the service is foregrounded on each start request on
        // O and later.
        startForegroundNotification();

        String sob;

        if (intent != null) {
            if (intent.getAction() != null) {
                // Installing triggers the firmware check for the device from the intent; both
                // install and deny dismiss the update notification.
                if (intent.getAction().equals("com.fenbevex.sealoneble.services.FIRMWARE_UPDATE_INSTALL_ACTION")) {
                    BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
                    startFirmwareUpdate(device.getAddress());
                    actionController.cancelNotification();
                } else if (intent.getAction().equals("com.fenbevex.sealoneble.services.FIRMWARE_UPDATE_DENY_ACTION")) {
                    actionController.cancelNotification();
                }
            }

            // Intents without extras stop here, after any firmware action has already been
            // handled.
            if (intent.getExtras() == null || intent.getExtras().isEmpty()) {
                return super.onStartCommand(intent, flags, startId);
            }

            sob = intent.getStringExtra("SOPT");

            if (sob != null) {
                connectFromPush(sob);
                Timber.i("Trying to connect to device we got from FCM");
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("calling startForeground");
            startForeground(1, buildServiceNotification());
        }
    }

    /**
     * Static so the channel can be created before the service starts. Calling it again with the
     * same id updates the existing channel rather than adding one.
     */
    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.s1connector_notification_channel_name);
            String description = context.getString(R.string.s1connector_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only Wi-Fi and mobile connections count; any other transport leaves networkAvailable false.
     */
    private void updateNetworkState()
    {
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if((wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
                || (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()))
        {
            Timber.d("network available");
            networkAvailable = true;
            // Any pending pass is removed before posting so a reconnect restarts the 5-second
            // countdown.
            handler.removeCallbacks(visibilityRunner);
            handler.postDelayed(visibilityRunner, 5000L);
        } else {
            Timber.d("network no available");
            networkAvailable = false;
        }
    }


    @Override
    public void onDestroy() {
        Timber.d("LE Service on destroy called");
        ((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(networkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appActiveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appInactiveReceiver);
        // Quitting drops the runnables still pending on the handler thread and ends the thread.
        handler.getLooper().quit();
        // Connections are released only after the looper quits, so no runner pass can start a new
        // connection afterwards.
        actionController.releaseAllDevices();
        super.onDestroy();
    }

    @Override
    public boolean isFirmwareUpdateRequired(String device) {
        return actionController.isFirmwareUpdateRequired(device);
    }

    @Override
    public DeviceState getDeviceState(String addres) {
        return actionController.getDeviceState(addres);
    }

    @Override
    public void recordBluetoothSettingsOpened() {
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        try {
            setDeviceConnection(device, false);
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_CONNECTION_ISSUE));
            Timber.e(e, "Bluetooth Stack threw up");
        }
    }

    @Override
    public void disconnectDevice(BluetoothDevice device) {
        actionController.removeConnection(device);
    }

    @Override
    public void setEnrollmentMode(boolean enrollmentMode) {
        // Any pending pass is always cancelled first. Leaving enrollment mode restarts
        // visibilityRunner after 5 seconds, while entering it leaves the runner stopped.
        this.enrollmentMode = enrollmentMode;
        actionController.setEnrollmentMode(enrollmentMode);
        handler.removeCallbacks(visibilityRunner);

        if (!enrollmentMode)
            handler.postDelayed(visibilityRunner, 5000L);
    }

    @Override
    public void setScanEnabled(boolean enabled) {
        // Uses the adapter held by actionController rather than this service's field.
        advertiser.setScanEnabled(enabled, actionController.getBluetoothAdapter());
    }

    @Override
    public void sendStopMessage(String deviceAddress) {
        actionController.sendStopMessage(deviceAddress);
    }

    @Override
    public void setZoomEnabled(String deviceAddress, boolean enabled) {
        BleGattManager connection = actionController.getConnection(deviceAddress);
        if (connection != null) {
            // The zoom setting is sent only over a connection that is not DISCONNECTED,
            // and its response is ignored.
            if (connection.getState() != DeviceState.DISCONNECTED)
                connection.sendTransaction(enabled, response -> {
                });
        }
    }

    @Override
    public void requestStatus(String deviceAddress) {
        actionController.requestStatus(deviceAddress);
    }

    @Override
    public void setTargetDevice(String deviceAddress) {
        // Passing null clears the target without tearing down its connection, unlike
        // clearTargetDevice.
        targetDevice = deviceAddress != null ? bluetoothAdapter.getRemoteDevice(deviceAddress) : null;
    }

    @Override
    public List<BleGattManager> getConnections() {
        return actionController.getConnections();
    }

    @Override
    public void removeDevice(String address) {
        Timber.d("delete device in service");
        actionController.removeDevice(address);
    }

    @Override
    public void  startFirmwareUpdate(String address) {
        actionController.startFirmwareCheck(address);
    }

    @Override
    public void clearTargetDevice() {
        // A target whose connection object is left in the DISCONNECTED state is torn down before
        // the target is dropped. Connected or connecting targets are left as they are.
        if (targetDevice != null) {
            DeviceState currentState = actionController.getDeviceState(targetDevice.getAddress());
            if (DeviceState.DISCONNECTED == currentState) {
                BleGattManager currentAction = actionController.getConnection(targetDevice.getAddress());
                if (currentAction != null) {
                    currentAction.dirtyDisconnect();
                }
            }
        }

        targetDevice = null;
    }

    @Override
    public void cancelUpdateNotification() {
        actionController.cancelNotification();
    }

    /**
     * Lets clients bound in the same process call this service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

}
