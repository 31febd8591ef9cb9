package com.fenbevex.sealoneble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.fenbevex.sealoneble.services.BluetoothLeService;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
