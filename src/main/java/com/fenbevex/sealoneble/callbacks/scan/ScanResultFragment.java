/*
 * Lists every saved device, most recent coupling first, with live connection states. onCreateView
 * builds the adapter, and onActivityCreated binds the host's BleUiCallbacks and ScanUiCallbacks.
 * onResume registers two receivers and reloads the list from SobsaPreferences, taking each
 * device's state from mainUiHandler. The connection receiver updates one row by address, while the
 * adapter-state receiver redraws all rows. A row click opens that device's details through the
 * host, and reloadDevices lets the host ask for a fresh load.
 */
package com.fenbevex.sealoneble.callbacks.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.BleUiCallbacks;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.ScanUiCallbacks;
import com.fenbevex.sealoneble.callbacks.DeviceListListener;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.utils.DeviceStatus;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ScanResultFragment extends Fragment implements DeviceListListener {

    // references to other components
    private ScanUiCallbacks mainActivity;
    /**
     * Set in onActivityCreated along with mainActivity, and read by onResume and
     * loadSortedDevices.
     */
    private BleUiCallbacks mainUiHandler;

    // scan result list adapter
    private DeviceListAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        // This screen hides the back button and offers the add button, the opposite of what
        // EmptyScanFragment sets.
        mainUiHandler.setBackButtonVisible(false);
        mainUiHandler.setAddButtonVisible(true);
        // The connection-state receiver goes through LocalBroadcastManager and the adapter-state receiver through
        // the context. onPause must unregister each one the same way.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mBluetoothConnectionStateReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));
        requireActivity().registerReceiver(mBluetoothAdapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Reloaded on every onResume so the states match mainUiHandler's current view.
        loadSortedDevices();
        // Looked up through the activity rather than this fragment's view, so it can sit outside
        // fragment_bot_scan_result.
        View button = requireActivity().findViewById(R.id.sohw_manual);
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBluetoothConnectionStateReceiver);
        requireActivity().unregisterReceiver(mBluetoothAdapterStateReceiver);
    }

    /**
     * Puts newer coupling times first by comparing item2 to item1. For example, with item1 at 500
     * and item2 at 900, Long.compare(900, 500) is 1, so item1 sorts after item2. Each comparison
     * reads both times from preferences.
     */
    private int compareByLastUsed(DeviceStatus item1, DeviceStatus item2) {
        String item1Id = item1.getAddress();
        String item2Id = item2.getAddress();

        long item1Time = com.fenbevex.sealoneble.services.internal.SobsaPreferences.getCouplingTime(requireActivity().getApplicationContext(), item1Id);
        long item2Time = com.fenbevex.sealoneble.services.internal.SobsaPreferences.getCouplingTime(requireActivity().getApplicationContext(), item2Id);
        // Long.compare is used rather than subtracting, so large time gaps cannot overflow when
        // cast to an int.
        return Long.compare(item2Time, item1Time);
    }

    private void loadSortedDevices() {
        // load all known devices, set the state and sort devices list according to coupling time, descending order
        List<DeviceStatus> deviceStates = com.fenbevex.sealoneble.services.internal.SobsaPreferences.getSavedDevices(requireActivity().getApplicationContext());

        // and set to current state
        for (DeviceStatus deviceStatus : deviceStates) {
            // The state comes from mainUiHandler and overwrites whatever the saved record held.
            deviceStatus.setState(mainUiHandler.getDeviceState(deviceStatus.getAddress()));
        }
        // Collections.sort is stable, so devices with equal coupling times keep the order
        // getSavedDevices returned.
        Collections.sort(deviceStates, this::compareByLastUsed);

        // setItems copies these into the adapter's own list and redraws every row.
        adapter.setItems(deviceStates);
    }

    // handles updates of the bluetooth connection
    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("mBluetoothConnectionStateReceiver");
            BluetoothDevice curDevice = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            DeviceState curState = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");
            // Null extras are ignored by updateDeviceState, and an address not in the list leaves
            // it unchanged.
            adapter.updateDeviceState(curDevice, curState);
        }
    };

    private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The filter already limits delivery to this action, and the check also guards against
            // a null action. The redraw re-binds rows with their stored states but does not reload
            // them.
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void reloadDevices() {
        // Takes the same path as onResume, so order and states are rebuilt from preferences and
        // mainUiHandler.
        loadSortedDevices();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requireActivity throws when the fragment is not attached, so the instanceof checks below
        // never see null.
        FragmentActivity activity = requireActivity();

        if (activity instanceof BleUiCallbacks) {
            mainUiHandler = (BleUiCallbacks) activity;
        } else {
            throw new IllegalStateException("this fragment needs to be embedded inside an MainUiHandlerI Activity");
        }

        if (activity instanceof ScanUiCallbacks) {
            mainActivity = (ScanUiCallbacks) activity;
        } else {
            throw new IllegalStateException("this fragment needs to be embedded inside an MainActivityI Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bot_scan_result, container, false);

        // set up the device listk
        RecyclerView recyclerView = view.findViewById(R.id.sobsa_scan_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The adapter is created here. onResume and both receivers use it, so onCreateView must have run first.
        adapter = new DeviceListAdapter(this::onDeviceClicked);
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void onDeviceClicked(View view, int position) {
        // The position comes from DeviceViewHolder and indexes the same list the adapter binds, so
        // it maps to the clicked device.
        DeviceStatus clickedDevice = adapter.getItems().get(position);
        mainActivity.openDetails(clickedDevice.getAddress());
    }
}
