package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleServiceConnector;

/**
 * Asks the user to confirm removing one device, identified only by its address.
 */
public class DeleteDeviceDialog extends DialogFragment {

	private String deviceAddress;

	private final BleServiceConnector bleConnector = new BleServiceConnector();

	/**
	 * Removal goes through bleConnector, which is bound in M0 and unbound in H0.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		bleConnector.removeDevice(deviceAddress);
	}
	/**
	 * This argument key must match the one read back in r0, or deviceAddress ends up null.
	 */
	public static DeleteDeviceDialog newInstance(String deviceAddress) {
		DeleteDeviceDialog instance = new DeleteDeviceDialog();
		Bundle arguments = new Bundle();
		arguments.putString("com.fenbevex.sealoneble.dialogs.DeleteDialog.mDeviceAddress", deviceAddress);
		instance.D1(arguments);
		return instance;
	}

	@Override
	public void H0() {
		super.H0();
		bleConnector.unbind(t1().getApplicationContext());
	}

	@Override
	public void M0() {
		super.M0();
		bleConnector.startAndBind(t1().getApplicationContext());
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(t1());

		// The name is looked up by the stored address and inserted into the confirmation text.
		String deviceName = SobsaPreferences.getName(t1().getApplicationContext(), deviceAddress);
		String message = O().getString(R.string.s1connector_delete_msg, deviceName);

		builder.m(R.string.s1connector_delete_title)
				.k(R.string.s1connector_yes,
						(dialog, which) -> onDeleteConfirmed(dialog, which))
				.i(R.string.s1connector_no, null)
				.h(message);

		return builder.a();
    }

	@Override
	public void r0(Bundle savedInstanceState) {
		super.r0(savedInstanceState);
		Bundle args = u1();
		deviceAddress = args.getString("com.fenbevex.sealoneble.dialogs.DeleteDialog.mDeviceAddress");
	}
}
