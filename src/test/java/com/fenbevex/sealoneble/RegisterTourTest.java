/*
 * Walks the registration tour from the app's start. openTour stores a FakeBleKey and waits for the
 * device list to show Ready. It then taps the row and the detail screen's activate control,
 * building each started screen from the intent the shadow recorded. The first test follows the
 * tour's fragments through enrollment: status polling while the key is not in enrollment mode, the
 * register step, the gateway's enrollment relayed to the key and the key's reply relayed back, and
 * finally the congratulations step and Done. The second test checks the help screen's model and
 * that a dropped link finishes the tour. The fields keep what openTour built, so stop can leave
 * each screen and close the gateway.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.stubs.FakeBleKey;
import com.fenbevex.sealoneble.stubs.GatewayServer;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.ui.tour.CongratulationsFragment;
import com.fenbevex.sealoneble.ui.tour.EnrollFragment;
import com.fenbevex.sealoneble.ui.tour.RegisterFragment;
import com.fenbevex.sealoneble.ui.tour.TopPartnerRegisterFragment;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.ProductModel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The registration tour, opened by the detail screen's register action for a connected key. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTourTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The upper bound in milliseconds for waiting on a line from the gateway.
     */
    private static final long WAIT_MS = 10000;

    private GatewayServer gateway;
    private FakeBleKey key;
    private ActivityController<MainActivity> main;
    private ActivityController<DetailActivity> detailScreen;
    private ActivityController<RegisterTourActivity> tourScreen;

    @After
    public void stop() throws Exception {
        // Leaves the screens in the reverse of the order in which they were opened.
        AppHost.leave(tourScreen);
        AppHost.leave(detailScreen);
        AppHost.leave(main);
        gateway.close();
    }

    @Test
    public void stepsFollowTheKeyAndDoneCloses() throws Exception {
        RegisterTourActivity tour = openTour(BleDeviceType.BLE_8300_RED, "8300");
        assertTrue(top(tour) instanceof TopStickFragment);
        assertTrue(bottom(tour) instanceof EnrollFragment);

        // the key is asked for its status every 2 s while it is not in enrollment mode
        int asked = statusRequests();
        AppHost.idleUntil(() -> statusRequests() == asked + 1);
        long first = SystemClock.uptimeMillis();
        AppHost.idleUntil(() -> statusRequests() == asked + 2);
        long interval = SystemClock.uptimeMillis() - first;
        // The interval is measured between two successive requests on the simulated clock. The
        // 1950–2100 ms window allows for looper scheduling around the 2 s period.
        assertTrue("interval " + interval, interval >= 1950 && interval <= 2100);

        key.setEnrollmentMode(true);
        AppHost.idleUntil(() -> bottom(tour) instanceof RegisterFragment);
        assertTrue(top(tour) instanceof TopPartnerRegisterFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a check already scheduled may still run
        int inStepTwo = statusRequests();
        // Five more seconds on the simulated clock would cover two further 2 s periods, so an
        // unchanged count shows that polling has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(inStepTwo, statusRequests()); // then the checks stop

        // the gateway's enrollment goes to the key; the key's answer reaches the gateway and step three
        String enrollment = "1:9:0:80:ENROLL";
        gateway.send(enrollment);
        // Compares raw bytes, so the key must receive exactly the UTF-8 bytes of the enrollment
        // line.
        AppHost.idleUntil(() -> key.requests().stream().anyMatch(r -> Arrays.equals(enrollment.getBytes(StandardCharsets.UTF_8), r)));
        // The key's reply ends in a NUL byte, and the gateway is expected to receive the text
        // without it.
        key.sendEncrypted(("1:9:0:80:ENROLLED" + '\0').getBytes(StandardCharsets.UTF_8));
        AppHost.idleUntil(() -> bottom(tour) instanceof CongratulationsFragment);
        assertTrue(top(tour) instanceof TopStickFragment);
        assertEquals("1:9:0:80:ENROLLED", gateway.nextLine(WAIT_MS));
        AppHost.idleUntil(() -> key.commands().contains(0xF7)); // leave enrollment

        bottom(tour).requireView().findViewById(R.id.sohw_bot_tour_done).performClick();
        // isFinishing is already true right after the click, so Done finishes the tour directly.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void helpIsForTheKeysModelAndDisconnectCloses() throws Exception {
        RegisterTourActivity tour = openTour(BleDeviceType.BLE_7300, "7300");
        // The help intent must carry the product model that matches the 7300 type chosen in
        // openTour.
        tour.findViewById(R.id.sohw_manual).performClick();
        Intent help = shadowOf(tour).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(ProductModel.SEAL_ONE_7300, help.getSerializableExtra(AppConstants.EXTRA_DEVICE_TYPE));

        assertFalse(tour.isFinishing());
        key.dropLink();
        // Dropping the link alone is enough for the tour to finish by itself.
        AppHost.idleUntil(tour::isFinishing);
    }

    /** Starts the app with the key in range and the gateway up, opens its details and taps register. */
    private RegisterTourActivity openTour(BleDeviceType type, String model) throws Exception {
        // The gateway starts before the app so the service can reach it. ReconnectTest.prepare
        // quits earlier tests' connect threads before AppHost creates the service.
        gateway = new GatewayServer().start();
        key = new FakeBleKey(ADDRESS, model, 302).install();
        AppHost.storeKey(ADDRESS, "Front door", type, "id");
        // Saves the fake key's own stored key under its address, as ReconnectTest.start does, so
        // the app can open a session with it.
        SobsaPreferences.saveKey(AppHost.app(), key.storedKey(), ADDRESS);
        ReconnectTest.prepare(); // an earlier test's service connects no more
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        AppHost.idleUntil(() -> "Ready".equals(ReconnectTest.status(main.get())));
        RecyclerView list = main.get().findViewById(R.id.sobsa_scan_results);
        gateway.nextLine(WAIT_MS); // the key's id, the gateway's hello

        list.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so each next screen is
        // built by hand from the intent the previous screen started.
        detailScreen = Robolectric.buildActivity(DetailActivity.class, started(main.get(), DetailActivity.class)).setup();
        AppHost.idle();
        detailScreen.get().findViewById(R.id.sohw_ready_activate).performClick();
        tourScreen = Robolectric.buildActivity(RegisterTourActivity.class, started(detailScreen.get(), RegisterTourActivity.class)).setup();
        AppHost.idle();
        return tourScreen.get();
    }

    /**
     * Also asserts that the intent targets the expected screen, so a wrong navigation fails here
     * rather than later in setup.
     */
    private static Intent started(android.app.Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int statusRequests() {
        return (int) key.commands().stream().filter(command -> command == 0xE8).count();
    }

    /**
     * top and bottom read the two fragment containers whose contents the tour swaps at each step.
     */
    private static Fragment top(RegisterTourActivity tour) {
        return tour.getSupportFragmentManager().findFragmentById(R.id.sobsa_top);
    }

    private static Fragment bottom(RegisterTourActivity tour) {
        return tour.getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
    }

}
