/*
 * Drives MainActivity under Robolectric into Bluetooth, location, GATT and network failures and
 * checks what the user is shown. The check may be a dialog's message, compared with the app's
 * string resources through android.R.id.message, or a hint text, or the settings intent a panel
 * button starts. Most tests start through startWithBle. The failures are then produced by shadow
 * settings, system broadcasts, or direct calls into the scanner and GATT callbacks the app
 * registered. controller keeps each test's activity so the @After method can hand it to
 * AppHost.leave.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.services.BluetoothLeService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** The error dialogs and panels as the user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest {
    /**
     * The service UUID that keyAdvertises writes into the fake scan record.
     */
    private static final UUID KEY_SERVICE = UUID.fromString("4f5d54e8-b690-4c7f-a687-af7d7783b72d");
    /**
     * Every test assigns it, either directly or through startWithBle.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void phoneWithoutBluetoothShowsNoAdapterDialog() {
        // This test builds its environment without AppHost.prepare, so it sets up the lifecycle
        // initializer provider and the service binding itself.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // With Bluetooth unsupported, the shadow reports no adapter, which is the case the
        // no-adapter dialog covers.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class);
        // Binding to BluetoothLeService hands back this controller's service binder, so the
        // activity and the test share one service instance.
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(AppHost.app(), BluetoothLeService.class),
                new ComponentName(AppHost.app(), BluetoothLeService.class), service.get().onBind(null));
        // The lifecycle is stepped by hand instead of setup() so the service can be created
        // between resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        service.create();                 // the phone creates the service the resumed activity started
        controller.visible();
        AppHost.service = service.get();
        AppHost.idle();

        assertEquals(text(R.string.s1connector_dialog_bluetooth_no_adapter_msg), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void phoneWithoutBleShowsNotSupportedDialogWhoseOkClosesTheApp() {
        AppHost.prepare(true);
        // Only the BLE system feature is turned off, so the dialog comes from the feature check
        // rather than a missing adapter.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.s1connector_no_ble_supported_msg), message(dialog));
        // OK on this dialog finishes the activity; isFinishing shows the finish was requested.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOnTwiceWithin30sOrAdapterErrorShowsCommunicationError() {
        startWithBle();
        // Each call sets the shadow adapter and sends ACTION_STATE_CHANGED, giving the app an
        // off/on cycle as the system would report it.
        systemTurnsBluetooth(BluetoothAdapter.STATE_OFF);
        systemTurnsBluetooth(BluetoothAdapter.STATE_ON);
        assertNull(ShadowDialog.getLatestDialog());                // the first ON is no issue

        // A second ON soon after the first brings up the communication error dialog.
        systemTurnsBluetooth(BluetoothAdapter.STATE_OFF);
        systemTurnsBluetooth(BluetoothAdapter.STATE_ON);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.s1connector_dialog_bluetooth_comm_error_msg), message(dialog));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // ERROR on its own, after the first dialog was dismissed, shows the same message in a new
        // dialog; the identity check proves it is not the old one.
        systemTurnsBluetooth(BluetoothAdapter.ERROR);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals(text(R.string.s1connector_dialog_bluetooth_comm_error_msg), message(again));
    }

    @Test
    public void scanWithLocationServicesOffOffersLocationSettings() {
        // Location services are off before the activity starts, while startWithBle still grants
        // the permission, so only the services check can fail.
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity activity = startWithBle();
        pickFirstModel(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the scanner reports after 700 ms

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.s1connector_dialog_bluetooth_location_services_off_error_msg), message(dialog));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The positive button opens the system location settings; the start is read from the
        // application's shadow, where it was recorded.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void threeGattErrorsInARowShowUnstableHintWhileAddingAKey() throws Exception {
        MainActivity activity = startWithBle();
        // Picking a model starts the scan that the advertisement below is delivered to.
        pickFirstModel(activity);
        BluetoothDevice key = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(key).setName("AcmeKey");
        keyAdvertises(key);                                           // found with an id: the app connects it
        TextView hint = activity.findViewById(R.id.sobsa_emptyscan_text);

        for (int error = 1; error <= 3; error++) {
            List<BluetoothGatt> gatts = shadowOf(key).getBluetoothGatts();
            // The last gatt in the list is taken each round because a reconnect after a failure
            // adds a new one there.
            BluetoothGatt gatt = gatts.get(gatts.size() - 1);
            // The status is 133 in rounds 1 and 3 and 77 in round 2. The hint is the busy text
            // after rounds 1 and 2 and turns to the unstable text only after the third failure in
            // a row.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, error == 2 ? 77 : 133, BluetoothProfile.STATE_DISCONNECTED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
            assertEquals(text(error < 3 ? R.string.s1connector_empty_scan_busy : R.string.s1connector_empty_scan_bluetooth_unstable),
                    hint.getText().toString());
        }
    }

    @Test
    public void noBluetoothAndNoNetworkPanelsOpenTheirSettings() {
        // Prepared with false, the main screen shows the panel whose button asks to enable
        // Bluetooth.
        AppHost.prepare(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.idle();
        activity.findViewById(R.id.sohw_activate_bluetooth).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);                     // the network goes away, as the system tells it
        // The shadow change alone does not notify the app; the CONNECTIVITY_ACTION broadcast makes
        // it switch to the no-network panel.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        activity.findViewById(R.id.sohw_activate_network).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
    }

    /**
     * Runs after every test, failed ones included, handing the activity held in controller to
     * AppHost.leave.
     */
    @After
    public void userLeavesApp() {
        AppHost.leave(controller);
    }

    private MainActivity startWithBle() {
        AppHost.prepare(true);
        // Fine location is granted before the activity is built, so its permission state is set
        // before any check runs.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.idle();
        return activity;
    }

    private static void pickFirstModel(MainActivity activity) {
        RecyclerView models = activity.findViewById(R.id.recycler_view);
        // Clicks the first model in the list; the scanning tests use this to start adding a key.
        models.getChildAt(0).performClick();
        AppHost.idle();
    }

    /** What the system sends when the adapter changes state. */
    private static void systemTurnsBluetooth(int state) {
        // Only STATE_ON enables the shadow adapter; OFF and ERROR both leave it disabled, so
        // isEnabled agrees with the state broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle();
    }

    /** The key's advertisement, received by the scan RxAndroidBle started (on its own thread). */
    private static void keyAdvertises(BluetoothDevice key) throws InterruptedException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s until a scan callback is registered; if none appears in
        // time, the loop ends and the result reaches no callback.
        while (shadowOf(scanner).getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // 5 header bytes, the 16-byte UUID and 16 trailing bytes fill the 37-byte buffer exactly.
        // Little-endian order writes each half of KEY_SERVICE byte-reversed, least significant
        // half first.
        ByteBuffer ad = ByteBuffer.allocate(37).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ad.putLong(KEY_SERVICE.getLeastSignificantBits()).putLong(KEY_SERVICE.getMostSignificantBits());
        ad.put(new byte[]{10, (byte) 0xFF, 0x66, 1, 2, 3, 4, 5, 6, 7, 8, 4, 0x09, 'K', 'e', 'y'});
        // The timestamp comes from SystemClock.elapsedRealtimeNanos, the clock ScanResult
        // timestamps are measured on.
        ScanResult result = new ScanResult(key, ScanRecord.parseFromBytes(ad.array()), -60, SystemClock.elapsedRealtimeNanos());
        // The result goes to every registered callback, since any of them may be the app's scan.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        AppHost.idle();
    }

    private static String text(int res) {
        // Expected texts come from the app's resources, so assertions follow string changes rather
        // than literals.
        return AppHost.app().getString(res);
    }

    private static String message(Dialog dialog) {
        // Reads the dialog's message view by the framework id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
