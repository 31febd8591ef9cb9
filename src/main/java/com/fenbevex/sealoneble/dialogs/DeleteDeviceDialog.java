/*
 * Confirms removal of a stored device. newInstance puts the address into the arguments, and
 * onCreate reads it back. onCreateDialog fills the message with the name SobsaPreferences holds
 * for that address. Yes asks bleConnector to remove the device, while No only closes the dialog
 * because its listener is null. The connector is bound from onResume to onPause, the span in which
 * the buttons can be pressed.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleServiceConnector;

public class DeleteDeviceDialog extends DialogFragment {

	private String deviceAddress;

	private final BleServiceConnector bleConnector = new BleServiceConnector();

	/**
	 * Removal goes through bleConnector, which is bound in onResume and unbound in onPause.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		bleConnector.removeDevice(deviceAddress);
	}
	/**
	 * This argument key must match the one read back in onCreate, or deviceAddress ends up null.
	 */
	public static DeleteDeviceDialog newInstance(String deviceAddress) {
		DeleteDeviceDialog instance = new DeleteDeviceDialog();
		Bundle arguments = new Bundle();
		arguments.putString("com.fenbevex.sealoneble.dialogs.DeleteDialog.mDeviceAddress", deviceAddress);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public void onPause() {
		super.onPause();
		bleConnector.unbind(requireActivity().getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		bleConnector.startAndBind(requireActivity().getApplicationContext());
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		// onCreateDialog runs after onCreate in the fragment lifecycle, so deviceAddress has
		// already been read from the arguments here.
		String deviceName = SobsaPreferences.getName(requireActivity().getApplicationContext(), deviceAddress);
		String message = getResources().getString(R.string.s1connector_delete_msg, deviceName);

		builder.setTitle(R.string.s1connector_delete_title)
				.setPositiveButton(R.string.s1connector_yes,
						(dialog, which) -> onDeleteConfirmed(dialog, which))
				.setNegativeButton(R.string.s1connector_no, null)
				.setMessage(message);

		return builder.create();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireArguments throws IllegalStateException if the fragment was built without
		// newInstance and has no arguments, rather than leaving deviceAddress silently unset.
		Bundle args = requireArguments();
		deviceAddress = args.getString("com.fenbevex.sealoneble.dialogs.DeleteDialog.mDeviceAddress");
	}
}
