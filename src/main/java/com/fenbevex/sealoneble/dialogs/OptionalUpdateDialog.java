/*
 * Update dialog that offers Yes and No, so the user may decline and have a denial saved. The
 * message uses the optional-update text with the stored device name, and stays empty when the
 * dialog has no device.
 */
package com.fenbevex.sealoneble.dialogs;

import android.bluetooth.BluetoothDevice;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;

public class OptionalUpdateDialog extends BaseUpdateDialog {
    @Override
    protected boolean isUpdateMandatory() {
        return false;
    }

    @Override
    protected String getUpdateMessage() {
        String message ="";
        BluetoothDevice device = getDevice();
        if (device != null) {
			String name = SobsaPreferences.getName(requireActivity().getApplicationContext(), device.getAddress());
			message = getResources().getString(R.string.s1connector_update_dialog_msg_optional,
                    name);
		}
        return message;
    }
}
