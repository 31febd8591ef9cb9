package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.fenbevex.sealoneble.services.internal.FcmService;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.DigestUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** A push naming a key's SID wakes the app: it connects that key, or in the foreground opens TransactionActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushWakeUpTest {
    private static final String OTHER = "AA:BB:CC:DD:EE:01";
    private static final String PUSHED = "AA:BB:CC:DD:EE:02";
    /** The 8 id bytes the pushed key advertises (BleScanner stores computeCode of them). */
    private static final byte[] ID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};

    @Before
    public void keys() throws Exception {
        AppHost.storeKey(OTHER, "Other", BleDeviceType.BLE_8300_BLACK, "OTHER-ID");
        AppHost.storeKey(PUSHED, "Pushed", BleDeviceType.BLE_8300_BLACK, DigestUtils.computeCode(ID));
    }

    /** The SID is the id bytes read as a little-endian number. */
    private static String sid() {
        return GatewayRelayTest.littleEndian(ID, 0);
    }

    static void push(String sopt) {
        Bundle data = new Bundle();
        data.putString("SOPT", sopt);
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
        AppHost.idle();
    }

    /** Lets the service's 5 s connect runner run on its thread and its GATT connect on the main looper. */
    private static void runConnector() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("visibilityConnector")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean connected(String address) {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().isEmpty();
    }

    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    @Test
    public void pushInBackgroundConnectsThatKeyUnderWakeLock() {
        AppHost.prepare(true);
        push("{\"SID\": \"12345\"}");
        push("not json");
        push("{\"OTHER\": 1}");
        assertFalse(wakeLockHeld());
        runConnector(); // closed and not woken by a push, the service connects no key
        assertFalse(connected(OTHER));
        push("{\"SID\": \"" + sid() + "\"}");
        runConnector();
        assertTrue(wakeLockHeld());
        // Without the push, the service's own round through the stored keys would take OTHER first.
        assertTrue(connected(PUSHED));
        assertFalse(connected(OTHER));
    }

    @Test
    public void pushInForegroundOpensTransactionActivity() {
        AppHost.prepare(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        push("{\"SID\": \"" + sid() + "\"}");
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        BluetoothDevice device = started.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
        assertEquals(PUSHED, device.getAddress());
        assertTrue(wakeLockHeld());
    }
}
