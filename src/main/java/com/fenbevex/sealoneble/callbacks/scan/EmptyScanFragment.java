package com.fenbevex.sealoneble.callbacks.scan;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.BleDeviceCallbacks;
import com.fenbevex.sealoneble.BleUiCallbacks;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.ScanUiCallbacks;
import com.fenbevex.sealoneble.dialogs.TimeoutDialog;
import com.fenbevex.sealoneble.services.DeviceState;

import timber.log.Timber;

/**
 * Moves the hint text through HintState while a first device is found, connected and enrolled. The
 * host activity must implement all three callback interfaces that onActivityCreated checks.
 */
public class EmptyScanFragment extends Fragment implements ConnectionUnstableListener {

    public static final String TAG = EmptyScanFragment.class.getCanonicalName();

    // references to other components
    private ScanUiCallbacks mainActivity;
    private BleDeviceCallbacks connectionCallbacks;
    private BleUiCallbacks mainUiHandler;

    @Override
    public void onPause() {
        // Undoes what onResume set up: both receivers are unregistered and the pending runnables are
        // cancelled, so none of them runs once the fragment has left the screen.
        super.onPause();
        mainUiHandler.setPowerHint(false);
        mainUiHandler.setPaused(false);
        mainUiHandler.setMainHint(false);
        mainUiHandler.setPowerHint(false);
        mainUiHandler.setAchievement(false);
        mainActivity.setScanVisible(false);
        handler.removeCallbacks(powerHintRunnable);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mScanResultReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mConnectedReceiver);
        mainUiHandler.setEnrollmentMode(false);
        handler.removeCallbacks(busyTimeoutRunnable);
        handler.removeCallbacks(enrollRunnable);
        handler.removeCallbacks(completeRunnable);
    }

    // common UI elements
    private TextView hintView;

    // variables concerning the current selected device state
    private enum HintState {
        /**
         * Progression: an id-less scan result moves POWER_HINT to ENROLL_HINT, a result with an id
         * moves to BUSY, and a stable link moves to READY. enrollRunnable falls back to
         * POWER_HINT.
         */
        POWER_HINT,
        ENROLL_HINT,
        BUSY,
        READY
    }

    private final android.os.Handler handler = new android.os.Handler();
    private BluetoothDevice selectedDevice;
    /**
     * This field is kept across onResume calls, so resuming shows the hint for the state already
     * reached.
     */
    private HintState state = HintState.POWER_HINT;
    private boolean unstable;
    private boolean enrollStarted;

    private String formatDeviceName(String name) {
        // A null name becomes an empty base name instead of throwing.
        if (name == null)
            return "";
        return name.replace("AcmeKey", "Acme Key");
    }

    // thread for showing the hint to enable bluetooth
    private final Runnable powerHintRunnable = this::showPowerHint;

    /**
     * Runs 2 s after POWER_HINT is shown. updateHintState removes it first, so any state change
     * before then cancels it.
     */
    private void showPowerHint() {
        // show the power hint
        mainUiHandler.setPowerHint(true);
    }

    // thread that runs when the selected device stays busy for too long
    private final Runnable busyTimeoutRunnable = this::abortDeviceSetup;

    private void abortDeviceSetup() {
        // Acts only if a device was selected. The key check skips removing a device whose stored
        // entry is already gone.
        if (selectedDevice != null) {
            // device was not successfully added --> remove it (if its key is still there)
            if (com.fenbevex.sealoneble.services.internal.SobsaPreferences.getKey(requireActivity().getApplicationContext(), selectedDevice.getAddress()) != null) {
                connectionCallbacks.removeDevice(selectedDevice);
            }

            // display timeout dialog and leave this screen
            TimeoutDialog dialog = new TimeoutDialog();
            dialog.show(getParentFragmentManager(), null);
            requireActivity().onBackPressed();
        }
    }

    /**
     * Runs through enrollRunnable after 10 s without any further scan result.
     */
    private void resetToPowerHint() {
        state = HintState.POWER_HINT;
        updateHintState();
    }

    // thread to fall back to the power hint after a while
    private final Runnable enrollRunnable = this::resetToPowerHint;

    // handles updates concerning the enroll process of the current selected device
    private void updateHintState() {
        // Clearing these first stops a pending power hint from being shown after the state has
        // left POWER_HINT, and a pending busy timeout from firing after BUSY was left or shown again.
        handler.removeCallbacks(powerHintRunnable);
        handler.removeCallbacks(busyTimeoutRunnable);

        switch (state) {
            case POWER_HINT:
                // set the text appropriately
                com.fenbevex.sealoneble.utils.ViewFadeHelper.setTextWithFade(hintView, R.string.s1connector_empty_scan_first_hint);

                // hide the main hint and suspend
                mainUiHandler.setMainHint(false);
                mainUiHandler.setSuspended(true);

                // the power hint will be shown after some time
                handler.postDelayed(powerHintRunnable, 2000);

                break;

            case ENROLL_HINT:
                com.fenbevex.sealoneble.utils.ViewFadeHelper.setTextWithFade(hintView, R.string.s1connector_empty_scan_second_hint);

                // show the main hint
                mainUiHandler.setMainHint(true);
                break;

            case BUSY:
                mainUiHandler.setPaused(true);

                // switch text according to the state of the connection
                if (unstable) {
                    // unstable is only ever set to true, so every later BUSY display keeps the
                    // unstable text.
                    com.fenbevex.sealoneble.utils.ViewFadeHelper.setTextWithFade(hintView, R.string.s1connector_empty_scan_bluetooth_unstable);
                } else {
                    com.fenbevex.sealoneble.utils.ViewFadeHelper.setTextWithFade(hintView, R.string.s1connector_empty_scan_busy);
                }

                // this will take some time --> hide the main hint
                mainUiHandler.setMainHint(false);

                // hide the power hint until state changes
                mainUiHandler.setPowerHint(false);

                // timeout after 20 seconds
                handler.postDelayed(busyTimeoutRunnable, 20000);

                break;

            case READY:
                // no longer paused
                mainUiHandler.setPaused(false);

                com.fenbevex.sealoneble.utils.ViewFadeHelper.setTextWithFade(hintView, R.string.s1connector_empty_scan_ready_text);

                // finished connecting --> hide both hints
                mainUiHandler.setMainHint(false);
                mainUiHandler.setPowerHint(false);

                // don't wait for the update if the enroll was alrady started but not finished.
                if (!enrollStarted) {
                    // show the achievement
                    mainUiHandler.setAchievement(true);

                    // after a while the selected device is clear to have passed the update process --> display that we're done
                    handler.postDelayed(completeRunnable, 4000);
                }
                break;
        }
    }

    // thread that finishes the enrollment once the selected device is ready
    private final Runnable completeRunnable = this::completeEnrollment;

    /**
     * Runs 4 s after the first READY and opens the selected device's details.
     */
    private void completeEnrollment() {
        mainActivity.openDetails(selectedDevice.getAddress());
        mainUiHandler.setAchievement(false);
        enrollStarted = true;
    }

    // handles the broadcast that the current selected device is connected
    private final BroadcastReceiver mConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice curDev = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            DeviceState curState = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");

            // Only a stable-link broadcast for the selected device's address advances to READY.
            // Broadcasts for other devices are ignored.
            if (selectedDevice != null && curDev != null && curDev.getAddress().equals(selectedDevice.getAddress())
                    && curState == DeviceState.BLE_LINKS_STABLE) {
                state = HintState.READY;
                updateHintState();
            }
        }
    };

    @Override
    public void onConnectionUnstable() {
        // Re-renders at once so that BUSY switches to the unstable text. Other states only record
        // the flag.
        unstable = true;
        if (state == HintState.BUSY) {
            updateHintState();
        }
    }

    public void disconnectSelectedDevice() {
        if (selectedDevice != null && connectionCallbacks != null) {
            connectionCallbacks.disconnectDevice(selectedDevice);
        }
    }

    private final BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("BottomEmptyScanFragment, mScanResultReceiver... found new device");

            // clear existing power hint runnable
            handler.removeCallbacks(enrollRunnable);

            BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM_DEVICE");
            String deviceId = intent.getStringExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_SEALONEID");
            String deviceName = intent.getStringExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_DEVICE_NAME");

            // device without an id
            if (deviceId == null) {
                // Results without an id only move POWER_HINT to ENROLL_HINT and leave later states
                // unchanged.
                if (state == HintState.POWER_HINT) {
                    state = HintState.ENROLL_HINT;
                    updateHintState();
                }

                // fall back to the power hint if nothing else is found
                if (state == HintState.ENROLL_HINT) {
                    handler.postDelayed(enrollRunnable, 10000);
                }
                return;
            }

            // ignore the broadcast already handled
            if (state == HintState.BUSY) {
                return;
            }

            // a device with an id was found --> hide the scan
            mainActivity.setScanVisible(false);

            // change state
            state = HintState.BUSY;
            updateHintState();

            // remember the selected device
            selectedDevice = device;

            // assign new name to be displayed in configuration
            String newName = formatDeviceName(deviceName);

            // append a number to be sure to have unique names
            int i = 1;
            // Example: if "Lock" is taken, this tries "Lock #1", then "Lock #2". The suffix always
            // goes onto the formatted base name and never builds up.
            while (com.fenbevex.sealoneble.services.internal.SobsaPreferences.hasName(requireActivity().getApplicationContext(), newName)) {
                newName = formatDeviceName(deviceName) + " #" + i;
                i++;
            }
            // The name is stored before connectDevice is called, so it is kept even if the
            // connection never succeeds.
            com.fenbevex.sealoneble.services.internal.SobsaPreferences.saveName(requireActivity().getApplicationContext(), newName, device.getAddress());

            connectionCallbacks.connectDevice(device);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bot_empty_scan, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // assign the main elements
        hintView = requireActivity().findViewById(R.id.sobsa_emptyscan_text);

        // Each interface is required. A missing one throws here, at onActivityCreated, instead of failing on
        // first use.
        if (getActivity() instanceof ScanUiCallbacks) {
            mainActivity = (ScanUiCallbacks) getActivity();
        } else {
            throw new IllegalStateException("this fragment needs to be embedded inside a MainActivityI Activity");
        }

        if (getActivity() instanceof BleDeviceCallbacks) {
            connectionCallbacks = (BleDeviceCallbacks) getActivity();
        } else {
            throw new IllegalStateException("this fragment needs to be embedded inside a ConnectionI Activity");
        }

        if (getActivity() instanceof BleUiCallbacks) {
            mainUiHandler = (BleUiCallbacks) getActivity();
        } else {
            throw new IllegalStateException("this fragment needs to be embedded inside a MainUiHandlerI Activity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both registrations are matched by unregisterReceiver calls in onPause and must stay balanced.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mScanResultReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM"));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mConnectedReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));

        // show the hint for the current state
        updateHintState();

        // fragment is attached --> make the scan visible
        mainActivity.setScanVisible(true);

        mainUiHandler.setBackButtonVisible(true);
        mainUiHandler.setAddButtonVisible(false);
        mainUiHandler.setEnrollmentMode(true);
    }
}
