package com.fenbevex.sealoneble.bottomsheet;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.callbacks.Connectable;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Fragment that is shown in the bottom sheet when no network connection is available. On the
 * first resume a progress animation is shown for a few seconds before the controls appear.
 */
public class NoNetworkDetailFragment extends Fragment implements PowerListener {

    private Button activateNetworkButton;
    private boolean deviceActive;
    private TextView nonetText;
    private Resettable deviceDeleter;
    /**
     * True between onResume and onPause; onScanTimeout only touches the views while this is set.
     */
    private boolean resumed;
    /**
     * Flag which indicates that the scan timeout is passed
     */
    private volatile boolean scanFinished;
    private ProgressBar scanProgress;
    /**
     * Created in onActivityCreated, so onActivityCreated must run before the first onResume that posts the timeout.
     */
    private Handler handler;

    /**
     * Shows either the delete button or the hint text.
     *
     * @param active <code>true</code> if the device is active
     */
    private void updateButtons(boolean active) {
        // Only the active branch rewires the button, as a remove-device action; the inactive
        // branch shows the hint text and keeps the button hidden.
        if (active) {
            activateNetworkButton.setBackgroundResource(R.color.s1connector_delete_background);
            activateNetworkButton.setText(R.string.s1connector_remove_device);
            activateNetworkButton.setOnClickListener(this::onDeleteDeviceClicked);

            ViewFadeHelper.setVisibilityWithFade(activateNetworkButton, true, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(nonetText, false, View.INVISIBLE);
        } else {
            ViewFadeHelper.setVisibilityWithFade(activateNetworkButton, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(nonetText, true, View.INVISIBLE);
        }
    }

    private void onDeleteDeviceClicked(View view) {
        if (deviceDeleter != null) {
            deviceDeleter.reset();
        }
    }

    private void onScanTimeout() {
        // The callback can still arrive after onPause; then only the flag is set, and the next onResume shows
        // the buttons through updateScanAnimation.
        scanFinished = true;
        if (resumed) {
            updateScanAnimation();
        }
    }

    private void updateScanAnimation() {
        if (scanFinished) {
            scanProgress.clearAnimation();
            ViewFadeHelper.setVisibilityWithFade(scanProgress, false, View.INVISIBLE);
            updateButtons(deviceActive);
        } else {
            // hide the current content and show the rotating progress bar
            ViewFadeHelper.setVisibilityWithFade(deviceActive ? activateNetworkButton : nonetText, false, View.INVISIBLE);
            ViewFadeHelper.setVisibilityWithFade(scanProgress, true, View.INVISIBLE);
            Animation rotateEmpty = AnimationUtils.loadAnimation(requireContext(), R.anim.empty_scan_rotation);
            scanProgress.startAnimation(rotateEmpty);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Everything is hidden here so that the next onResume fades in from a blank state.
        scanProgress.clearAnimation();
        ViewFadeHelper.setVisibilityWithFade(activateNetworkButton, false, View.INVISIBLE);
        ViewFadeHelper.setVisibilityWithFade(nonetText, false, View.INVISIBLE);
        ViewFadeHelper.setVisibilityWithFade(scanProgress, false, View.INVISIBLE);
        scanFinished = true; // no scan animation on the next resume
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (!scanFinished) {
            // The timeout is posted only while the scan is pending: after 3000 ms, so the controls
            // appear about three seconds after the first onResume.
            handler.postDelayed(this::onScanTimeout, 3000);
        }
        updateScanAnimation();
    }

    @Override
    public void setPowerEnabled(boolean enabled) {
        // While the scan runs only the state is stored; updateScanAnimation applies it once
        // scanFinished is set.
        deviceActive = enabled;
        if (scanFinished) {
            updateButtons(deviceActive);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!(getActivity() instanceof Resettable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements DeviceDeleterI");
        }

        deviceDeleter = (Resettable) getActivity();

        if (!(getActivity() instanceof Connectable)) {
            throw new IllegalStateException("needs to be hosted inside activity that implements SettingsModeReporterI");
        }
        // On a new instance scanFinished is still false, so this call only records deviceActive
        // and changes no views.
        setPowerEnabled(((Connectable) getActivity()).isConnectable());

        handler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bot_detail_nonet, container, false);
        activateNetworkButton = root.findViewById(R.id.sohw_activate_network);
        nonetText = root.findViewById(R.id.sohw_bottom_nonet_text);
        scanProgress = root.findViewById(R.id.sohw_bot_detail_nonet_progress);
        scanProgress.setVisibility(View.INVISIBLE);
        activateNetworkButton.setVisibility(View.INVISIBLE);
        nonetText.setVisibility(View.INVISIBLE);
        return root;
    }
}
