/*
 * Shows one of two error dialogs, chosen by a boolean argument under LOCATION_OFF_ERROR_KEY. When
 * the flag is true, the dialog says location services are off and cannot be cancelled. Its button
 * opens the system location settings and then sends the hosting activity a back press. When the
 * flag is false or absent, the dialog shows a generic Bluetooth communication error with a plain
 * OK. The four helper methods each map that one flag to one part of the dialog.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenbevex.sealoneble.R;

public class LocationServicesDialog extends DialogFragment {

	/**
	 * Registered in the constructor because AndroidX requires activity-result launchers to be
	 * registered before the fragment is created. The result callback ignores the outcome.
	 */
	private final ActivityResultLauncher<Intent> settingsLauncher;

	/**
	 * Built from the simple class name, so callers should put the flag under this constant rather
	 * than a hand-written string.
	 */
	public static final String LOCATION_OFF_ERROR_KEY = LocationServicesDialog.class.getSimpleName() + ".BUNDLE_KEY_IS_LOCATION_SERVICES_OFF_ERROR";

	public LocationServicesDialog() {
		super();
		settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		});
	}

	private int getMessageRes(boolean locErrorAfterPermission) {
		if (locErrorAfterPermission) {
			return R.string.s1connector_dialog_bluetooth_location_services_off_error_msg;
		} else {
			return R.string.s1connector_dialog_bluetooth_comm_error_msg;
		}
	}

	private DialogInterface.OnClickListener getPositiveListener(boolean locErrorAfterPermission) {
		if (locErrorAfterPermission) {
			return (dialog, which) -> onSettingsClick(dialog, which);
		} else {
			// A null listener still shows the OK button, and pressing it only dismisses the
			// dialog.
			return null;
		}
	}

	private int getButtonRes(boolean locErrorAfterPermission) {
		if (locErrorAfterPermission) {
			return R.string.s1connector_dialog_bluetooth_location_services_off_button;
		} else {
			return R.string.s1connector_ok;
		}
	}

	private int getTitleRes(boolean locErrorAfterPermission) {
		if (locErrorAfterPermission) {
			return R.string.s1connector_dialog_bluetooth_location_services_off_title;
		} else {
			return R.string.s1connector_dialog_bluetooth_comm_error_title;
		}
	}

	private void onSettingsClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before settings open. The activity then gets a back press
		// whether or not the launch found a settings screen.
		dialog.dismiss();
		Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			settingsLauncher.launch(settingsIntent);
		} catch (ActivityNotFoundException ex) {
			// no settings screen available; nothing to do
		}
		requireActivity().onBackPressed();
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing arguments and a missing key both fall back to false, which selects the
		// communication-error variant.
		boolean locErrorAfterPermission = false;
		if (getArguments() != null) {
			locErrorAfterPermission = getArguments().getBoolean(LOCATION_OFF_ERROR_KEY, false);
		}

		if (locErrorAfterPermission) {
			setCancelable(false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(getTitleRes(locErrorAfterPermission))
				.setPositiveButton(getButtonRes(locErrorAfterPermission),
						getPositiveListener(locErrorAfterPermission))
				.setMessage(getMessageRes(locErrorAfterPermission));

		return builder.create();
	}
}
