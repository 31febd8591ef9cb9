package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.callbacks.scan.EmptyScanFragment;
import com.fenbevex.sealoneble.dialogs.TimeoutDialog;
import com.fenbevex.sealoneble.dialogs.WrongModeDialog;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.ui.top.NoDevicesFragment;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.DigestUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

/** Adding a new key: model list, scan (RxAndroidBle), hints, naming and the pairing attempt. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static final String NEW_KEY = "AA:BB:CC:DD:EE:10";
    private static final byte[] ID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};

    private ActivityController<MainActivity> controller;
    private TestScheduler clock;

    @Before
    public void setUp() {
        // RxJava's computation clock: the scan's 6 s idle timeout and RxAndroidBle's scan-throttle
        // check (5 scans per 30 s) run on it; it stands still one hour after the epoch
        clock = new TestScheduler();
        clock.advanceTimeBy(1, TimeUnit.HOURS);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppHost.app().getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // its receivers leave the app-wide LocalBroadcastManager
        RxJavaPlugins.reset();
    }

    @Test
    public void pickModelScanNameConnectAndTimeOut() throws Exception {
        MainActivity activity = start();
        pickModel(activity, 0); // 8300

        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_top);
        assertTrue(top instanceof TopStickFragment);
        assertEquals(BleDeviceType.BLE_8300_BLACK, top.requireArguments().getSerializable("TopStickFragment.deviceModel"));
        assertTrue(bottom(activity) instanceof EmptyScanFragment);
        assertEquals(text(R.string.s1connector_empty_scan_first_hint), hint(activity));

        long heard = advertise(NEW_KEY, "SealKey", record(ID));

        assertEquals(DigestUtils.computeCode(ID), SobsaPreferences.getIdMapping(AppHost.app(), NEW_KEY));
        assertEquals("SealKey", SobsaPreferences.getName(AppHost.app(), NEW_KEY));
        assertEquals(text(R.string.s1connector_empty_scan_busy), hint(activity));
        assertEquals(1, shadowOf(device(NEW_KEY)).getBluetoothGatts().size());

        // the key never reaches a stable link: after 20 s the attempt ends
        idleUntil(heard + 19500);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof TimeoutDialog));
        idleUntil(heard + 20500);
        DialogFragment dialog = shown(activity, TimeoutDialog.class);
        assertEquals(text(R.string.s1connector_timeout_adding_device_msg),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_top) instanceof NoDevicesFragment);
        assertNull(bottom(activity));
    }

    @Test
    public void hintRulesStoredKeySkippedAndUniqueName() throws Exception {
        String stored = "AA:BB:CC:DD:EE:01";
        AppHost.storeKey(stored, "Key", BleDeviceType.BLE_8300_BLACK, "id-1");
        MainActivity activity = start();
        // one key: its animation is shown; the toolbar's add button leads to the model list
        activity.findViewById(R.id.sohw_toolbar_add_button).performClick();
        AppHost.idle();
        pickModel(activity, 1); // 7300
        assertEquals(text(R.string.s1connector_empty_scan_first_hint), hint(activity));

        // an advertisement without the id block: the key is not in enrollment mode yet
        long heard = advertise("AA:BB:CC:DD:EE:20", null, record(null));
        assertEquals(text(R.string.s1connector_empty_scan_second_hint), hint(activity));
        // nothing more for 10 s: back to the power hint (the text swaps 0.8 s into its fade)
        idleUntil(heard + 9000);
        assertEquals(text(R.string.s1connector_empty_scan_second_hint), hint(activity));
        idleUntil(heard + 11000);
        assertEquals(text(R.string.s1connector_empty_scan_first_hint), hint(activity));

        // the stored key is skipped by the scanner
        advertise(stored, "Key", record(ID));
        assertEquals("id-1", SobsaPreferences.getIdMapping(AppHost.app(), stored));
        assertEquals(text(R.string.s1connector_empty_scan_first_hint), hint(activity));

        // leaving the screen stops the scan, coming back starts it again
        controller.pause();
        waitForScan(false);
        controller.resume();
        AppHost.idle();
        waitForScan(true);

        // a new key whose name is taken gets "Name #1"
        advertise(NEW_KEY, "Key", record(ID));
        assertEquals("Key #1", SobsaPreferences.getName(AppHost.app(), NEW_KEY));
        assertEquals(text(R.string.s1connector_empty_scan_busy), hint(activity));
    }

    /** No key heard for 6 s: the scan ends quietly, with no error. */
    @Test
    public void scanHearingNothingForSixSecondsEndsQuietly() throws Exception {
        pickModel(start(), 0);
        clock.advanceTimeBy(7, TimeUnit.SECONDS);
        waitForScan(false);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A key whose link is stable in time stays: no timeout, no fall-back to the power hint for a key
     * heard without an id meanwhile, and its details open once though Bluetooth turned unstable.
     */
    @Test
    public void keyReadyInTimeStaysAndItsDetailsOpenOnce() throws Exception {
        MainActivity activity = start();
        pickModel(activity, 0);
        hear(NEW_KEY, "SealKey", record(ID));
        long heard = advertise("AA:BB:CC:DD:EE:20", null, record(null)); // in the same scan, a key without an id
        assertEquals(text(R.string.s1connector_empty_scan_busy), hint(activity));
        serviceSays(linksStable(NEW_KEY));
        assertEquals(text(R.string.s1connector_empty_scan_ready_text), hint(activity));
        serviceSays(new Intent("com.fenbevex.sealoneble.service.USER_ACTION_REQUIRED")
                .putExtra("com.fenbevex.sealoneble.service.BLUETOOTH_UNSTABLE", true));

        idleUntil(heard + 25000);
        assertEquals(1, detailsOpened());
        assertTrue(bottom(activity) instanceof EmptyScanFragment);
        assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TimeoutDialog));
        assertEquals(text(R.string.s1connector_empty_scan_ready_text), hint(activity));
        assertEquals("SealKey", SobsaPreferences.getName(AppHost.app(), NEW_KEY));
    }

    @Test
    public void keyInWrongModeGivesWrongModeDialog() throws Exception {
        FakeBleKey key = new FakeBleKey(NEW_KEY, "8300", 1).install();
        key.setWrongMode(true);
        MainActivity activity = start();
        pickModel(activity, 0);

        advertise(NEW_KEY, "SealKey", key.scanRecord(0x66));

        assertTrue(key.commands().contains(0xEF)); // the certificate was asked for
        DialogFragment dialog = shown(activity, WrongModeDialog.class);
        assertEquals(text(R.string.s1connector_wrong_mode_msg),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private MainActivity start() {
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        return controller.get();
    }

    private static void pickModel(MainActivity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppHost.idle();
        settle();
        waitForScan(true);
    }

    /** The dialog of that class the activity shows. */
    private static DialogFragment shown(MainActivity activity, Class<? extends DialogFragment> type) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).reduce((first, last) -> last).orElse(null);
        assertTrue(type.getSimpleName() + " shown", dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private static Fragment bottom(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
    }

    /** The hint text once its fade (800 ms out, 800 ms in) has run. */
    private static String hint(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.sobsa_emptyscan_text)).getText().toString();
    }

    private static String text(int res) {
        return AppHost.app().getString(res);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** RxAndroidBle starts and stops the scan on its own thread. */
    private static void waitForScan(boolean running) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (scanner().getScanCallbacks().isEmpty() == running && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(running, !scanner().getScanCallbacks().isEmpty());
    }

    /** An advertisement: flags, the service UUID and, in enrollment mode, the 9-byte manufacturer block. */
    private static byte[] record(byte[] id) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        UUID service = UUID.fromString("4f5d54e8-b690-4c7f-a687-af7d7783b72d");
        raw.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN) // little-endian on the air
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
        if (id != null) {
            raw.writeBytes(new byte[] {10, (byte) 0xFF, 0x66}); // battery byte, then the 8 id bytes
            raw.writeBytes(id);
        }
        return raw.toByteArray();
    }

    /**
     * Delivers the advertisement and returns the time the app heard of it (its broadcast runs first
     * on the next idle).
     */
    private static long advertise(String mac, String name, byte[] record) {
        hear(mac, name, record);
        long heard = SystemClock.uptimeMillis();
        AppHost.idle();
        settle();
        return heard;
    }

    /** Delivers the advertisement as Android's scanner would, to each scan whose filters it passes. */
    private static void hear(String mac, String name, byte[] record) {
        BluetoothDevice device = device(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters() == null ? List.of() : scan.scanFilters();
            if (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** What the service broadcasts once the key's link is stable (the stand-in key cannot pair). */
    private static Intent linksStable(String mac) {
        return new Intent("com.fenbevex.sealoneble.service.ACTION_BLE")
                .putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device(mac))
                .putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE", DeviceState.BLE_LINKS_STABLE);
    }

    private static void serviceSays(Intent intent) {
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(intent);
        AppHost.idle();
        settle();
    }

    /** How many times the key's details were opened since last asked. */
    private static int detailsOpened() {
        int count = 0;
        for (Intent started; (started = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            count += started.getComponent() != null && DetailActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    /** Runs the main looper up to that time (a fade may have run it further). */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }
}
