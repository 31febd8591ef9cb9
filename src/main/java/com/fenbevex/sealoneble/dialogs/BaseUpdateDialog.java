/*
 * Asks the user whether to update a Bluetooth device, and a subclass decides whether the update
 * may be declined and supplies the message. onCreate reads the device and version from the
 * arguments before onCreateDialog builds the buttons. Accepting sends a local
 * ACTION_USER_ACCEPTED_UPDATE broadcast carrying the device and the mandatory flag. Declining
 * saves a denial in SobsaPreferences. Between onResume and onPause, a local receiver closes the
 * dialog when that same device reports DISCONNECTED, and bleConnector stays bound for that span.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleServiceConnector;

public abstract class BaseUpdateDialog extends DialogFragment {

    /**
     * Both are read from the bundle in onCreate. They stay null when that bundle is null, and getDevice
     * then returns null.
     */
    private BluetoothDevice device;
    private String updateVersion;

    /**
     * Started and bound in onResume and unbound in onPause. None of the button handlers call it.
     */
    private final BleServiceConnector bleConnector = new BleServiceConnector();

    // Dismisses the dialog when the device it was shown for disconnects
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The device extra uses the same key that broadcastUpdateRequest writes. The state
            // extra is cast to DeviceState, so a sender must put a DeviceState value under that
            // key.
            BluetoothDevice deviceReceived = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            DeviceState stateReceived = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");
            // Matches by address, so a disconnect of some other device, or any broadcast while no
            // device was supplied, leaves this dialog untouched.
            if (getDevice() != null && deviceReceived.getAddress().equals(getDevice().getAddress()) && DeviceState.DISCONNECTED == stateReceived) {
                dismiss();
            }
        }
    };

    /**
     * A receiver of this action learns both which device to update and whether the user was
     * allowed to decline. LocalBroadcastManager delivers it only within this app's process.
     */
    private void broadcastUpdateRequest() {
        Intent requestUpdate = new Intent(AppConstants.ACTION_USER_ACCEPTED_UPDATE);
        requestUpdate.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE", device);
        requestUpdate.putExtra("com.fenbevex.sealoneble.dialogs.EXTRA_IS_UPDATE_MANDATORY", isUpdateMandatory());
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(requestUpdate);
    }

    /**
     * The denial is stored against the device address and updateVersion together, so it is tied to
     * this one version rather than to the device alone.
     */
    private void deferUpdate() {
        SobsaPreferences.saveUpdateDenial(requireActivity().getApplicationContext(), device.getAddress(), updateVersion);
    }

    /**
     * With a null bundle both fields keep their current values. The device must be put under
     * EXTRA_DEVICE_KEY as a Parcelable and the version under UPDATE_VERSION as a String.
     */
    private void restoreState(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		device = savedInstanceState.getParcelable("com.fenbevex.sealoneble.dialogs.EXTRA_DEVICE_KEY");
			updateVersion = savedInstanceState.getString("com.fenbevex.sealoneble.service.UPDATE_VERSION");
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is read from getArguments(), not from savedInstanceState.
        Bundle args = getArguments();
        restoreState(args);
    }

    /**
     * bleConnector is unbound here to pair with startAndBind in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(statusReceiver);
        bleConnector.unbind(requireActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because the receiver is registered here and removed in onPause, a disconnect broadcast
        // sent while the dialog is paused is never seen.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(statusReceiver,
                new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));

        bleConnector.startAndBind(requireActivity().getApplicationContext());
    }

    /**
     * The mandatory and optional accept handlers do the same work. They differ only in which
     * button label triggers them, and isUpdateMandatory sets the flag inside the broadcast.
     */
    private void onMandatoryUpdateClick(DialogInterface dialog, int which) {
        broadcastUpdateRequest();
    }

    private void onUpdateYesClick(DialogInterface dialog, int which) {
        broadcastUpdateRequest();
    }

    private void onUpdateNoClick(DialogInterface dialog, int which) {
        deferUpdate();
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(R.string.s1connector_update_dialog_title)
				.setMessage(getUpdateMessage());

		// When the update is mandatory, only one button is built, so no button records a denial.
		// When it is optional, Yes broadcasts the request and No saves a denial.
		boolean updateMandatory = isUpdateMandatory();

        if (updateMandatory) {
            builder.setPositiveButton(R.string.s1connector_perform_mandatory_update,
                    (dialog, which) -> onMandatoryUpdateClick(dialog, which));
        } else {
            builder.setPositiveButton(R.string.s1connector_yes,
                    (dialog, which) -> onUpdateYesClick(dialog, which));
            builder.setNegativeButton(R.string.s1connector_no,
                    (dialog, which) -> onUpdateNoClick(dialog, which));
        }

        return builder.create();
    }

    /**
     * Package-private so the two subclasses in this package can look up the stored name by the
     * device address.
     */
    BluetoothDevice	getDevice() {
    	return device;
	}

    protected abstract boolean isUpdateMandatory();

    protected abstract String getUpdateMessage();
}
