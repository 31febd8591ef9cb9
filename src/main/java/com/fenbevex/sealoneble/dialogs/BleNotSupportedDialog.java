package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;

/**
 * Displays an informational dialog to inform the user that
 * BluetoothLe is not supported.
 * 
 */
public class BleNotSupportedDialog extends DialogFragment {

	/**
	 * The only button calls finish() on requireActivity(). No other action is offered from this dialog.
	 */
	private void onExitClick(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(R.string.s1connector_no_ble_supported_title)
				.setPositiveButton(R.string.s1connector_ok,
						(dialog, which) -> onExitClick(dialog, which))
				.setMessage(R.string.s1connector_no_ble_supported_msg);
		return builder.create();
	}
}
