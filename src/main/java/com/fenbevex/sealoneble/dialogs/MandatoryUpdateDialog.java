/*
 * Update dialog whose single button starts the update. Its message names the device using the name
 * SobsaPreferences stores for the device address. The message stays empty when the dialog was
 * given no device.
 */
package com.fenbevex.sealoneble.dialogs;

import android.bluetooth.BluetoothDevice;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;

public class MandatoryUpdateDialog extends BaseUpdateDialog {

    @Override
    protected boolean isUpdateMandatory() {
        return true;
    }

    @Override
    protected String getUpdateMessage() {
        String message = "";
        BluetoothDevice device = getDevice();
        if (device != null) {
			String name = SobsaPreferences.getName(requireActivity().getApplicationContext(), device.getAddress());
			message = getResources().getString(R.string.s1connector_update_dialog_msg_mandatory,
                    name);
        }
        return message;
    }

}
