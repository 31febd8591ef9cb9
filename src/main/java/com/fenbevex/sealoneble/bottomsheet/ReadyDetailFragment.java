/*
 * Bottom-sheet content for a ready device, built around one button whose role follows the host's
 * power report. When enabled, the button removes the device through Resettable.reset and the zoom
 * switch is shown; when disabled, it calls the host's onConnectionLost and the ready text is shown
 * instead. The zoom switch both stores its state in SobsaPreferences and forwards it to the host's
 * setScanning. onCreateView inflates all views hidden, onActivityCreated checks the host and
 * applies the first state, and onResume fades the button in. The host must implement Resettable,
 * Connectable, ConnectionLostListener and ScanListener, or onActivityCreated throws
 * IllegalStateException.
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
import com.fenbevex.sealoneble.callbacks.ConnectionLostListener;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.callbacks.ScanListener;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Fragment shown in the bottom sheet when the connected device is ready
 */
public class ReadyDetailFragment extends Fragment implements PowerListener {

    private Button activateButton;
    private TextView readyText;
    private Resettable deviceDeleter;
    /**
     * tourStarter and zoomHandler are read only on a click or toggle, so assigning them after
     * setPowerEnabled in onActivityCreated is enough.
     */
    private ConnectionLostListener tourStarter;
    private ScanListener zoomHandler;
    /**
     * Holds the zoom switch row; it is visible only in the enabled layout.
     */
    private View zoomContainer;

    /**
     * Persists the choice and passes it on to the host, so the stored setting and the host's
     * scanning change together on each user toggle.
     */
    private void onZoomSwitchChanged(CompoundButton buttonView, boolean enabled) {
        SobsaPreferences.setZoomEnabled(requireActivity().getApplicationContext(), enabled);
        zoomHandler.setScanning(enabled);
    }

    private void onDeleteDeviceClicked(View view) {
        if (deviceDeleter != null) {
            deviceDeleter.reset();
        }
    }

    /**
     * Reached only from the disabled layout, where the button carries the register label.
     */
    private void onStartTourClicked(View view) {
        tourStarter.onConnectionLost();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setPowerEnabled never changes the button's visibility; the button starts invisible in onCreateView
        // and only becomes visible here.
        ViewFadeHelper.setVisibilityWithFade(activateButton, true, View.INVISIBLE);
    }

    @Override
    public void setPowerEnabled(boolean enabled) {
        // Enabled turns the button into removal, hides the ready text and shows the zoom switch.
        // Disabled switches the label to register, routes clicks to onStartTourClicked, shows the
        // text and hides the zoom switch. The click listener is replaced on every call, so the
        // action matches the label.
        if (enabled) {
            activateButton.setBackgroundResource(R.color.s1connector_delete_background);
            activateButton.setText(R.string.s1connector_remove_device);
            activateButton.setOnClickListener(this::onDeleteDeviceClicked);
            ViewFadeHelper.setVisibilityWithFade(readyText, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(zoomContainer, true, View.INVISIBLE);
        } else {
            activateButton.setBackgroundResource(R.color.s1connector_white_transparent_background);
            activateButton.setText(R.string.s1connector_register_button_text);
            activateButton.setOnClickListener(this::onStartTourClicked);
            ViewFadeHelper.setVisibilityWithFade(readyText, true, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(zoomContainer, false, View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each host interface is checked just before it is cast, so the first missing one decides
        // which IllegalStateException is thrown.
        if (!(getActivity() instanceof Resettable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements DeviceDeleterI");
        }

        deviceDeleter = (Resettable) getActivity();

        if (!(getActivity() instanceof Connectable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements SettingsModeReporterI");
        }

        // This needs activateButton, readyText and zoomContainer from onCreateView, so onCreateView must run before
        // onActivityCreated. It runs before the remaining host checks, so a host missing them fails after the
        // views are already set.
        setPowerEnabled(((Connectable) getActivity()).isConnectable());

        if (!(getActivity() instanceof ConnectionLostListener)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements TourStarterI");
        }

        tourStarter = (ConnectionLostListener) getActivity();

        if (!(getActivity() instanceof ScanListener)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements ZoomHandlerI");
        }

        zoomHandler = (ScanListener) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_detail_ready, container, false);
        activateButton = root.findViewById(R.id.sohw_ready_activate);
        readyText = root.findViewById(R.id.sohw_bottom_ready_text);
        // All three views start invisible so the later fades in setPowerEnabled and onResume begin
        // from hidden.
        activateButton.setVisibility(View.INVISIBLE);
        readyText.setVisibility(View.INVISIBLE);
        zoomContainer = root.findViewById(R.id.zoom_container);
        zoomContainer.setVisibility(View.INVISIBLE);
        // requireArguments throws when there are no arguments, and a null DEVICE_COLOR makes the
        // switch below throw NullPointerException.
        BleDeviceType deviceColor = (BleDeviceType) requireArguments().getSerializable("DEVICE_COLOR");
        SwitchCompat zoomSwitch = root.findViewById(R.id.zoom_switch);
        int thumb;
        // BLE_8300_GOLD maps to the gold thumb, BLE_8300_RED to red, and any other type to blue.
        switch (deviceColor) {
            case BLE_8300_GOLD:
                thumb = R.drawable.switch_thumb_gold;
                break;
            case BLE_8300_RED:
                thumb = R.drawable.switch_thumb_red;
                break;
            default:
                thumb = R.drawable.switch_thumb_blue;
                break;
        }

        zoomSwitch.setThumbResource(thumb);
        zoomSwitch.setChecked(SobsaPreferences.isZoomEnabled(requireActivity().getApplicationContext()));
        // Attached after setChecked so that restoring the stored value neither rewrites the
        // preference nor reaches zoomHandler, which is still unassigned until onActivityCreated.
        zoomSwitch.setOnCheckedChangeListener(this::onZoomSwitchChanged);

        return root;
    }
}
