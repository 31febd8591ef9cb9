/*
 * Shows an update hint or a delete button depending on the host's power report; the delete button
 * resets the device through the host's Resettable. onCreateView inflates both views hidden, and
 * onActivityCreated wires the button and applies the first state once. Nothing here re-reads the
 * power state on resume. The host must implement Resettable and Connectable, otherwise
 * onActivityCreated throws IllegalStateException.
 */
package com.fenbevex.sealoneble.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.callbacks.Connectable;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Information for the user during an update
 */
public class UpdateDetailFragment extends Fragment implements PowerListener {

    private Button deleteButton;
    private TextView updateText;

    private void onDeleteDeviceClicked(View v) {
        // The host is cast on each click rather than stored; this relies on the Resettable check
        // in onActivityCreated, and requireActivity throws if the fragment is detached.
        Resettable deviceDeleter = (Resettable) requireActivity();
        deviceDeleter.reset();
    }

    @Override
    public void setPowerEnabled(boolean enabled) {
        // Enabled shows only the delete button, disabled only the update text.
        if (enabled) {
            ViewFadeHelper.setVisibilityWithFade(updateText, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(deleteButton, true, View.INVISIBLE);
        } else {
            ViewFadeHelper.setVisibilityWithFade(updateText, true, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(deleteButton, false, View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!(getActivity() instanceof Resettable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements DeviceDeleterI");
        }

        // deleteButton comes from onCreateView, so onCreateView must have run before onActivityCreated.
        deleteButton.setOnClickListener(this::onDeleteDeviceClicked);

        // requireActivity throws its own IllegalStateException if no activity is attached.
        if (!(requireActivity() instanceof Connectable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements SettingsModeReporterI");
        }
        setPowerEnabled(((Connectable) requireActivity()).isConnectable());

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_detail_update, container, false);
        deleteButton = root.findViewById(R.id.sohw_delete_device);
        updateText = root.findViewById(R.id.sohw_update_text);
        // Both start invisible; setPowerEnabled in onActivityCreated fades one of them in.
        deleteButton.setVisibility(View.INVISIBLE);
        updateText.setVisibility(View.INVISIBLE);
        return root;
    }
}
