/*
 * Checks the hidden log report. Seven taps on the toolbar logo turn log collection on, and
 * Bluetooth state broadcasts received from then on become log lines. Seven more taps open a mail
 * chooser whose text holds facts about the phone plus the collected lines. A broadcast sent before
 * the seventh tap must be missing from the report, which shows that nothing is recorded before
 * collection starts.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.fenbevex.sealoneble.utils.BleDeviceType;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    private ActivityController<MainActivity> controller;

    /** Seven logo taps start collecting log lines; seven more mail the report with the lines logged in between. */
    @Test
    public void logoTapsCollectLogLinesAndMailTheReport() {
        // The single stored key is what the report counts as one paired device.
        AppHost.storeKey("AA:BB:CC:DD:EE:01", "Key", BleDeviceType.BLE_8300_BLACK, "id-code");
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.idle();
        View logo = activity.findViewById(R.id.sohw_toolbar_logo_container);

        // the toolbar times the taps with System.currentTimeMillis(), the real clock here: all taps fall in one window
        tap(logo, 6);
        systemSendsBluetoothState(BluetoothAdapter.STATE_TURNING_ON); // six taps: not collecting yet
        tap(logo, 1);
        systemSendsBluetoothState(BluetoothAdapter.STATE_OFF);        // collected
        tap(logo, 7);

        // The report is started as a chooser that wraps the mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Android Version: 35"));
        assertTrue(text, text.contains("Location Permission is not granted"));
        assertTrue(text, text.contains("Number of Paired Devices: 1"));
        assertTrue(text, text.contains("Bluetooth is enabled"));
        assertTrue(text, text.contains("BLE state is OFF"));
        assertFalse(text, text.contains("BLE state is TURNING_ON"));
        // Lines the app logs while starting, before the taps, must not reach the report.
        assertFalse(text, text.contains("starting ble service"));
    }

    @After
    public void userLeavesApp() {
        AppHost.leave(controller);
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // Each tap is a down and an up at the same uptime and point, which the view reads as
            // one click.
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    private static void systemSendsBluetoothState(int state) {
        // The intent carries only EXTRA_STATE; idling lets the receiver log the state before the
        // next taps.
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle();
    }
}
