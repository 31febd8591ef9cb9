/*
 * Reports a failed update. Pressing OK sends a local EVENT_LEAVE_DETAIL_SCREEN broadcast, and the
 * dialog then closes as AlertDialog buttons do. Whatever receiver listens for that action decides
 * what happens next, and cancelling with the back key sends nothing.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.R;

public class UpdateFailedDialog extends DialogFragment {

    /**
     * The intent carries no extras, so a receiver cannot tell from it which device's update
     * failed.
     */
    private void onLeaveDetailClick(DialogInterface dialog, int which) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                new Intent("com.fenbevex.sealoneble.services.EVENT_LEAVE_DETAIL_SCREEN"));
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

		builder.setTitle(R.string.s1connector_update_failed_title)
				.setPositiveButton(R.string.s1connector_ok,
						(dialog, which) -> onLeaveDetailClick(dialog, which))
				.setMessage(R.string.s1connector_update_failed_msg);

		return builder.create();
    }
}
