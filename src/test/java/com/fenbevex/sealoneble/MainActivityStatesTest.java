/*
 * Starts the main screen under different system and stored-key states and checks which fragment
 * holds the top slot and which holds the bottom slot. The first test changes the network and
 * Bluetooth state on Robolectric shadows, then sends the matching system broadcast so the open
 * screen swaps its pair. The second test compares a start with no stored key against a fresh start
 * with three stored keys.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.bottomsheet.BluetoothBottomFragment;
import com.fenbevex.sealoneble.callbacks.scan.ScanResultFragment;
import com.fenbevex.sealoneble.ui.top.MultipleDevicesFragment;
import com.fenbevex.sealoneble.ui.top.NoBluetoothFragment;
import com.fenbevex.sealoneble.ui.top.NoDevicesFragment;
import com.fenbevex.sealoneble.ui.top.NoNetworkFragment;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's top and bottom pair for each network, Bluetooth and stored-key state, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStatesTest {

    /**
     * setup() runs the activity through create, start and resume; idling then lets startup work
     * posted to the main looper settle.
     */
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        return activity;
    }

    private static void assertPair(MainActivity activity, Class<?> top, Class<?> bottom) {
        // Idles first so fragment transactions started by a broadcast are committed before the
        // slots are read. A null bottom slot passes only when bottom is null.
        AppHost.idle();
        Fragment shownTop = activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_top);
        Fragment shownBottom = activity.getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
        assertEquals(top, shownTop.getClass());
        assertEquals(bottom, shownBottom == null ? null : shownBottom.getClass());
    }

    /** No network wins over Bluetooth off; each change reaches the screen through the system's broadcast. */
    @Test
    public void networkAndBluetoothHintsFollowTheSystem() {
        AppHost.storeKey("AA:BB:CC:DD:EE:01", "Key", BleDeviceType.BLE_8300_BLACK, "id-1");
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so the test can later restore the phone to online.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the app sees the phone as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // prepare(false) leaves Bluetooth off, which is why the second pair shows the Bluetooth
        // hint.
        AppHost.prepare(false);
        MainActivity activity = launch();
        assertPair(activity, NoNetworkFragment.class, com.fenbevex.sealoneble.bottomsheet.NoNetworkFragment.class);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The broadcast carries no extras, so the screen must read the restored network from the
        // system service.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertPair(activity, NoBluetoothFragment.class, BluetoothBottomFragment.class);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertPair(activity, TopStickFragment.class, ScanResultFragment.class);
    }

    /** No key: model list and no bottom; several keys: the key choice and the device list. */
    @Test
    public void storedKeysChooseTheTop() {
        AppHost.prepare(true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        assertPair(first.get(), NoDevicesFragment.class, null);
        // Destroys the first screen so the next launch is a fresh start that reads the three
        // stored keys.
        first.pause().stop().destroy();

        for (int i = 1; i <= 3; i++) {
            // Gives each key its own address, ending in 01 to 03, so all three are stored as
            // separate keys.
            AppHost.storeKey("AA:BB:CC:DD:EE:0" + i, "Key " + i, BleDeviceType.BLE_8300_BLACK, "id-" + i);
        }
        assertPair(launch(), MultipleDevicesFragment.class, ScanResultFragment.class);
    }
}
