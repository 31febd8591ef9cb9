/*
 * Bottom-sheet panel for the Bluetooth-off state whose single button changes role with the power
 * state. setPowerEnabled(true) turns it into a device-removal button that calls the host's
 * Resettable.reset and fades the hint out. setPowerEnabled(false) turns it into a button that
 * fires the system request to enable Bluetooth and fades the hint in. onCreateView inflates the
 * views, onActivityCreated sets the first state from the host's Connectable report, and onResume
 * and onPause bind and unbind the BLE service through serviceObserver. Neither host interface is
 * required: without them the button stays in activation mode and the removal click has no effect.
 */
package com.fenbevex.sealoneble.bottomsheet;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.BleController;
import com.fenbevex.sealoneble.callbacks.Connectable;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.utils.BleServiceConnector;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Simple bottom information field shown when Bluetooth is disabled.
 */
public class BluetoothBottomFragment extends Fragment implements PowerListener {

    public static final String CLASS_NAME = BluetoothBottomFragment.class.getCanonicalName();
    private Button activateButton;
    private TextView noBluetoothText;
    /**
     * Null when the host is not Resettable; onRemoveClicked then does nothing.
     */
    private Resettable deviceDeleter;

    /**
     * Keeps the service bound while the fragment is resumed.
     */
    private final BleServiceConnector serviceObserver = new BleServiceConnector() {
        // The controller handed over is not kept; only the binding held between onResume and
        // onPause matters here.
        @Override
        protected void onServiceBound(BleController bleController) {
            //empty
        }
    };

    private void onRemoveClicked(View v) {
        if (deviceDeleter != null) {
            deviceDeleter.reset();
        }
    }

    private void onActivateBluetoothClicked(View v) {
        // Starts the system dialog asking to turn Bluetooth on; startActivity is used, so the
        // user's answer is not read here.
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds with the application context, the same context startAndBind receives in onResume.
        serviceObserver.unbind(requireActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceObserver.startAndBind(requireActivity().getApplicationContext());
    }

    @Override
    public void setPowerEnabled(boolean enabled) {
        // Each call replaces the click listener, so the button runs only the action that matches
        // its current label.
        if (enabled) {
            activateButton.setBackgroundResource(R.color.s1connector_delete_background);
            activateButton.setText(R.string.s1connector_remove_device);
            activateButton.setOnClickListener(this::onRemoveClicked);
            ViewFadeHelper.setVisibilityWithFade(noBluetoothText, false, View.INVISIBLE);
        } else {
            activateButton.setBackgroundResource(R.color.s1connector_white_transparent_background);
            activateButton.setText(R.string.s1connector_activate_bluetooth);
            activateButton.setOnClickListener(this::onActivateBluetoothClicked);
            ViewFadeHelper.setVisibilityWithFade(noBluetoothText, true, View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // False when the host is not Connectable, so such a host gets the activation layout.
        boolean deviceActive = getActivity() instanceof Connectable && ((Connectable)getActivity()).isConnectable();
        // This touches activateButton, so onCreateView must already have run.
        setPowerEnabled(deviceActive);
        if (getActivity() instanceof Resettable) {
            deviceDeleter = (Resettable) getActivity();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_nobl, container, false);
        activateButton = root.findViewById(R.id.sohw_activate_bluetooth);
        noBluetoothText = root.findViewById(R.id.sohw_no_bluetooth_text);
        // Starts hidden so the first setPowerEnabled(false) fades the hint in from nothing.
        noBluetoothText.setVisibility(View.INVISIBLE);
        return root;
    }
}
