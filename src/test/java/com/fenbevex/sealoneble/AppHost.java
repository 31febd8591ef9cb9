package com.fenbevex.sealoneble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.fenbevex.sealoneble.services.BluetoothLeService;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does what the phone does around the app: creates the lifecycle-process provider and the
 * service that the app starts and binds, and delivers the service's starts.
 */
final class AppHost {
    static BluetoothLeService service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void prepare(boolean bluetoothOn) {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), BluetoothLeService.class),
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
    }

    /** Hands each start of the service to it, as the system would, and runs the main looper. */
    static void idle() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ProcessLifecycleOwner is one per JVM, not per test: leave the app in the background as a closed app is. */
    static void leave(ActivityController<? extends AppCompatActivity> controller) {
        if (controller == null) {
            return;
        }
        Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper (its clock too) until the condition holds; the app's other threads run meanwhile. */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** A key as pairing leaves it stored. */
    static void storeKey(String address, String name, BleDeviceType type, String id) {
        SobsaPreferences.saveKey(app(), new byte[32], address);
        SobsaPreferences.saveName(app(), name, address);
        SobsaPreferences.saveDeviceType(app(), type, address);
        SobsaPreferences.saveIdMapping(app(), id, address);
        SobsaPreferences.recordUsageTime(app(), address);
    }

    private AppHost() {
    }
}
