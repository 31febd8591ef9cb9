/*
 * Home screen that reacts to Bluetooth, network and stored-device state, and sends the user on to
 * details, help or adding a device. Shortcut intents delivered to onNewIntent only set pending
 * fields. onStateRefreshed acts on them once an enabled adapter and a network are present;
 * otherwise it shows a no-network or Bluetooth bottom sheet. Four local broadcast receivers are
 * registered in onResume and removed in onPause, so their dialogs and navigation happen only while
 * the screen is resumed.
 */
package com.fenbevex.sealoneble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.callbacks.scan.ConnectionUnstableListener;
import com.fenbevex.sealoneble.callbacks.scan.EmptyScanFragment;
import com.fenbevex.sealoneble.callbacks.scan.ScanResultFragment;
import com.fenbevex.sealoneble.bottomsheet.BluetoothBottomFragment;
import com.fenbevex.sealoneble.bottomsheet.NoNetworkFragment;
import com.fenbevex.sealoneble.dialogs.BleNotSupportedDialog;
import com.fenbevex.sealoneble.dialogs.LocationServicesDialog;
import com.fenbevex.sealoneble.dialogs.NoAdapterDialog;
import com.fenbevex.sealoneble.dialogs.WrongModeDialog;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.ui.top.NoDevicesFragment;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.BleDeviceType;

