/*
 * Shows each saved device with its name and a status text chosen from its DeviceState. When a
 * connection broadcast names a device's address, its row's state is updated in place.
 * ScanResultFragment fills the list through setItems and calls updateDeviceState from its
 * connection receiver.
 */
package com.fenbevex.sealoneble.callbacks.scan;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.utils.DeviceStatus;

import java.util.List;

public class DeviceListAdapter extends BaseDeviceAdapter {

    /**
     * Aliases the base class list, which stays valid because setItems refills that same list
     * instead of replacing it.
     */
    private final List<DeviceStatus> devices = getItems();

    DeviceListAdapter(ItemClickListener listener) {
        super(listener);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        holder.titleView.setText(devices.get(position).getName());

        // Only three states have their own text; every other DeviceState value shows the
        // disconnected text.
        switch (devices.get(position).getState()) {
            case BLE_LINKS_STABLE:
                holder.statusView.setText(R.string.s1connector_bluetooth_state_no_internet);
                break;
            case GATEWAYS_CONNECTED:
                holder.statusView.setText(R.string.s1connector_bluetooth_state_ready);
                break;
            case FIRMWARE_UPDATE:
                holder.statusView.setText(R.string.s1connector_bluetooth_state_updating);
                break;
            default:
                holder.statusView.setText(R.string.s1connector_bluetooth_state_disconnected);
        }

        // the separator has to be shown for all but the last element
        boolean visible = position < devices.size() - 1;
        holder.separatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void updateDeviceState(BluetoothDevice curDevice, DeviceState curState) {
        // A broadcast missing either the device or the state extra changes nothing.
        if (curDevice != null && curState != null) {
            // search for the specific device in this device list

            for (DeviceStatus authenticatedDevice : devices) {
                // Matching is by address string, and only the first match is handled before the
                // loop breaks.
                if (authenticatedDevice.getAddress().equals(curDevice.getAddress())) {
                    // don't notify if nothing changed
                    if (!authenticatedDevice.getState().equals(curState)) {
                        authenticatedDevice.setState(curState);
                        // The changed row's index is not tracked here, so every row is redrawn.
                        notifyDataSetChanged();
                    }

                    break;
                }
            }
        }
    }
}
