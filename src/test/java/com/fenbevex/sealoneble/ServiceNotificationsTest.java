/*
 * Exercises the background service's notifications and lifetime through MainActivity and the
 * shadows of the service, the notification manager and the Bluetooth adapter. Each test prepares
 * AppHost with Bluetooth on or off and builds the activity, and AppHost.leave ends it afterwards.
 * Bluetooth switches are faked by setting the shadow adapter's state and broadcasting
 * ACTION_STATE_CHANGED. Time moves first on the main looper, then on the service's own
 * visibilityConnector looper, so that delayed work there runs.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The service's foreground notification, its "Bluetooth enabled" notice and its stop when unused. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationsTest {
    /**
     * Kept so that userLeavesApp can end the activity each test built.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void serviceRunsInForegroundWithNotificationThatOpensTheApp() throws Exception {
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();

        Notification running = shadowOf(AppHost.service).getLastForegroundNotification();
        assertEquals(AppHost.app().getString(R.string.s1connector_notification_service_running_title),
                running.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification must name a channel that actually exists in the notification
        // manager.
        assertNotNull(notificationManager().getNotificationChannel(running.getChannelId()));
        // Sends the notification's PendingIntent. The shadow application records the started
        // activity instead of launching it.
        running.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothBackOnAfterSettingsTapPostsEnabledNotification() {
        AppHost.prepare(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.idle();
        systemTurnsBluetooth(true);                                  // on without the settings tap: no notice
        assertFalse(enabledNoticePosted());

        systemTurnsBluetooth(false);
        // Tapping the no-Bluetooth image is the settings tap that arms the notice for the next
        // switch-on.
        activity.findViewById(R.id.sohw_no_bluetooth_image).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        systemTurnsBluetooth(true);                                  // the user switched it on in the settings
        assertTrue(enabledNoticePosted());
    }

    @Test
    public void serviceStopsFiveMinutesAfterTheAppLeftTheForeground() throws Exception {
        AppHost.prepare(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();

        // While the activity is in the foreground, five minutes pass and the service does not
        // stop.
        idleServiceFor(Duration.ofMinutes(5));                       // the app is visible: the service stays
        assertFalse(shadowOf(AppHost.service).isStoppedBySelf());

        controller.pause().stop();
        idleServiceFor(Duration.ofSeconds(1));                       // ProcessLifecycleOwner reports ON_STOP after 700 ms
        assertFalse(shadowOf(AppHost.service).isStoppedBySelf());
        // A further five minutes after ON_STOP reach the stop delay.
        idleServiceFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(AppHost.service).isStoppedBySelf());

        // The thread is captured before onDestroy so that it can be joined afterwards.
        Thread connectThread = serviceLooper().getThread();
        AppHost.service.onDestroy();                                  // what the system does once the service stopped
        // The join is capped at 5 s, so a thread that never ends fails the assertion below instead
        // of hanging the test.
        connectThread.join(5000);
        assertFalse(connectThread.isAlive());
    }

    @After
    public void userLeavesApp() {
        AppHost.leave(controller);
    }

    private static NotificationManager notificationManager() {
        return AppHost.app().getSystemService(NotificationManager.class);
    }

    private static boolean enabledNoticePosted() {
        String title = AppHost.app().getString(R.string.s1connector_notification_ble_enabled_title);
        // Scans every posted notification, so a notice posted earlier in the same test also
        // counts.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    /** What the system sends when the user switches Bluetooth. */
    private static void systemTurnsBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Changing the shadow's state alone notifies no receiver. The broadcast delivers what a
        // real switch sends.
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppHost.idle();
    }

    /** Advances the clock; the service's own handler thread runs what fell due. */
    private static void idleServiceFor(Duration duration) {
        // Advancing the main looper moves the simulated clock. Idling the service looper then runs
        // its tasks that have fallen due, and the final AppHost.idle handles what they posted
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(serviceLooper()).idle();
        AppHost.idle();
    }

    /** The service's own handler thread's looper: the newest, as earlier tests' services leave theirs. */
    private static Looper serviceLooper() {
        Looper serviceLooper = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Keeps the highest thread id among the loopers named visibilityConnector. It returns
            // null if no such looper exists.
            if ("visibilityConnector".equals(looper.getThread().getName())
                    && (serviceLooper == null || looper.getThread().getId() > serviceLooper.getThread().getId())) {
                serviceLooper = looper;
            }
        }
        return serviceLooper;
    }
}
