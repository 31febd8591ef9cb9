/*
 * Tells the user that adding a device timed out, using a resource title and message. Its one OK
 * button has a null listener, so pressing it only dismisses the dialog.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;

public class TimeoutDialog extends DialogFragment {
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(R.string.s1connector_timeout_adding_device_title)
				.setPositiveButton(R.string.s1connector_ok, null)
				.setMessage(R.string.s1connector_timeout_adding_device_msg);
		return builder.create();
    }
}
