/*
 * Shows a transaction notice for the BluetoothDevice passed in the launching intent, with its
 * stored name, its model's indicator image and a zoom switch. It stays bound to the BLE service
 * through BleServiceConnector from onCreate to onDestroy. It closes when a transaction-response,
 * transaction-cancel or cancel-received broadcast arrives, or as soon as it is paused.
 */
package com.fenbevex.sealoneble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.services.BleController;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.BleServiceConnector;
import com.fenbevex.sealoneble.utils.ProductModel;

public class TransactionActivity extends AppCompatActivity {
	/**
	 * Read from the intent in onCreate and then dereferenced without a null check, so the
	 * launching intent must carry this extra.
	 */
	private BluetoothDevice device;
	/**
	 * Nothing happens when the service binds; the connector is used only to forward zoom changes,
	 * and it is unbound in onDestroy.
	 */
	private final BleServiceConnector connectionController = new BleServiceConnector() {
		@Override
		protected void onServiceBound(BleController controller) { }
	};

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * The value is stored in preferences without a device address and also sent to the service for
	 * this device's address.
	 */
	private void onZoomSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		SobsaPreferences.setZoomEnabled(getApplicationContext(), isChecked);
		connectionController.setZoomEnabled(device.getAddress(), isChecked);
	}

	private void updateCenterImage(ImageView centerImage) {
		BleDeviceType bleDeviceType = SobsaPreferences.getDeviceType(getApplicationContext(), device.getAddress());
		ProductModel model = bleDeviceType.getModel();
		centerImage.setImageResource(model.getTransactionIndicatorRes());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction);

		boolean isTablet = this.getResources().getBoolean(R.bool.is_tablet);
		if (!isTablet) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		connectionController.startAndBind(getApplicationContext());

		device = getIntent().getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");

		updateCenterImage(findViewById(R.id.so_transaction_center_image));

		TextView title = findViewById(R.id.transaction_notification_text);
		String deviceName = SobsaPreferences.getName(getApplicationContext(), device.getAddress());
		title.setText(getResources().getString(R.string.s1connector_transaction_main_text, deviceName));

		SwitchCompat zoomSwitch = findViewById(R.id.s1connector_zoom_switch);
		// The checked state is set before the listener is attached, so the initial value is
		// neither written back nor sent to the device.
		zoomSwitch.setChecked(SobsaPreferences.isZoomEnabled(getApplicationContext()));
		zoomSwitch.setOnCheckedChangeListener(this::onZoomSwitchChanged);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connectionController != null) {
			connectionController.unbind(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		// Finishing on every pause means this screen never comes back from the background.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_RESPONSE_SENT");
		filter.addAction("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_CANCEL_SENT");
		filter.addAction("com.fenbevex.sealoneble.services.ACTION_BLE_CANCEL_RECEIVED");
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
	}
}
