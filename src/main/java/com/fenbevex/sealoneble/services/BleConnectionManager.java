/*
 * Keeps one BleGattManager per device address and routes each connection's callbacks back into
 * shared state here. connectInternal builds each connection as an anonymous subclass. Its
 * callbacks do four things: broadcast state changes through updateState, raise firmware update
 * prompts, clear the pending address, and drop the map entry on disconnect. pendingAddress marks
 * the single connect attempt still waiting to finish, and connect clears a stale one before
 * starting another. updatingAddress lets only one device at a time broadcast FIRMWARE_UPDATE, and
 * a DISCONNECTED state for that device frees it again. The public methods look up a connection by
 * address and return quietly when none exists.
 */
package com.fenbevex.sealoneble.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class BleConnectionManager {

    /**
     * ConcurrentHashMap, because callers and connection callbacks add and remove entries from
     * different places. An address has at most one entry, and put replaces any older one.
     */
    private final Map<String, BleGattManager> connections = new ConcurrentHashMap<>();
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Counts GATT errors since the last connection change. onConnectionChanged resets it to 0, and
     * suggestBluetoothRestart acts once it passes 2.
     */
    private int bluetoothErrorCount;
    /**
     * Read by every connection through its isEnrollmentMode override, so a change applies to
     * existing connections as well.
     */
    private volatile boolean enrollmentMode;
    /**
     * Chooses how a firmware update is offered: a local broadcast when true, a system notification
     * when false.
     */
    private volatile boolean appForeground;
    private final NotificationManager notificationManager;
    /**
     * Address of the connection started last whose onDeviceConnected has not arrived yet. It is
     * null when no attempt is pending.
     */
    private volatile String pendingAddress;
    /**
     * Address of the device allowed to broadcast FIRMWARE_UPDATE, or null when no device holds
     * that claim.
     */
    private volatile String updatingAddress;

    public BleConnectionManager(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Unlike releaseAllDevices, this also empties the map, so the next connect for any address
     * builds a fresh connection.
     */
    void clearAllConnections() {
        for (BleGattManager connection : connections.values()) {
            if (connection != null) {
                connection.disconnect();
            }
        }
        connections.clear();
    }

    public BleGattManager getConnection(String deviceAddress) {
        return connections.get(deviceAddress);
    }

    /**
     * An address with no entry reports DISCONNECTED instead of null.
     */
    public DeviceState getDeviceState(String deviceAddress) {
        BleGattManager connection = connections.get(deviceAddress);
        DeviceState state = DeviceState.DISCONNECTED;
        if (connection != null) {
            state = connection.getState();
        }
        return state;
    }

    BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * FIRMWARE_UPDATE is broadcast only when claimUpdatingDevice succeeds, which needs
     * updatingAddress to be null. If device A claims first, a FIRMWARE_UPDATE from device B is
     * dropped. So is a repeated one from A, until a DISCONNECTED for A clears the claim. Every
     * other state is always broadcast.
     */
    private void updateState(DeviceState state, BluetoothDevice device) {
        // only one device at a time may report the firmware update state
        if ((DeviceState.FIRMWARE_UPDATE == state && claimUpdatingDevice(device.getAddress()))
                || DeviceState.FIRMWARE_UPDATE != state) {
            Timber.d("updateState to " + state + " of device " + device.getAddress());
            final Intent intent = new Intent(
                    "com.fenbevex.sealoneble.service.ACTION_BLE");
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device);
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE", state);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // The claim is released after the DISCONNECTED broadcast has gone out. Only the claiming
        // device's address releases it.
        if (DeviceState.DISCONNECTED == state) {
            Timber.d("clearUpdatingDevice %s",device.getAddress());
            clearUpdatingDevice(device.getAddress());
        }
    }

    private boolean claimUpdatingDevice(String deviceAddress) {
        if (updatingAddress == null) {
            updatingAddress = deviceAddress;
            return true;
        }
        return false;
    }

    private void clearUpdatingDevice(String deviceAddress) {
        Timber.d("clearUpdatingDevice %s",deviceAddress);
        if (updatingAddress != null && updatingAddress.equals(deviceAddress)) {
            updatingAddress = null;
        }else {
            Timber.d("did not clear because mUpdatingConnectedDevice is either null or does not match the given address");
        }
    }

    public boolean isAnyDeviceReady() {
        for (BleGattManager connection : connections.values()) {
            if (connection != null && connection.isReady()) {
                return true;
            }
        }
        return false;
    }

    public void setEnrollmentMode(boolean enrollmentMode) {
        this.enrollmentMode = enrollmentMode;
    }

    public void setAppForeground(boolean appForeground) {
        this.appForeground = appForeground;
    }

    /**
     * The first two errors after a reset stay silent. The third, and each later one until
     * onConnectionChanged resets the count, broadcasts BLUETOOTH_UNSTABLE. For example, counts 1
     * and 2 send nothing, while 3 and 4 each send one intent.
     */
    private void suggestBluetoothRestart() {
        bluetoothErrorCount++;

        if (bluetoothErrorCount > 2) {
            final Intent intent = new Intent(
                    "com.fenbevex.sealoneble.service.USER_ACTION_REQUIRED");
            intent.putExtra("com.fenbevex.sealoneble.service.BLUETOOTH_UNSTABLE", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            Timber.d("Suggest that user restarts Bluetooth");
        }
    }

    /**
     * Any state other than DISCONNECTED counts as connected. A null device or an unknown address
     * gives false.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        boolean connStatus = false;
        if (device != null) {
            BleGattManager connection = connections.get(device.getAddress());
            if (connection != null && connection.getState() != DeviceState.DISCONNECTED) {
                connStatus = true;
            }
        }
        return connStatus;
    }

    /**
     * An unknown address gives false.
     */
    public boolean isFirmwareUpdateRequired(String deviceAddress) {
        BleGattManager connection = connections.get(deviceAddress);
        return connection != null && connection.isFirmwareUpdateRequired();
    }
    /**
     * Create a new connection and sets the connection to "pending"
     */
    private void connectInternal(BluetoothDevice device, boolean startPushRegistration) {
        Timber.d("internalConnectWithoutSanityCheck to %s", device.getAddress());

            // The overrides tie each connection to this manager's map, counters and flags, so the
            // connection needs no reference to the manager itself.
            BleGattManager connection =
                    new BleGattManager(
                            context,
                            device) {
                        @Override
                        void onStateChanged(DeviceState state, BluetoothDevice device) {
                            updateState(state, device);
                        }

                        @Override
                        void onFirmwareUpdateRequired(BluetoothDevice device, boolean mandatory,
                                                      String updateVersion) {
                            // In the foreground the update offer goes out as a broadcast for the
                            // app to show. Otherwise it becomes a notification with the same
                            // device, mandatory flag and version choice.
                            if (appForeground) {
                                final Intent intent = new Intent(
                                        "com.fenbevex.sealoneble.service.USER_ACTION_REQUIRED");
                                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device);
                                intent.putExtra("com.fenbevex.sealoneble.service.UPDATE_AVAILABLE", true);
                                intent.putExtra("com.fenbevex.sealoneble.service.UPDATE_MANDATORY",
                                        mandatory);
                                intent.putExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION",
                                        updateVersion);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                Intent serviceIntent;
                                PendingIntent appPendingIntent;

                                Intent appIntent =
                                        context.getPackageManager()
                                        .getLaunchIntentForPackage(context.getPackageName());
                                // Tapping the notification body opens the app through this intent,
                                // which is set as the content intent further down.
                                appPendingIntent =
                                        PendingIntent.getActivity(context,
                                                0,
                                                appIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                serviceIntent = new Intent(
                                        context,
                                        BluetoothLeService.class);
                                serviceIntent.setAction(
                                        "com.fenbevex.sealoneble.services.FIRMWARE_UPDATE_INSTALL_ACTION");
                                serviceIntent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE",
                                        device);
                                // PendingIntents match on action and component, not extras, so the
                                // install and deny intents stay distinct despite the shared
                                // request code 0; FLAG_UPDATE_CURRENT puts this device in them.
                                PendingIntent servicePendingIntent =
                                        PendingIntent.getService(context,
                                                0,
                                                serviceIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                String approve = context.getString(
                                        R.string.s1connector_update_notification_install);

                                serviceIntent = new Intent(
                                        context,
                                        BluetoothLeService.class);
                                serviceIntent.setAction(
                                        "com.fenbevex.sealoneble.services.FIRMWARE_UPDATE_DENY_ACTION");
                                serviceIntent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE",
                                        device);
                                PendingIntent cancelPendingIntent =
                                        PendingIntent.getService(context,
                                                0,
                                                serviceIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                String cancel = context.getString(
                                        R.string.s1connector_update_notification_deny);


                                // The mandatory flag picks the message text and, below, whether a
                                // deny action is offered.
                                String message = context.getString(mandatory
                                        ? R.string.s1connector_update_notification_message_mandatory
                                        : R.string.s1connector_update_notification_message_optional);

                                NotificationCompat.Builder builder =
                                        new NotificationCompat.Builder(context)
                                        .setSmallIcon(R.drawable.ic_plus)
                                        .setLargeIcon(BitmapFactory.decodeResource(
                                                context.getResources(),
                                                R.mipmap.ic_launcher))
                                        .setContentTitle(context.getString(
                                                R.string.s1connector_update_notification_title))
                                        .setContentText(message)
                                        .addAction(R.drawable.ic_check, approve, servicePendingIntent)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                        .setAutoCancel(true)
                                        .setLights(Color.BLUE, 1000, 5000);

                                // A mandatory update gets only the install action, so the user
                                // cannot decline it from the notification.
                                if (!mandatory) {
                                    builder.addAction(R.drawable.ic_cross, cancel, cancelPendingIntent);
                                }

                                // A failure to play the sound is only logged, so the notification
                                // is still posted.
                                try {
                                    Uri notification = RingtoneManager.getDefaultUri(
                                            RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone ringtone = RingtoneManager.getRingtone(
                                            context,
                                            notification);
                                    ringtone.play();
                                } catch (Exception exception) {
                                    Timber.e(exception);
                                }

                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);

                                builder.setContentIntent(appPendingIntent);

                                // Notification id 1 is shared with cancelNotification. A later
                                // update notification for any device replaces this one.
                                notificationManager.notify(
                                        1,
                                        builder.build());
                            }
                        }

                        @Override
                        void onConnectionChanged() {
                            // A successful connection change ends a run of errors, so the restart
                            // suggestion needs three new errors.
                            bluetoothErrorCount = 0;
                        }

                        @Override
                        void onDeviceDisconnected(String deviceAddress) {
                            // Removing the entry here lets the next connect for this address take
                            // the fresh-connection path.
                            connections.remove(deviceAddress);
                        }


                        /**
                         * If the connected device matches the pendingConnection from outside
                         * clear all variables related to the pending connect
                         */
                        @Override
                        void onDeviceConnected(String deviceAddress) {
                            Timber.d("removeFromPendingConnection with address %s", deviceAddress);
                            Timber.d("mPendingConnectingDeviceAddress is %s", pendingAddress);
                            if (pendingAddress != null && pendingAddress.equals(deviceAddress)) {
                                Timber.d("cleaning mPendingConnectingDeviceAddress");
                                pendingAddress = null;
                            }else{
                                Timber.d("not cleaning mPendingConnectingDeviceAddress");
                            }
                        }

                        @Override
                        void onGattError(int error) {
                            // Every GATT error from any connection adds to the single shared
                            // counter.
                            suggestBluetoothRestart();
                        }

                        @Override
                        boolean isEnrollmentMode() {
                            return enrollmentMode;
                        }
                    };
            // pendingAddress and the map entry are set before connect() is called, so
            // onDeviceConnected can match the address and clear it whenever that callback arrives.
            // A later connect call finds the pending entry under the same address.
            connection.setPushRegistrationPending(startPushRegistration);
            pendingAddress = device.getAddress();
            connections.put(device.getAddress(), connection);
            connection.connect();
    }

    /**
     * A null address or an unknown device does nothing, and the same holds for sendStopMessage and
     * requestStatus.
     */
    public void startFirmwareCheck(String deviceAddress) {
        if (deviceAddress != null){
            BleGattManager connection = connections.get(deviceAddress);
            if (connection != null) {
                connection.startFirmwareCheck();
            }
        }
    }

    /**
     * Removes only the notification with id 1, which is the firmware update prompt.
     */
    public void cancelNotification() {
        notificationManager.cancel(1);
    }

    public void sendStopMessage(String deviceAddress) {
        if (deviceAddress != null){
            BleGattManager connection = connections.get(deviceAddress);
            if (connection != null) {
                connection.sendStopMessage();
            }
        }
    }

    /**
     * synchronized keeps two connect calls from interleaving their map checks and pendingAddress
     * changes. Callbacks still change pendingAddress outside this lock. A leftover pending attempt
     * is handled first: if its connection is DISCONNECTED, it is torn down and removed.
     * pendingAddress is reset whenever that connection still has an entry.
     */
    public synchronized void connect(BluetoothDevice device, boolean startPushRegistration) {
        if (device != null){
            if (pendingAddress!=null){
                Timber.d("mPendingConnectingDeviceAddress is set ("+pendingAddress+")" +
                        ", this means we are already blocking the system wide BL connection attempt");
                BleGattManager blockingConnection = connections.get(pendingAddress);
                if(blockingConnection!=null) {
                    if (blockingConnection.getState() == DeviceState.DISCONNECTED) {
                        blockingConnection.dirtyDisconnect();
                        try {
                            // This blocks the calling thread for 200 ms between dirtyDisconnect
                            // and removing the entry. If interrupted, it is only logged and the
                            // removal goes ahead.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Timber.e(e);
                        }
                        connections.remove(pendingAddress);

                        Timber.d("blockingConnection removed %s", pendingAddress);
                    }
                    //reset this pending connection
                    pendingAddress=null;
                }else {
                    // With no entry for the pending address, pendingAddress stays set until
                    // connectInternal below overwrites it.
                    Timber.d("blockingConnection was null");
                }
            }

            // With no entry, a fresh connection is started. With an entry, a DISCONNECTED one is
            // cleaned up and replaced by a new connection; a live one is kept.
            if (connections.get(device.getAddress()) == null) {
                connectInternal(device, startPushRegistration);
            } else {
                BleGattManager existingConnection = connections.get(device.getAddress());
                if (existingConnection != null) {
                    if (existingConnection.getState() == DeviceState.DISCONNECTED) {
                        existingConnection.dirtyDisconnect();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Timber.e(e);
                        }
                        connections.remove(device.getAddress());

                        Timber.d("blockingConnection removed %s", device.getAddress());
                        connectInternal(device, startPushRegistration);
                        // Returning here skips the "already on the way" log, which applies only to
                        // a live connection that is kept.
                        return;
                    }
                }
                Timber.d("connection attempt was already on the way, ignoring");
            }
        }
    }

    /**
     * Forgets the device and removes its connection
     *
     * @param deviceAddress address of device to remove and forget
     */
    public void removeDevice(String deviceAddress) {
        // Stored preferences are removed even when no connection exists, so the device is
        // forgotten either way.
        SobsaPreferences.removeKey(context, deviceAddress);
        SobsaPreferences.removeName(context, deviceAddress);
        SobsaPreferences.removeUsageTime(context, deviceAddress);


        BleGattManager connection = connections.get(deviceAddress);
        if (connection != null) {
            connection.disconnect();
            connections.remove(deviceAddress);
        }

        // DISCONNECTED is broadcast even when there was no connection, which also releases any
        // firmware update claim for this address. BluetoothAdapter.getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        updateState(DeviceState.DISCONNECTED, bluetoothAdapter.getRemoteDevice(deviceAddress));
    }

    /**
     * Unlike removeDevice, this keeps stored preferences, sends no state broadcast and does not
     * wait after dirtyDisconnect.
     */
    public void removeConnection(BluetoothDevice device) {
        if (device != null){
            BleGattManager existingConnection = connections.get(device.getAddress());
            if (existingConnection != null) {
                existingConnection.dirtyDisconnect();
                connections.remove(device.getAddress());
            }
        }
    }

    /**
     * Entries stay in the map after disconnect, so connect later finds them and checks their
     * state.
     */
    public void releaseAllDevices() {
        for (BleGattManager connection : connections.values()) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getPendingConnectingDeviceAddress() {
        return pendingAddress;
    }

    public void requestStatus(String deviceAddress) {
        if (deviceAddress != null){
            BleGattManager connection = connections.get(deviceAddress);
            if (connection != null) {
                connection.requestStatus();
            }
        }
    }

    /**
     * Returns a copy, so changing the list leaves the map unchanged.
     */
    public List<BleGattManager> getConnections() {
        return new ArrayList<>(connections.values());
    }

}
