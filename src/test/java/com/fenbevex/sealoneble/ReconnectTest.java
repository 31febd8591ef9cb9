package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.services.BluetoothLeService;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The service reconnects a stored key at the app's start and the device list follows its state. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static ActivityController<MainActivity> controller;
    static BluetoothLeService service;

    @Before
    public void noGateway() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) { // a port nothing listens on once closed
            System.setProperty("gateway.port", Integer.toString(probe.getLocalPort()));
        }
    }

    @After
    public void restoreGateway() {
        System.clearProperty("gateway.port");
        stopApp();
    }

    /**
     * The activity goes and the app leaves the foreground (700 ms later), so a next start brings it
     * back; the service ends with its scan, connections and connect thread, which outlive a test.
     */
    static void stopApp() {
        if (controller != null) {
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            controller.stop().destroy();
            controller = null;
        }
        if (service != null) {
            service.setScanEnabled(false);
            service.onDestroy();
            service = null;
        }
    }

    /** Bluetooth on, the service created (AppHost) and ended after the test; no earlier test's service connects. */
    static void prepare() {
        quitConnectThreads();
        AppHost.prepare(true);
        service = AppHost.service;
    }

    private static void quitConnectThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("visibilityConnector")) {
                looper.quit();
            }
        }
    }

    @Test
    public void storedKeyReachesLinksStableAndDropsToDisconnected() {
        FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 302).install();
        MainActivity activity = start(key);
        assertEquals("Disconnected", status(activity));
        assertFalse(key.isConnected()); // the service's connect runner waits 5 s

        AppHost.idleUntil(() -> "No internet".equals(status(activity)));
        // session nonce, version, status (zoom off), gateway query, push token
        assertEquals(Arrays.asList(0xEE, 0xFB, 0xEB, 0xFC, 0xE9), key.commands());
        assertEquals(35, key.requests().get(4).length);

        // asked to connect the key while its link is up, the service keeps that link and opens no other
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        service.connectDevice(device);
        AppHost.idle();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals("No internet", status(activity));

        key.setInRange(false);
        key.dropLink();
        AppHost.idleUntil(() -> "Disconnected".equals(status(activity)));
    }

    /** The app's start with one stored key whose long-term key is this key's; the push token is ready. */
    static MainActivity start(FakeBleKey key) {
        AppHost.storeKey(key.address, "Key", BleDeviceType.BLE_8300_BLACK, "id");
        SobsaPreferences.saveKey(AppHost.app(), key.storedKey(), key.address);
        prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        AppHost.idleUntil(() -> ((FenbeVexLeApp) AppHost.app()).appContainer.getPushRegistrar().getEncodedToken() != null);
        return controller.get();
    }

    /** The status text of the device list's first row. */
    static String status(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.sobsa_scan_results);
        if (list == null || list.getChildCount() == 0) {
            return null;
        }
        return ((TextView) list.getChildAt(0).findViewById(R.id.sobsa_recyclerview_status)).getText().toString();
    }

}
