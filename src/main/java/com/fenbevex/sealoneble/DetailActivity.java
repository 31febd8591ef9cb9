package com.fenbevex.sealoneble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.bottomsheet.InactiveDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.NoNetworkDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.ReadyDetailFragment;
import com.fenbevex.sealoneble.bottomsheet.UpdateDetailFragment;
import com.fenbevex.sealoneble.callbacks.Connectable;
import com.fenbevex.sealoneble.callbacks.ConnectionLostListener;
import com.fenbevex.sealoneble.callbacks.PowerListener;
import com.fenbevex.sealoneble.callbacks.Resettable;
import com.fenbevex.sealoneble.callbacks.ScanListener;
import com.fenbevex.sealoneble.dialogs.DeleteDeviceDialog;
import com.fenbevex.sealoneble.dialogs.OptionalUpdateDialog;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;

import timber.log.Timber;

/**
 * Details of one stored key: its animation and name at the top, and at the bottom a panel chosen
 * by the key's state. Settings mode lets the user rename the key and shows the delete and zoom
 * controls. While this screen is in front the service works on this key.
 */
public class DetailActivity extends BleActivity implements Resettable, Connectable, ConnectionLostListener, ScanListener {
	/**
	 * Picks the bottom panel for this key's state. A DISCONNECTED key whose stored key is gone was
	 * deleted, and the screen closes.
	 */
	private final BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
			DeviceState state = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");
			if (device != null && device.getAddress().equals(deviceAddress)) {
				if (state == DeviceState.DISCONNECTED && SobsaPreferences.getKey(getApplicationContext(), deviceAddress) == null) {
					finish();
				} else {
					showDetailFragment(state);
				}
			}
		}
	};
	private final BroadcastReceiver leaveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * An update accepted in one of the update dialogs shown here is started at once.
	 */
	private final BroadcastReceiver updateAcceptedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
			if (device != null) {
				startFirmwareUpdate(device.getAddress());
			}
		}
	};

	private String deviceAddress;
	private BleDeviceType deviceType;
	private boolean settingsMode;
	/**
	 * Set when started with START_UPDATE_MANDATORY or START_UPDATE_OPTIONAL, consumed once the
	 * service is bound.
	 */
	private boolean updatePending;

	@Override
	protected boolean isUpdateDialogNeeded() {
		return true;
	}

	/**
	 * Offers an optional update unless the user already refused this version for this key.
	 */
	@Override
	protected void onFirmwareUpdateRequired(BluetoothDevice device, String firmwareVersion) {
		if (!SobsaPreferences.isUpdateDenied(getApplicationContext(), device.getAddress(), firmwareVersion)) {
			Bundle args = new Bundle();
			args.putParcelable("com.fenbevex.sealoneble.dialogs.EXTRA_DEVICE_KEY", device);
			args.putString("com.fenbevex.sealoneble.service.UPDATE_VERSION", firmwareVersion);
			OptionalUpdateDialog dialog = new OptionalUpdateDialog();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * Asks for confirmation; DeleteDeviceDialog then has the service remove the key, name and usage
	 * time, and the DISCONNECTED broadcast that follows closes this screen.
	 */
	@Override
	public void reset() {
		DeleteDeviceDialog.newInstance(deviceAddress).show(getSupportFragmentManager(), null);
	}

	@Override
	public boolean isConnectable() {
		return settingsMode;
	}

	@Override
	public void onConnectionLost() {
		Intent intent = new Intent(this, RegisterTourActivity.class);
		intent.putExtra("com.fenbevex.sealoneble.EXTRA_DEVICE_ADDRESS", deviceAddress);
		startActivity(intent);
	}

	@Override
	public void setScanning(boolean enabled) {
		setZoomEnabled(deviceAddress, enabled);
	}

	private void showDetailFragment(DeviceState state) {
		Fragment fragment;
		switch (state) {
			case GATEWAYS_CONNECTED:
				fragment = new ReadyDetailFragment();
				break;
			case BLE_LINKS_STABLE:
				fragment = new NoNetworkDetailFragment();
				break;
			case FIRMWARE_UPDATE:
				fragment = new UpdateDetailFragment();
				break;
			default:
				fragment = new InactiveDetailFragment();
				break;
		}
		Bundle args = new Bundle();
		args.putSerializable("DEVICE_COLOR", deviceType);
		fragment.setArguments(args);
		showBottomFragment(fragment, false);
	}

	/**
	 * Settings mode turns back and settings into cancel and check, makes the name editable and
	 * shows the panel's delete and zoom controls. Leaving it shows the stored name again.
	 */
	private void setSettingsMode(boolean enabled) {
		settingsMode = enabled;
		getToolbar().setCancelMode(enabled);
		if (enabled) {
			getToolbar().setCancelButtonAction(this::onCancelClicked);
			getToolbar().setCheckButtonAction(this::onCheckClicked);
		} else {
			getToolbar().setBackButtonAction(this::onBackClicked);
			getToolbar().setSettingsButtonAction(this::onSettingsClicked);
			setDeviceNameText(SobsaPreferences.getName(getApplicationContext(), deviceAddress));
		}
		setDeviceNameEnabled(enabled);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
		if (fragment instanceof PowerListener) {
			((PowerListener) fragment).setPowerEnabled(enabled);
		}
	}

	private void onBackClicked(View view) {
		onBackPressed();
	}

	private void onSettingsClicked(View view) {
		setSettingsMode(true);
	}

	private void onCancelClicked(View view) {
		setSettingsMode(false);
	}

	private void onCheckClicked(View view) {
		// An empty name is not stored; the old one is shown again.
		String name = getDeviceNameEdit().getText().toString().trim();
		if (!name.isEmpty()) {
			SobsaPreferences.saveName(getApplicationContext(), name, deviceAddress);
		}
		setSettingsMode(false);
	}

	@Override
	void onStateRefreshed() {
		// Without Bluetooth or network BleActivity keeps its hint at the top.
		if (BluetoothAdapter.getDefaultAdapter() != null &&
				BluetoothAdapter.getDefaultAdapter().isEnabled() &&
				networkConnected) {
			showTopFragment(obtainBleFragment(deviceType), false, TopStickFragment.TAG);
		}
		showDetailFragment(getDeviceState(deviceAddress));
	}

	/**
	 * Runs once the service is bound, before BleActivity prompts for pending updates, so an update
	 * that was already accepted is not offered again.
	 */
	@Override
	void onBleServiceBound() {
		if (updatePending) {
			updatePending = false;
			Timber.d("start update of %s to %s", deviceAddress,
					getIntent().getStringExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION"));
			startFirmwareUpdate(deviceAddress);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key says name, but MainActivity stores the device address under it.
		deviceAddress = getIntent().getStringExtra("EXTRA_DEVICE_NAME");
		deviceType = SobsaPreferences.getDeviceType(getApplicationContext(), deviceAddress);
		applyThemeForDevice(deviceAddress);
		updatePending = getIntent().getBooleanExtra("START_UPDATE_MANDATORY", false)
				|| getIntent().getBooleanExtra("START_UPDATE_OPTIONAL", false);

		getToolbar().setStartAnimationEnabled(false);
		getToolbar().setBackButtonVisible(true);
		getToolbar().setAddButtonVisible(false);
		getToolbar().setSettingsButtonVisible(true);
		setSettingsMode(false);
		setDeviceNameVisible(true);

		if (savedInstanceState == null && getIntent().getBooleanExtra("EXTRA_PERFORM_REGISTER_AUTOMATICALLY", false)) {
			onConnectionLost();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateAcceptedReceiver);
		// The service goes back to cycling through all stored keys.
		clearTargetDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(leaveReceiver, new IntentFilter("com.fenbevex.sealoneble.services.EVENT_LEAVE_DETAIL_SCREEN"));
		LocalBroadcastManager.getInstance(this).registerReceiver(updateAcceptedReceiver, new IntentFilter(AppConstants.ACTION_USER_ACCEPTED_UPDATE));
		connectToDevice(deviceAddress);
	}
}
