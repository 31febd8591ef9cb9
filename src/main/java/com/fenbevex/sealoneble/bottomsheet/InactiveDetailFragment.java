/*
 * Bottom-sheet content for an inactive device that shows either a hint text or a delete button
 * with a zoom switch, depending on the host's power report. onCreateView inflates everything
 * hidden and picks the switch thumb from the DEVICE_COLOR argument. onActivityCreated wires the
 * delete button to the host's reset and keeps the host as its Connectable, and each onResume
 * re-reads isConnectable to choose the layout. The host must implement Resettable and Connectable,
 * otherwise onActivityCreated throws IllegalStateException.
 */
package com.fenbevex.sealoneble.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.callbacks.Connectable;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Fragment that is shown in the bottom sheet when the currently connected device is inactive
 */
public class InactiveDetailFragment extends Fragment implements PowerListener {

    private TextView inactiveText;
    private Button deleteButton;
    private View zoomContainer;
    /**
     * Assigned in onActivityCreated and read in onResume, so onActivityCreated must run before onResume or this is null.
     */
    private Connectable settingsModeReporter;

    /**
     * Only stores the choice in SobsaPreferences; nothing else is notified here.
     */
    private void onZoomSwitchChanged(CompoundButton buttonView, boolean enabled) {
        SobsaPreferences.setZoomEnabled(requireActivity().getApplicationContext(), enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-queried on every resume, so a power change made while paused is shown when the
        // fragment returns.
        setPowerEnabled(settingsModeReporter.isConnectable());
    }

    @Override
    public void setPowerEnabled(boolean enabled) {
        // Enabled shows the delete button and zoom switch and hides the hint; disabled does the
        // reverse.
        if (enabled) {
            ViewFadeHelper.setVisibilityWithFade(inactiveText, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(deleteButton, true, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(zoomContainer, true, View.INVISIBLE);
        } else {
            ViewFadeHelper.setVisibilityWithFade(inactiveText, true, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(deleteButton, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(zoomContainer, false, View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!(getActivity() instanceof Resettable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements DeviceDeleterI");
        }

        final Resettable deviceDeleter = (Resettable) getActivity();
        // deleteButton is assigned in onCreateView, so onCreateView must have run before onActivityCreated. The host is captured once
        // here.
        deleteButton.setOnClickListener(view -> deviceDeleter.reset());

        // The delete listener is already set when this check runs, so a host lacking Connectable
        // fails after the button is wired.
        if (!(getActivity() instanceof Connectable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements SettingsModeReporterI");
        }

        settingsModeReporter = (Connectable) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_detail_inactive, container, false);
        deleteButton = root.findViewById(R.id.sohw_delete_device);
        inactiveText = root.findViewById(R.id.sohw_bottom_inactive_text);
        inactiveText.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        zoomContainer = root.findViewById(R.id.zoom_container);
        zoomContainer.setVisibility(View.INVISIBLE);

        SwitchCompat zoomSwitch = root.findViewById(R.id.zoom_switch);
        // requireArguments throws when no arguments were set; a missing DEVICE_COLOR entry gives
        // null, and switching on a null enum throws NullPointerException.
        BleDeviceType deviceColor = (BleDeviceType) requireArguments().getSerializable("DEVICE_COLOR");
        int thumb;
        // BLE_8300_GOLD gives the gold thumb, BLE_8300_RED the red one, and every other type falls
        // to blue.
        switch (deviceColor) {
            case BLE_8300_GOLD:
                thumb = R.drawable.switch_thumb_gold;
                break;
            case BLE_8300_RED:
                thumb = R.drawable.switch_thumb_red;
                break;
            default:
                thumb = R.drawable.switch_thumb_blue;
        }

        zoomSwitch.setThumbResource(thumb);
        // Set before the listener is attached, so restoring the stored value does not write it
        // back.
        zoomSwitch.setChecked(SobsaPreferences.isZoomEnabled(requireActivity().getApplicationContext()));
        zoomSwitch.setOnCheckedChangeListener(this::onZoomSwitchChanged);

        return root;
    }
}
