/*
 * Guides the user through enrolling one device in three steps: turning on enrollment mode,
 * entering data in the browser, and a congratulation screen. The device address comes from the
 * launching intent. showStep swaps the top and bottom fragments for each step and, in the first
 * step, starts a 2000 ms status poll and a 2000 ms hint timer on one Handler. Local broadcasts
 * move the tour forward, and a DISCONNECTED state for this address closes it. onPause drops the
 * receivers and pending callbacks, and onResume restores them and shows the current step again,
 * which restarts polling.
 */
package com.fenbevex.sealoneble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.ui.tour.CongratulationsFragment;
import com.fenbevex.sealoneble.ui.tour.EnrollFragment;
import com.fenbevex.sealoneble.ui.tour.RegisterFragment;
import com.fenbevex.sealoneble.ui.tour.TopPartnerRegisterFragment;
import com.fenbevex.sealoneble.ui.tour.TourHost;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import timber.log.Timber;

public class RegisterTourActivity extends BleActivity implements TourHost {
	/**
	 * Created with the no-argument constructor, so its callbacks run on the thread that created
	 * the activity, which is the main thread.
	 */
	private final Handler handler = new Handler();

	private final Runnable stepTimeoutRunnable = this::onStepTimeout;

	private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Timber.d("mBluetoothConnectionStateReceiver");
			BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
			DeviceState state = (DeviceState)intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");
			// Only a DISCONNECTED state for this same address ends the tour; other devices and
			// other states are ignored.
			if (device != null && device.getAddress().equals(deviceAddress) && state == DeviceState.DISCONNECTED) {
				finish();
			}
		}
	};

	private final Runnable checkEnrollmentRunnable = this::checkEnrollment;

	private final BroadcastReceiver enrollmentModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onEnrollmentModePresent();
		}
	};

	private final BroadcastReceiver enrollmentSucceededReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onEnrollmentSucceeded();
		}
	};

	/**
	 * Read from SobsaPreferences for deviceAddress; used by the top fragments and by the help
	 * page.
	 */
	private BleDeviceType device;
	/**
	 * Set to ENABLE_ENROLLMENT_MODE in onCreate and kept across pauses, so onResume shows the step
	 * that was last visible.
	 */
	private EnrollmentStep currentStep;

	private String deviceAddress;

	@Override
	protected boolean isUpdateDialogNeeded() {
		return false;
	}

	@Override
	protected void onFirmwareUpdateRequired(BluetoothDevice device, String firmwareVersion) {

	}

	@Override
	public void onTourFinished() {
		Timber.d("send STOP to device");
		finish();
	}

	/**
	 * Runs 2000 ms after the first step is shown and shows the main hint.
	 */
	private void onStepTimeout() {
		setMainHint(true);
	}

	/**
	 * Requests the device's status, then checks again every 2000 ms while still in the first step.
	 * The loop stops once any later step is shown.
	 */
	private void checkEnrollment() {
		requestStatus(deviceAddress);

		if (currentStep == EnrollmentStep.ENABLE_ENROLLMENT_MODE) {
			scheduleEnrollmentCheck();
		}
	}

	private void onHelpClicked(View view) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra(AppConstants.EXTRA_DEVICE_TYPE, device.getModel());
		startActivity(intent);
	}

	private void scheduleEnrollmentCheck() {
		// Removing the callback first keeps at most one check pending, so calls from both showStep
		// and checkEnrollment never stack polls.
		handler.removeCallbacks(checkEnrollmentRunnable);
		handler.postDelayed(checkEnrollmentRunnable, 2000); // check regularly if enrollment mode is active
	}

	private void showStep(EnrollmentStep step) {
		currentStep = step;
		// Every step change cancels the pending hint timer, so the hint appears only if the first
		// step stays visible for the full 2000 ms.
		handler.removeCallbacks(stepTimeoutRunnable);
		switch (step) {
			case ENABLE_ENROLLMENT_MODE: {
				showTopFragment(TopStickFragment.newInstance(device), false, TopStickFragment.TAG);
				handler.postDelayed(stepTimeoutRunnable, 2000);
				showBottomFragment(new EnrollFragment(), false);
				setBackButtonVisible(true);
				scheduleEnrollmentCheck();
				break;
			}
			case ENTER_DATA_TO_BROWSER:
				showBottomFragment(new RegisterFragment(), false);
				showTopFragment(new TopPartnerRegisterFragment(), false, TopPartnerRegisterFragment.TAG);
				setBackButtonVisible(true);
				break;
			case CONGRATULATION:
				// The stop message is sent only when the congratulation step is reached.
				sendStopMessage(deviceAddress);
				showBottomFragment(new CongratulationsFragment(), false);
				TopStickFragment stickFragment = TopStickFragment.newInstance(device);
				stickFragment.setAchievement(true);
				stickFragment.startAnimation(false);
				showTopFragment(stickFragment, false, TopStickFragment.TAG);
				setBackButtonVisible(false);
				break;
		}
	}

	/**
	 * Called from the receivers. Once a later step is shown, the status poll stops the next time
	 * it runs, because currentStep is no longer the first step.
	 */
	public void onEnrollmentModePresent() {
		showStep(EnrollmentStep.ENTER_DATA_TO_BROWSER);
	}

	public void onEnrollmentSucceeded() {
		showStep(EnrollmentStep.CONGRATULATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		deviceAddress = getIntent().getStringExtra("com.fenbevex.sealoneble.EXTRA_DEVICE_ADDRESS");
		if (deviceAddress == null) {
			Timber.e("no device address transmitted");
			finish();
		}
		applyThemeForDevice(deviceAddress);

		device = SobsaPreferences.getDeviceType(getApplicationContext(), deviceAddress);

		super.setManualButtonListener(this::onHelpClicked);

		getToolbar().setHeaderNeeded(true);
		getToolbar().setStartAnimationEnabled(false);
		getToolbar().setBackButtonVisible(true);
		getToolbar().setAddButtonVisible(false);
		getToolbar().setSettingsButtonVisible(false);

		currentStep = EnrollmentStep.ENABLE_ENROLLMENT_MODE;
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(enrollmentSucceededReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(enrollmentModeReceiver);
		handler.removeCallbacks(stepTimeoutRunnable);
		handler.removeCallbacks(checkEnrollmentRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(enrollmentSucceededReceiver, new IntentFilter("com.fenbevex.sealoneble.services.ACTION_BLE_ENROLLMENT_SUCCEEDED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(enrollmentModeReceiver, new IntentFilter("com.fenbevex.sealoneble.services.STATE_BLE_ENROLLMENT_MODE_PRESENT"));
		// Runs on every resume. Returning to the first step posts both 2000 ms timers again after
		// onPause removed them, and returning to the congratulation step calls sendStopMessage
		// again.
		showStep(currentStep);
		startAnimation(false);
		setSuspended(true);
	}

	private enum EnrollmentStep {
		/**
		 * repeats automatically until enrollment mode was detected
		 */
		ENABLE_ENROLLMENT_MODE,
		/**
		 * enter data to webbrowser in Top
		 */
		ENTER_DATA_TO_BROWSER,
		CONGRATULATION
	}
}
