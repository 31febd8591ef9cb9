package com.fenbevex.sealoneble;

import static com.fenbevex.sealoneble.AppHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.dialogs.OptionalUpdateDialog;
import com.fenbevex.sealoneble.dialogs.UpdateFailedDialog;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A key with older firmware than the app ships is offered the update, and takes it when the user accepts. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String SECOND = "AA:BB:CC:DD:EE:02";
    private static final String PROMPT = "com.fenbevex.sealoneble.service.USER_ACTION_REQUIRED";
    private static final String PROGRESS = "com.fenbevex.sealoneble.services.ACTION_BLE_FIRMWARE_UPDATE_STATE";
    private static final String SUCCEEDED = "com.fenbevex.sealoneble.services.EVENT_UPDATE_SUCCEEDED";
    private static final String FAILED = "com.fenbevex.sealoneble.services.EVENT_UPDATE_FAILED";

    private ActivityController<DetailActivity> detail;
    /** What the app broadcast: prompts, progress (offset/size) and results. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void noGateway() throws Exception {
        new ReconnectTest().noGateway();
    }

    /** The details go, then the main screen (already in the back) and the service as ReconnectTest ends them. */
    @After
    public void stopApp() {
        if (detail != null) {
            detail.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            detail.stop().destroy();
            ReconnectTest.controller.destroy();
            ReconnectTest.controller = null;
        }
        new ReconnectTest().restoreGateway();
    }

    @Test
    public void key8300OfferedOnItsAnimationTakesTheWholeImageInBursts() throws Exception {
        FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 301).holding(new byte[8192]).install();
        MainActivity main = start(key, BleDeviceType.BLE_8300_BLACK);
        idleUntil(() -> events.contains(PROMPT));

        tap(main.findViewById(R.id.sobsa_surfaceview)); // the update mark on the key's animation
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("START_UPDATE_OPTIONAL", false));
        assertEquals("302", opened.getStringExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION"));
        open(opened);

        idleUntil(() -> events.contains(SUCCEEDED));
        assertEquals(Arrays.asList(PROMPT, "0/8192", "2048/8192", "4096/8192", "6144/8192", "4/4", SUCCEEDED), events);
        assertProgressDialogClosedFull();
        assertArrayEquals(shipped(R.raw.fw8300), key.flash());
        assertEquals(4, key.firmware().size());

        // the key rebooted into 302: back on the link it is past the version check with no prompt
        idleUntil(() -> key.commands().stream().filter(c -> c == 0xFC).count() == 2);
        assertEquals(1, events.stream().filter(PROMPT::equals).count());
    }

    @Test
    public void key7300OfferedOnItsDetailsGetsOnlyTheChangedBlock() throws Exception {
        byte[] image = shipped(R.raw.fw7300);
        byte[] installed = image.clone();
        installed[5000] ^= 1; // block 1 (4096..8191) differs
        FakeBleKey key = new FakeBleKey(ADDRESS, "7300", 201).holding(installed).install();
        openDetailFromList(start(key, BleDeviceType.BLE_7300));

        OptionalUpdateDialog prompt = shown(OptionalUpdateDialog.class);
        assertEquals("A firmware update is available for Front door. Install it now?", message(prompt));
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil(() -> events.contains(SUCCEEDED));
        assertEquals(Arrays.asList(PROMPT, "4096/12288", "6144/12288", "2/2", SUCCEEDED), events);
        assertEquals(Arrays.asList(4096, 12288), positions(key));
        assertArrayEquals(Arrays.copyOfRange(image, 4096, 6144), key.firmware().get(0));
        assertArrayEquals(Arrays.copyOfRange(image, 6144, 8192), key.firmware().get(1));
        assertEquals(2, key.firmware().size());
        assertArrayEquals(image, key.flash());
        assertProgressDialogClosedFull();
    }

    /**
     * Only the 7300 blocks whose CRC differs are sent, the write position given where the offsets
     * jump; a key that drops the link mid-update fails it.
     */
    @Test
    public void changedBlocksAreSentAndALinkDropFailsTheUpdate() throws Exception {
        byte[] image = shipped(R.raw.fw7300);
        byte[] installed = image.clone();
        installed[10] ^= 1;
        installed[9000] ^= 1; // blocks 0 and 2
        FakeBleKey key = new FakeBleKey(ADDRESS, "7300", 201).holding(installed).install();
        openDetailFromList(start(key, BleDeviceType.BLE_7300));

        key.failAfter(3);
        ((AlertDialog) shown(OptionalUpdateDialog.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> events.contains(FAILED));
        assertEquals(Arrays.asList(0, 8192), positions(key));
        assertEquals(3, key.firmware().size());
        assertArrayEquals(Arrays.copyOfRange(image, 2048, 4096), key.firmware().get(1));
        assertArrayEquals(Arrays.copyOfRange(image, 8192, 10240), key.firmware().get(2));
        assertTrue(shown(UpdateFailedDialog.class).isAdded());
        assertProgressDialogClosed();
    }

    /** "No" is remembered for that key and version: an older refusal does not hold back 302, a refused 302 is not offered again. */
    @Test
    public void refusedVersionIsNotOfferedAgain() {
        FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 301).install();
        SobsaPreferences.saveUpdateDenial(AppHost.app(), ADDRESS, "301");
        openDetailFromList(start(key, BleDeviceType.BLE_8300_RED));

        OptionalUpdateDialog prompt = shown(OptionalUpdateDialog.class);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(prompt.isAdded());

        key.dropLink(); // back on the link, the key is found older again
        idleUntil(() -> events.stream().filter(PROMPT::equals).count() == 2);
        AppHost.idle();
        assertFalse(detail.get().getSupportFragmentManager().getFragments().stream().anyMatch(OptionalUpdateDialog.class::isInstance));
        assertFalse(key.commands().contains(0xFA));
    }

    /** Closed and woken by a push, the app offers the update in a notification: "Not now" takes it away, "Install" updates the key. */
    @Test
    public void inTheBackgroundANotificationOffersInstallAndDeny() throws Exception {
        FakeBleKey key = new FakeBleKey(ADDRESS, "8300", 301).holding(new byte[8192]).install();
        start(key, BleDeviceType.BLE_8300_BLACK);
        closeApp();
        wake(key);

        idleUntil(() -> updateNotification() != null);
        Notification offer = updateNotification();
        assertEquals("A firmware update is available for your key.", offer.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, offer.actions.length);
        assertEquals("Install", offer.actions[0].title.toString());
        assertEquals("Not now", offer.actions[1].title.toString());
        assertTrue(events.isEmpty()); // no in-app prompt

        tap(offer.actions[1]);
        assertNull(updateNotification());
        assertFalse(key.commands().contains(0xFA));

        key.dropLink(); // back on the link the key is offered the update again
        idleUntil(() -> updateNotification() != null);
        tap(updateNotification().actions[0]);
        assertNull(updateNotification());
        idleUntil(() -> key.firmware().size() == 4);
        assertTrue(key.commands().contains(0xFA));
    }

    /** Closed, a second key's offer replaces the first key's: its "Install" updates that second key. */
    @Test
    public void installOnTheLatestOfferUpdatesItsKey() throws Exception {
        FakeBleKey first = new FakeBleKey(ADDRESS, "8300", 301).install();
        FakeBleKey second = new FakeBleKey(SECOND, "8300", 301).holding(new byte[8192]).install();
        AppHost.storeKey(SECOND, "Back door", BleDeviceType.BLE_8300_RED, "id-2");
        SobsaPreferences.saveKey(AppHost.app(), second.storedKey(), SECOND);
        start(first, BleDeviceType.BLE_8300_BLACK);
        closeApp();

        wake(first);
        idleUntil(() -> updateNotification() != null);
        wake(second);
        idleUntil(() -> second.commands().contains(0xFC)); // past its version check, so the offer is its own
        tap(updateNotification().actions[0]);
        idleUntil(() -> second.firmware().size() == 4);
        assertFalse(first.commands().contains(0xFA));
    }

    /** An update prompt shown without a device (the dialog allows it) stays through a key's state broadcast. */
    @Test
    public void promptWithoutDeviceOutlastsStateBroadcasts() {
        ReconnectTest.prepare();
        ReconnectTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
        OptionalUpdateDialog prompt = new OptionalUpdateDialog();
        prompt.show(ReconnectTest.controller.get().getSupportFragmentManager(), null);
        AppHost.idle();
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("com.fenbevex.sealoneble.service.ACTION_BLE")
                .putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE", DeviceState.DISCONNECTED));
        AppHost.idle();
        assertTrue(prompt.getDialog().isShowing());
    }

    /** The app is closed before the service reaches the key (5 s). */
    private static void closeApp() {
        AppHost.leave(ReconnectTest.controller);
        ReconnectTest.controller.destroy();
        ReconnectTest.controller = null;
    }

    /** A push names the key by its first id read as a little-endian number, as the gateway knows it. */
    private static void wake(FakeBleKey key) throws Exception {
        byte[] id = Arrays.copyOf(key.ids(), 8);
        SobsaPreferences.saveIdMapping(AppHost.app(), DigestUtils.computeCode(id), key.address); // as the scan stored it
        PushWakeUpTest.push("{\"SID\": \"" + GatewayRelayTest.littleEndian(id, 0) + "\"}");
    }

    /** The shown update notification (by its title), or null. */
    private static Notification updateNotification() {
        String title = AppHost.app().getString(R.string.s1connector_update_notification_title);
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }

    /** The user taps a notification action: the system starts the service with its intent. */
    private static void tap(Notification.Action action) throws PendingIntent.CanceledException {
        assertTrue(shadowOf(action.actionIntent).isServiceIntent());
        action.actionIntent.send();
        AppHost.idle();
    }

    /** The app's start with one stored key, its long-term key this key's; events recorded from here. */
    private MainActivity start(FakeBleKey key, BleDeviceType type) {
        AppHost.storeKey(key.address, "Front door", type, "id");
        SobsaPreferences.saveKey(AppHost.app(), key.storedKey(), key.address);
        ReconnectTest.prepare();
        ReconnectTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        record(PROMPT);
        return ReconnectTest.controller.get();
    }

    /** The user taps the key's row; the details open and the main screen goes to the back. */
    private void openDetailFromList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.sobsa_scan_results);
        list.getChildAt(0).performClick();
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) {
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        record(PROGRESS, SUCCEEDED, FAILED);
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        ReconnectTest.controller.pause().stop();
        AppHost.idle();
    }

    private void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        Arrays.stream(actions).forEach(filter::addAction);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PROGRESS.equals(intent.getAction())) {
                    events.add(intent.getIntExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_STATE", -1) + "/"
                            + intent.getIntExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_MAX", -1));
                } else {
                    events.add(intent.getAction());
                }
            }
        }, filter);
    }

    /** The details' progress dialog followed the progress to its end and closed. */
    private static void assertProgressDialogClosedFull() {
        assertEquals(progressDialog().getMax(), progressDialog().getProgress());
        assertProgressDialogClosed();
    }

    private static void assertProgressDialogClosed() {
        assertFalse(progressDialog().isShowing());
    }

    private static ProgressDialog progressDialog() {
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(ProgressDialog.class::isInstance).findFirst().get();
    }

    private <T extends DialogFragment> T shown(Class<T> type) {
        Object[] found = new Object[1];
        idleUntil(() -> {
            for (Fragment fragment : detail.get().getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.idle();
    }

    /** The write positions (0xE7 + little-endian offset) the key was given. */
    private static List<Integer> positions(FakeBleKey key) {
        List<Integer> positions = new ArrayList<>();
        for (byte[] request : key.requests()) {
            if ((request[0] & 0xFF) == 0xE7) {
                positions.add((request[1] & 0xFF) | (request[2] & 0xFF) << 8 | (request[3] & 0xFF) << 16);
            }
        }
        return positions;
    }

    private static byte[] shipped(int raw) throws IOException {
        try (InputStream in = AppHost.app().getResources().openRawResource(raw)) {
            return in.readAllBytes();
        }
    }
}
