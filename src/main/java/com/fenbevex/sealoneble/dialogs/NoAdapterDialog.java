/*
 * Shows a communication-error title with a no-adapter message and a single OK button. The null
 * listener means pressing OK dismisses the dialog and does nothing else.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;

public class NoAdapterDialog extends DialogFragment {
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(R.string.s1connector_dialog_bluetooth_comm_error_title)
				.setPositiveButton(R.string.s1connector_ok, null)
				.setMessage(R.string.s1connector_dialog_bluetooth_no_adapter_msg);
		return builder.create();
    }
}