public class MainActivity extends BleActivity implements ScanUiCallbacks {
	/**
	 * Shows a new NoAdapterDialog every time the no-Bluetooth broadcast arrives, without checking
	 * for an existing dialog.
	 */
	private final BroadcastReceiver noAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new NoAdapterDialog().show(getSupportFragmentManager(), null);
		}
	};
	/**
	 * Opens DetailActivity for the device whose update was acknowledged or accepted; broadcasts
	 * without a device are ignored. A mandatory update sets START_UPDATE_MANDATORY. Otherwise
	 * START_UPDATE_OPTIONAL is set together with the version string from the broadcast, which is
	 * null if that extra is missing. The selected device is cleared after navigating.
	 */
	private final BroadcastReceiver updateAcceptedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
			if (device != null) {
				boolean isMandatory = intent.getBooleanExtra("com.fenbevex.sealoneble.dialogs.EXTRA_IS_UPDATE_MANDATORY", false);
				Intent detailsIntent = new Intent(MainActivity.this, DetailActivity.class);
				detailsIntent.putExtra("EXTRA_DEVICE_NAME", device.getAddress());
				if (isMandatory) {
					detailsIntent.putExtra("START_UPDATE_MANDATORY", true);
				} else {
					String newVersion = intent.getStringExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION");
					detailsIntent.putExtra("START_UPDATE_OPTIONAL", true);
					detailsIntent.putExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION", newVersion);
				}
				startActivity(detailsIntent);
				clearSelectedDevice();
			}
		}
	};
	private final BroadcastReceiver connectionIssueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new LocationServicesDialog is created only when no dialog is tracked or the
			// tracked one is no longer added, so repeated broadcasts don't stack dialogs. The
			// location-off flag is copied from the broadcast and defaults to false.
			if((activeDialog == null) || (!activeDialog.isAdded())) {
				activeDialog = new LocationServicesDialog();
				Bundle bundle = new Bundle();
				bundle.putBoolean(LocationServicesDialog.LOCATION_OFF_ERROR_KEY,
						intent.getBooleanExtra(LocationServicesDialog.LOCATION_OFF_ERROR_KEY, false));
				activeDialog.setArguments(bundle);
				activeDialog.show(getSupportFragmentManager(), null);
			}
		}
	};
	private final BroadcastReceiver wrongModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			activeDialog = new WrongModeDialog();
			activeDialog.show(getSupportFragmentManager(), null);
		}
	};
	/**
	 * Holds the last dialog created by the connection-issue or wrong-mode receiver.
	 */
	private DialogFragment activeDialog;
	/**
	 * These three are set by onNewIntent and consumed in onStateRefreshed once Bluetooth and
	 * network are available; false or null means nothing is pending.
	 */
	private boolean pendingAddDevice;
	private String pendingDetailsAddress;
	private String pendingRegisterAddress;

	private void onHelpClicked(View view) {
		final Intent intent;
		// With exactly one stored key, help opens directly for the most recently used device's
		// model; with zero or several keys, the user picks a product in HelpSelectionActivity.
		if (SobsaPreferences.getKeyCount(getApplicationContext()) == 1) {
			intent = new Intent(this, HelpActivity.class);

			String deviceAddress = SobsaPreferences.getMostRecentlyUsed(getApplicationContext());
			BleDeviceType device = SobsaPreferences.getDeviceType(getApplicationContext(), deviceAddress);

			intent.putExtra(AppConstants.EXTRA_DEVICE_TYPE, device.getModel());
		} else {
			intent = new Intent(this, HelpSelectionActivity.class);
		}
		startActivity(intent);
	}

	@Override
	public void setScanVisible(boolean enabled) {
		super.setScanVisible(enabled);
	}

	@Override
	void onStateRefreshed() {
		// All three must hold: an adapter exists, it is enabled and networkConnected is set. When
		// the network is down, NoNetworkFragment is chosen even if Bluetooth is also off;
		// otherwise BluetoothBottomFragment is chosen.
		if (BluetoothAdapter.getDefaultAdapter() != null &&
				BluetoothAdapter.getDefaultAdapter().isEnabled() &&
				networkConnected) {
			// The missing-BLE dialog does not stop the remaining steps from running.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Device does not support Bluetooth Low Energy
				new BleNotSupportedDialog().show(getSupportFragmentManager(), null);
			}

			if (pendingAddDevice) {
				pendingAddDevice = false;
				showAddDeviceScreen();
			}

			// Details are handled before register. If both are pending, openDetails sees
			// pendingRegisterAddress, sends the auto-register flag and clears it, so the register
			// branch then does nothing.
			if (pendingDetailsAddress != null) {
				openDetails(pendingDetailsAddress);
				pendingDetailsAddress = null;
			}

			if (pendingRegisterAddress != null) {
				openDetails(pendingRegisterAddress);
			}

			// With stored keys the scan result list fills the bottom slot; with none the slot is
			// emptied.
			if (SobsaPreferences.hasKeys(getApplicationContext())) {
				showBottomFragment(new ScanResultFragment(), false);
			} else {
				removeBottomFragment();
			}
		} else {
			Fragment fragment = !networkConnected ? new NoNetworkFragment() : new BluetoothBottomFragment();
			showBottomFragment(fragment, false);
			setBackButtonVisible(false);
			setAddButtonVisible(false);
		}
	}

	@Override
	protected void onFirmwareUpdateRequired(BluetoothDevice device, String firmwareVersion) {
		// A version the user has denied for this device address is skipped; any other version is
		// queued with the flag set to true.
		boolean updateDenied = SobsaPreferences.isUpdateDenied(getApplicationContext(), device.getAddress(), firmwareVersion);
		if (!updateDenied) {
			queueDeviceUpdate(true, device, firmwareVersion);
		}
	}

	@Override
	protected boolean isUpdateDialogNeeded() {
		return false;
	}

	public void showAddDeviceScreen() {
		showBottomFragment(new EmptyScanFragment(), true);
	}

	@Override
	public void onBleServiceBound() {

	}

	@Override
	public void onBeforeLeave() {
		// The selected device is only disconnected if the add-device fragment currently fills the
		// bottom slot.
		Fragment fg = getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
		if (fg instanceof EmptyScanFragment) {
			((EmptyScanFragment)fg).disconnectSelectedDevice();
		}
	}

	@Override
	public void openDetails(String deviceAddress) {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("EXTRA_DEVICE_NAME", deviceAddress);
		// The flag is true only while a register request is pending. Clearing the field here stops
		// onStateRefreshed from opening details a second time.
		intent.putExtra("EXTRA_PERFORM_REGISTER_AUTOMATICALLY", pendingRegisterAddress != null);
		pendingRegisterAddress = null;
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyTheme(BleDeviceType.UNKNOWN);
		getToolbar().setSettingsButtonVisible(false);
		getToolbar().setAddButtonAction(this::onAddButtonClicked);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Both address actions read the most recently used address when the intent is delivered. A
		// second intent of the same kind overwrites the earlier pending value, and intents without
		// an action or with another action are ignored.
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			switch (action) {
				case "INTENT_ACTION_ADD_DEVICE":
					pendingAddDevice = true;
					break;
				case "INTENT_ACTION_OPEN_DETAILS":
					pendingDetailsAddress = SobsaPreferences.getMostRecentlyUsed(getApplicationContext());
					break;
				case "INTENT_ACTION_OPEN_DETAILS_AND_REGISTER":
					pendingRegisterAddress = SobsaPreferences.getMostRecentlyUsed(getApplicationContext());
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionIssueReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(noAdapterReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wrongModeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateAcceptedReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionIssueReceiver, new IntentFilter(AppConstants.ACTION_CONNECTION_ISSUE));
		LocalBroadcastManager.getInstance(this).registerReceiver(noAdapterReceiver, new IntentFilter(AppConstants.ACTION_NO_BLUETOOTH));
		LocalBroadcastManager.getInstance(this).registerReceiver(wrongModeReceiver, new IntentFilter("com.fenbevex.sealoneble.services.ACTION_BLE_WRONG_MODE"));

		IntentFilter updateAcceptedFilter = new IntentFilter();
		updateAcceptedFilter.addAction("com.fenbevex.sealoneble.views.topview.USER_ACKNOWLEDGED_UPDATE");
		updateAcceptedFilter.addAction(AppConstants.ACTION_USER_ACCEPTED_UPDATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateAcceptedReceiver, updateAcceptedFilter);

		startAnimation(true);
		super.setManualButtonListener(this::onHelpClicked);
	}

	private void onAddButtonClicked(View view) {
		// The add button puts NoDevicesFragment on top, clears the bottom slot and hides itself.
		showTopFragment(new NoDevicesFragment(), true, NoDevicesFragment.TAG);
		removeBottomFragment();
		getToolbar().hideAddButton();
	}

	@Override
	void onBluetoothUnstable() {
		// Only a bottom fragment that implements ConnectionUnstableListener is notified; otherwise
		// the event is dropped.
		Fragment fg = getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
		if (fg instanceof ConnectionUnstableListener) {
			((ConnectionUnstableListener)fg).onConnectionUnstable();
		}
	}
}
