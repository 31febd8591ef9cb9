package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import b.k.a.a_2;

import com.fenbevex.sealoneble.R;

public class UpdateFailedDialog extends DialogFragment {

    /**
     * Sends an intent that carries only the leave-detail-screen action and no extras. OK is the
     * only button that triggers it.
     */
    private void onLeaveDetailClick(DialogInterface dialog, int which) {
        a_2.b(v1()).d(
                new Intent("com.fenbevex.sealoneble.services.EVENT_LEAVE_DETAIL_SCREEN"));
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(t1());

		builder.m(R.string.s1connector_update_failed_title)
				.k(R.string.s1connector_ok,
						(dialog, which) -> onLeaveDetailClick(dialog, which))
				.g(R.string.s1connector_update_failed_msg);

		return builder.a();
    }
}
