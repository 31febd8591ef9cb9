/*
 * Drives the key-details screen under Robolectric the way a user reaches it. A key is stored, and
 * its row on the main screen's list is clicked. The intent that click started is then used to
 * build DetailActivity by hand. Fake device-state broadcasts swap the bottom panel, and toolbar,
 * panel and dialog clicks check renaming, deleting and the hand-off to the registration tour. Each
 * step that posts work is followed by AppHost.idle before the assertions read the result.
 */
package com.fenbevex.sealoneble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.bottomsheet.InactiveDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.NoNetworkDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.ReadyDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.UpdateDetailFragment;
import com.fenbevex.sealoneble.dialogs.DeleteDeviceDialog;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details of a stored key, opened from the main screen's device list. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Must keep the MAC format because panelAfter passes it to getRemoteDevice, which rejects
     * malformed addresses; the tour's address extra is compared against it too.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /** Taps the key's row on the main screen and starts the screen that tap asked for. */
    private static DetailActivity openFromList() {
        // Stored before MainActivity is built so the list holds this key; the click below relies
        // on it being the row at index 0.
        AppHost.storeKey(ADDRESS, "Front door", BleDeviceType.BLE_8300_RED, "id-1");
        AppHost.prepare(true);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // list is laid out and its rows can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        RecyclerView list = main.findViewById(R.id.sobsa_scan_results);
        list.getChildAt(0).performClick();
        // Robolectric only records the intent the click started, so the test checks its target and
        // builds DetailActivity from it itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        AppHost.idle();
        return detail;
    }

    /**
     * Returns whatever fragment fills the bottom container; the tests tell panel states apart by
     * its class.
     */
    private static Fragment panel(DetailActivity detail) {
        return detail.getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
    }

    /**
     * Imitates a device-state broadcast carrying this key's device and the given state, then
     * returns the panel the screen swapped in.
     */
    private static Fragment panelAfter(DetailActivity detail, DeviceState state) {
        Intent intent = new Intent("com.fenbevex.sealoneble.service.ACTION_BLE");
        intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        intent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE", state);
        LocalBroadcastManager.getInstance(detail).sendBroadcast(intent);
        AppHost.idle();
        return panel(detail);
    }

    private static void clickToolbar(DetailActivity detail, int id) {
        detail.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void showsNamePanelFollowsStateAndRegisterStartsTour() {
        DetailActivity detail = openFromList();
        assertEquals("Front door", ((EditText) detail.findViewById(R.id.sohw_device_name_edittext)).getText().toString());
        assertTrue(panel(detail) instanceof InactiveDetailFragment);

        // Each broadcast replaces the previous panel, so the last state sent, GATEWAYS_CONNECTED,
        // leaves the ready panel whose activate button is clicked below.
        assertTrue(panelAfter(detail, DeviceState.BLE_LINKS_STABLE) instanceof NoNetworkDetailFragment);
        assertTrue(panelAfter(detail, DeviceState.FIRMWARE_UPDATE) instanceof UpdateDetailFragment);
        assertTrue(panelAfter(detail, DeviceState.AWAITING_NONCE) instanceof InactiveDetailFragment);
        assertTrue(panelAfter(detail, DeviceState.GATEWAYS_CONNECTED) instanceof ReadyDetailFragment);

        detail.findViewById(R.id.sohw_ready_activate).performClick();
        Intent tour = shadowOf(detail).getNextStartedActivity();
        assertEquals(RegisterTourActivity.class.getName(), tour.getComponent().getClassName());
        // The tour learns which key to register from this address extra.
        assertEquals(ADDRESS, tour.getStringExtra("com.fenbevex.sealoneble.EXTRA_DEVICE_ADDRESS"));
    }

    @Test
    public void renameKeepsNameAndDeleteRemovesKeyAndCloses() {
        DetailActivity detail = openFromList();
        EditText name = detail.findViewById(R.id.sohw_device_name_edittext);
        // The settings button toggles edit mode: the first click enables the name field, and the
        // second disables it and stores the typed name.
        clickToolbar(detail, R.id.sohw_toolbar_settings_button);
        assertTrue(name.isEnabled());
        name.setText("Back door");
        clickToolbar(detail, R.id.sohw_toolbar_settings_button);
        assertFalse(name.isEnabled());
        assertEquals("Back door", SobsaPreferences.getName(AppHost.app(), ADDRESS));
        assertEquals("Back door", name.getText().toString());

        // A third click enters edit mode again before the delete button in the bottom panel is
        // clicked.
        clickToolbar(detail, R.id.sohw_toolbar_settings_button);
        panel(detail).requireView().findViewById(R.id.sohw_delete_device).performClick();
        AppHost.idle();
        // The confirmation is found among the activity's fragments by type; get() fails the test
        // if none was added.
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeleteDeviceDialog).findFirst().get();
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming clears the stored key, its name (read back as an empty string) and the
        // most-recently-used entry, then finishes the screen.
        assertNull(SobsaPreferences.getKey(AppHost.app(), ADDRESS));
        assertEquals("", SobsaPreferences.getName(AppHost.app(), ADDRESS));
        assertNull(SobsaPreferences.getMostRecentlyUsed(AppHost.app()));
        assertTrue(detail.isFinishing());
    }
}
