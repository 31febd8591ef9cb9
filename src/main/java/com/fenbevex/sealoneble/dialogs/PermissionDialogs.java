/*
 * Builds and immediately shows the location-permission dialogs, returning a Dialog that is already
 * visible. Callers react through the listeners they pass in. Both public factories go through
 * createDialog, which turns off cancelling by the back key and by outside touches, so the user
 * closes the dialog through its buttons. The first factory offers only Continue, and the
 * final-denial factory adds an Abort button.
 */
package com.fenbevex.sealoneble.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenbevex.sealoneble.R;

public final class PermissionDialogs {

    public static final PermissionDialogs INSTANCE = new PermissionDialogs();

    private PermissionDialogs() {
    }

    private static final Dialog createDialog(Context activity, int title, int message,
            int buttonText, DialogInterface.OnClickListener onPositiveButtonClickListener, DialogInterface.OnClickListener onAbortButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setPositiveButton(buttonText, onPositiveButtonClickListener)
                .setMessage(message)
                .setCancelable(false);

        // The abort button is added only when a listener is supplied. A null listener here means
        // no negative button at all, not a button that only dismisses.
        if (onAbortButtonClickListener != null) {
            builder.setNegativeButton(R.string.s1connector_abort, onAbortButtonClickListener);
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // Shown here, so the Context must be able to host a window, such as an Activity. Callers
        // keep the returned dialog only in order to dismiss it later.
        dialog.show();

        return dialog;
    }

    public static final Dialog createLocationPermissionDialog(Context activity, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        return createDialog(activity,
                R.string.s1connector_permission_location_title,
                R.string.s1connector_permission_location_msg,
                R.string.s1connector_continue,
                onPositiveButtonClickListener,
                null);
    }

    public static final Dialog createLocationDeniedDialog(Context activity, DialogInterface.OnClickListener onPositiveButtonClickListener, DialogInterface.OnClickListener onAbortButtonClickListener) {
        return createDialog(activity,
                R.string.s1connector_permission_location_final_denial_title,
                R.string.s1connector_permission_location_final_denial_msg,
                R.string.s1connector_permission_location_final_denial_button,
                onPositiveButtonClickListener,
                onAbortButtonClickListener);
    }
}
