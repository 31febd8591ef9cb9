/*
 * Base screen that hosts a top panel (R.id.sobsa_top) and a bottom panel (R.id.sobsa_bottom),
 * binds a BLE service connector in onStart and unbinds it in onStop, and registers its broadcast
 * receivers over the same span. showFragmentForState picks the top panel from Bluetooth adapter
 * state, network state and the number of stored keys. That choice is refreshed on service binding,
 * on connectivity or adapter changes and on back presses. Calls meant for the TopStickFragment
 * arrive through the callback interfaces and are queued in pendingActions while no such fragment
 * is installed; showTopFragment or replaceTopAndBottom replays and clears them on install.
 * Firmware update broadcasts drive a progress dialog keyed by updatingAddress, an update prompt,
 * and a result dialog or achievement flash.
 */
package com.fenbevex.sealoneble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.dialogs.BaseUpdateDialog;
import com.fenbevex.sealoneble.dialogs.MandatoryUpdateDialog;
import com.fenbevex.sealoneble.dialogs.PermissionDialogs;
import com.fenbevex.sealoneble.dialogs.PermissionState;
import com.fenbevex.sealoneble.dialogs.UpdateFailedDialog;
import com.fenbevex.sealoneble.services.BleController;
import com.fenbevex.sealoneble.services.BleGattManager;
import com.fenbevex.sealoneble.services.DeviceState;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.callbacks.DeviceListListener;
import com.fenbevex.sealoneble.callbacks.scan.EmptyScanFragment;
import com.fenbevex.sealoneble.callbacks.scan.ScanResultFragment;
import com.fenbevex.sealoneble.ui.top.MultipleDevicesFragment;
import com.fenbevex.sealoneble.ui.top.NoBluetoothFragment;
import com.fenbevex.sealoneble.ui.top.NoDevicesFragment;
import com.fenbevex.sealoneble.ui.top.NoNetworkFragment;
import com.fenbevex.sealoneble.ui.top.TopStickFragment;
import com.fenbevex.sealoneble.utils.BleDeviceType;
import com.fenbevex.sealoneble.utils.BleServiceConnector;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;
import com.fenbevex.sealoneble.views.FenbeVexToolbar;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class BleActivity extends AppCompatActivity implements BleUiCallbacks, BleDeviceCallbacks {

    /**
     * 收到蓝牙交易广播后跳转TransactionActivity
     */
    private final BroadcastReceiver transactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("start transaction activity");
            Intent transactionIntent = new Intent(BleActivity.this, TransactionActivity.class);
            // The device extra is forwarded under the same key; the cast to Parcelable selects the
            // putExtra(String, Parcelable) overload.
            transactionIntent.putExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE",
                    (Parcelable) intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE"));
            startActivity(transactionIntent);
        }
    };

    /**
     * 继承{@link BleActivity}必须实现，以实现自定义的下载新固件prompt
     */
    protected abstract void onFirmwareUpdateRequired(BluetoothDevice device, String version);

    /**
     * Resets the top panel's update state to no prompt, a null device and an empty firmware
     * string; unlike the other top-panel setters, this is dropped rather than queued when no
     * TopStickFragment is installed.
     */
    void clearSelectedDevice() {
        if (bleFragment != null) {
            bleFragment.setUpdateState(false, null, "");
        }
    }

    void applyTheme(BleDeviceType theme) {
        rootView.setBackgroundResource(theme.getBackgroundRes());
    }

    /**
     * Enabling a scan on Android 6+ needs fine location permission first; disabling, or enabling
     * on older versions, goes straight to the controller.
     */
    void setScanVisible(boolean enabled) {
        if (enabled && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            boolean hasPermission = hasLocationPermission();
            if (hasPermission) {
                bleController.setScanEnabled(enabled);
            } else {
                // FINAL_DENIAL is reached after two denials without a rationale, so instead of
                // asking again a dialog is built whose buttons open app settings or leave the
                // screen.
                if (permissionState == PermissionState.FINAL_DENIAL) {
                    permissionDialog = PermissionDialogs.createLocationDeniedDialog(this, this::onOpenSettingsClicked, this::onPermissionDenied);
                } else if (permissionDialog == null) {
                    requestPermission();
                } else {
                    Timber.d("changeScanState requested without proper permission, an explanatory dialog will appear");
                }
            }
        } else {
            bleController.setScanEnabled(enabled);
        }
    }

    void onStateRefreshed() {
        // optional override
    }

    // UI adjust
    void setDeviceNameText(String deviceName) {
        deviceNameEdit.setText(deviceName);
        // Puts the cursor at the end of the new text; deviceName must not be null because its
        // length is read.
        deviceNameEdit.setSelection(deviceName.length());
        deviceNameEdit.clearComposingText();
    }

    /**
     * Applies at once when a TopStickFragment is installed, otherwise queues the call for replay
     * by showTopFragment or replaceTopAndBottom; the other top-panel setters follow the same
     * pattern.
     */
    @Override
    public void setPaused(boolean enabled) {
        if (bleFragment != null) {
            bleFragment.setPaused(enabled);
        } else {
            pendingActions.add(() -> applyPaused(enabled));
        }
    }

    /**
     * 连接设备
     *
     * @param address 设备地址
     */
    void connectToDevice(String address) {
        bleController.setTargetDevice(address);
    }

    void setManualButtonListener(View.OnClickListener listener) {
        manualButton.setOnClickListener(listener);
    }

    void setDeviceNameEnabled(boolean enabled) {
        // Enabled shows the edit-text background with the cursor at the end; disabled drops the
        // background, moves the cursor to 0 and forces white text.
        deviceNameEdit.setEnabled(enabled);
        if (enabled) {
            deviceNameEdit.setBackgroundResource(R.drawable.background_edittext_bg);
            deviceNameEdit.setSelection(deviceNameEdit.getText().toString().length());
        } else {
            deviceNameEdit.setBackgroundResource(0);
            deviceNameEdit.setSelection(0);
            deviceNameEdit.setTextColor(Color.WHITE);
        }
        deviceNameEdit.clearComposingText();
    }

    public void showTheme(BleDeviceType device){
        currentTheme = device;
        // Records the theme and swaps both panels in one transaction that goes on the back stack,
        // so a back press restores the previous pair.
        replaceTopAndBottom(TopStickFragment.newInstance(device), new EmptyScanFragment(),true);
    }

    /**
     * Called from onBackPressed before the back stack is popped.
     */
    void onLeaveScreen() {
        // clean up for time when we leave the screen
        if (!SobsaPreferences.hasKeys(getApplicationContext())) {
            // we do not have keys
            getToolbar().setBackButtonVisible(false);
            getToolbar().setAddButtonVisible(false);
        }
    }

    void setDeviceNameVisible(boolean show) {
        // Fades to INVISIBLE rather than GONE, so the field keeps its layout space while hidden.
        ViewFadeHelper.setVisibilityWithFade(deviceNameEdit, show, View.INVISIBLE);
        deviceNameEdit.clearComposingText();
    }

    protected abstract boolean isUpdateDialogNeeded();

    void requestStatus(String address) {
        bleController.requestStatus(address);
    }

    /**
     * @param showPrompt      是否弹框更新
     * @param bluetoothDevice 蓝牙
     * @param firmware        固件版本
     */
    void queueDeviceUpdate(boolean showPrompt, BluetoothDevice bluetoothDevice, String firmware) {
        // The queued form passes the same three arguments to setUpdateState once a
        // TopStickFragment is installed.
        if (bleFragment != null) {
            bleFragment.setUpdateState(showPrompt, bluetoothDevice, firmware);
        } else {
            pendingActions.add(() -> applyDeviceUpdate(showPrompt, bluetoothDevice, firmware));
        }
    }

    EditText getDeviceNameEdit() {
        return deviceNameEdit;
    }

    FenbeVexToolbar getToolbar() {
        return toolbar;
    }

    void startAnimation(boolean rotate) {
        // This is never reset, so every later TopStickFragment shown ends with startAnimation(false).
        hasPendingUiChange = true;
        if (bleFragment != null) {
            bleFragment.startAnimation(rotate);
        } else {
            pendingActions.add(() -> applyStartAnimation(rotate));
        }
    }

    TopStickFragment obtainBleFragment(BleDeviceType deviceType) {
        // Reuses the fragment already registered under TopStickFragment.TAG so repeated state
        // refreshes keep one instance; the device model is set on it in both cases.
        TopStickFragment fragment = (TopStickFragment) getSupportFragmentManager().findFragmentByTag(TopStickFragment.TAG);
        if (fragment == null) {
            fragment = TopStickFragment.newInstance(deviceType);
        }
        fragment.setDeviceModel(deviceType);
        return fragment;
    }

    boolean isFirmwareUpdateRequired(String address) {
        return bleController.isFirmwareUpdateRequired(address);
    }

    @Override
    public void connectDevice(BluetoothDevice bluetoothDevice) {
        bleController.connectDevice(bluetoothDevice);
    }

    @Override
    public DeviceState getDeviceState(String address) {
        return bleController.getDeviceState(address);
    }

    @Override
    public void disconnectDevice(BluetoothDevice bluetoothDevice) {

        bleController.disconnectDevice(bluetoothDevice);
    }

    void onBeforeLeave() {
        // to be overridden
    }

    void startFirmwareUpdate(String address) {
        bleController.startFirmwareUpdate(address);
        // After the controller starts the update, the top panel's update prompt state is reset.
        clearSelectedDevice();
    }

    @Override
    public void removeDevice(BluetoothDevice bluetoothDevice) {
        // A null device is ignored; removal is keyed by the device address.
        if (bluetoothDevice != null) {
            bleController.removeDevice(bluetoothDevice.getAddress());
        }
    }

    /**
     * Handles USER_ACTION_REQUIRED broadcasts from the service.
     */
    private final BroadcastReceiver userActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            boolean hasUpdate = intent.getBooleanExtra("com.fenbevex.sealoneble.service.UPDATE_AVAILABLE", false);
            String version = intent.getStringExtra("com.fenbevex.sealoneble.service.UPDATE_VERSION");
            // The update prompt and the unstable hook are independent checks, so one intent can
            // trigger both.
            if (hasUpdate) {
                //prompt the user to update
                boolean isMandatory = intent.getBooleanExtra("com.fenbevex.sealoneble.service.UPDATE_MANDATORY", false);
                showFirmwareUpdatePrompt(bluetoothDevice, isMandatory, version);
            }

            boolean unstable = intent.getBooleanExtra("com.fenbevex.sealoneble.service.BLUETOOTH_UNSTABLE", false);
            if (unstable) {
                onBluetoothUnstable();
            }

        }
    };

    void onBluetoothUnstable() {
        // to be overridden to support bluetooth unstable
    }

    /**
     * Read only by showTopFragment and replaceTopAndBottom after the queued actions have run.
     */
    private boolean hasPendingUiChange;

    /**
     * The installed top-panel fragment, or null until showTopFragment or replaceTopAndBottom
     * installs one; while it is null, top-panel calls go to pendingActions.
     */
    private TopStickFragment bleFragment;

    private EditText deviceNameEdit;

    private Button manualButton;

    private View rootView;

    /**
     * Address of the device whose update progress dialog is open, or null when none is; set by
     * showUpdateProgress and cleared only when that device disconnects, and null lets the next
     * FIRMWARE_UPDATE or progress broadcast open the dialog.
     */
    private volatile String updatingAddress;

    /**
     * Created once in onCreate and reused for every update; dismissed on the updating device's
     * disconnect and by updateResultReceiver.
     */
    private ProgressDialog updateProgressDialog;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so the delayed
     * achievement reset runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The last update dialog shown, kept so a newer prompt or promptPendingFirmwareUpdate can
     * dismiss it.
     */
    private BaseUpdateDialog dialogFragment;
    private FenbeVexToolbar toolbar;

    private ConnectivityManager connectivityManager;
    /**
     * Kept current by updateNetworkState in onCreate and on each connectivity broadcast;
     * showFragmentForState reads it.
     */
    boolean networkConnected;

    /**
     * Set by showTheme and by the single-key branch of showFragmentForState.
     */
    private BleDeviceType currentTheme;

    /**
     * get the network state of current device
     */
    private void updateNetworkState() {
        // Picks the connectivity query by API level; both paths overwrite networkConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateModernNetworkState();
        } else {
            updateLegacyNetworkState();
        }
    }

    private void updateLegacyNetworkState() {
        //noinspection deprecation
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //noinspection deprecation
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean wifiConn = wifi != null && wifi.isConnected();
        boolean mobileConn = mobile != null && mobile.isConnected();
        // Only Wi-Fi or mobile links count here, and only when fully connected.
        networkConnected = wifiConn || mobileConn;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateModernNetworkState() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected on this path.
        networkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * The panel is chosen before the subclass hook runs, so overrides of onStateRefreshed see the
     * new top fragment.
     */
    private void refreshConnectionUi() {
        showFragmentForState();
        onStateRefreshed();
    }

    private void showFragmentForState() {
        int keyCount;
        Fragment topFragment;
        String topFragmentTag;
        // Checks run in priority order: missing Bluetooth or network, then exactly one stored key,
        // then no keys, then several keys; the key count is read only once Bluetooth and network
        // are both up.
        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()
                || !networkConnected) {
            // Network wins when both are missing. For example, adapter off with network down gives
            // NoNetworkFragment, while adapter off with network up gives NoBluetoothFragment.
            if (networkConnected) {
                topFragment = new NoBluetoothFragment();
                topFragmentTag = NoBluetoothFragment.TAG;
            } else {
                topFragment = new NoNetworkFragment();
                topFragmentTag = NoNetworkFragment.TAG;
            }
        } else if ((keyCount = SobsaPreferences.getKeyCount(getApplicationContext())) == 1) {
            // EXACTLY one key is stored
            String address = SobsaPreferences.getMostRecentlyUsed(getApplicationContext());
            // The single stored device's type becomes the theme for the top panel.
            currentTheme = SobsaPreferences.getDeviceType(getApplicationContext(), address);
            // check for any fragments in the back stack and remove them
            FragmentManager fm = getSupportFragmentManager();
            // Each call pops everything down to the first entry, so the single-device panel
            // becomes the root screen.
            int backStackCount = fm.getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            topFragment = obtainBleFragment(currentTheme);
            topFragmentTag = TopStickFragment.TAG;
        } else if (keyCount == 0) {
            topFragment = new NoDevicesFragment();
            topFragmentTag = NoDevicesFragment.TAG;
            // With no keys the top panel is shown and the add button hidden, and the method
            // returns before the shared showTopFragment call below.
            showTopFragment(topFragment, false, topFragmentTag);
            getToolbar().setAddButtonVisible(false);
            return;
        } else if (this instanceof DetailActivity || this instanceof RegisterTourActivity) {
            // With several keys these two screens keep whatever top panel they already have.
            return;
        } else {
            topFragment = new MultipleDevicesFragment();
            topFragmentTag = MultipleDevicesFragment.TAG;
        }
        showTopFragment(topFragment, false, topFragmentTag);
    }

    private void stopBleService() {
        bleController.unbind(getApplicationContext());
    }

    private void showUpdateProgress(String address) {
        // The address is recorded before the dialog shows, so later broadcasts see an update in
        // progress; the dialog cannot be cancelled by back or an outside touch.
        updatingAddress = address;
        // update progress
        String message = getResources().getString(R.string.s1connector_update_progress_dialog_message);
        updateProgressDialog.setMessage(message);
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.show();
    }

    private void showFirmwareUpdatePrompt(BluetoothDevice device, boolean isMandatory, String version) {
        // dismiss prior dialog
        if (dialogFragment != null && dialogFragment.isAdded()) {
            // A previous prompt is dismissed only if it is added and still holds a live Dialog.
            if (dialogFragment.getDialog() != null) {
                dialogFragment.dismiss();
            }
        }

        if (isMandatory) {
            Bundle args = new Bundle();
            args.putParcelable("com.fenbevex.sealoneble.dialogs.EXTRA_DEVICE_KEY", device);
            // A mandatory update gets a non-cancelable dialog that carries the device as an
            // argument; the version is not passed to it.
            dialogFragment = new MandatoryUpdateDialog();
            dialogFragment.setCancelable(false);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), null);
        } else {
            // Non-mandatory updates go to the subclass hook with both device and version.
            onFirmwareUpdateRequired(device, version);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // simple methods
    private void setFragmentMainHint(boolean enabled) {
        // Assumes bleFragment is set; every caller checks it first or runs through the pending
        // queue.
        bleFragment.setMainHint(enabled);
    }

    // simple methods
    private void setFragmentPowerHint(boolean enabled) {
        bleFragment.setPowerHint(enabled);
    }

    /**
     * The pending permission dialog, or null; while it is non-null and the state is not
     * FINAL_DENIAL, setScanVisible makes no new system request.
     */
    private Dialog permissionDialog = null;
    /**
     * Moves from NOT_YET_ASKED to FIRST_DENIAL to FINAL_DENIAL through recordPermissionDenial.
     */
    private PermissionState permissionState = PermissionState.NOT_YET_ASKED;

    /**
     * Registered during field initialization, before the activity starts, as the Activity Result
     * API requires; the settings result is ignored.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            });

    private void onPermissionDenied(DialogInterface dialog, int i) {
        // Clearing the field lets a later setScanVisible act again; the user then leaves the
        // screen through onBackPressed.
        permissionDialog = null;
        dialog.dismiss();
        onBackPressed();
    }

    private void onOpenSettingsClicked(DialogInterface dialogInterface, int i) {
        permissionDialog = null;
        dialogInterface.dismiss();
        onBackPressed();
        // Opens this app's details page in system settings, identified by a package URI built from
        // getPackageName.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        permissionLauncher.launch(intent);
    }

    private void onBackButtonClicked(View view) {
        onBackPressed();
    }

    private void onRationaleConfirmed(DialogInterface dialogInterface, int i) {
        // Accepting the rationale re-issues the system request.
        permissionDialog = null;
        requestPermission();
        dialogInterface.dismiss();
    }

    // simple methods
    private void applyBusy(boolean enabled) {
        // The apply methods run only from pendingActions, which is replayed after bleFragment has
        // been set.
        bleFragment.setBusy(enabled);
    }

    private void applySuspended(boolean enabled) {
        bleFragment.setSuspended(enabled);
    }

    private void applyPaused(boolean enabled) {
        bleFragment.setPaused(enabled);
    }

    private void applyAchievement(boolean enabled) {
        bleFragment.setAchievement(enabled);
    }

    private void applyMainHint(boolean enabled) {
        setFragmentMainHint(enabled);
    }

    private void applyPowerHint(boolean enabled) {
        setFragmentPowerHint(enabled);
    }

    /**
     * @param showPrompt      是否弹框更新
     * @param bluetoothDevice 蓝牙
     * @param firmware        固件版本
     */
    private void applyDeviceUpdate(boolean showPrompt, BluetoothDevice bluetoothDevice, String firmware) {
        bleFragment.setUpdateState(showPrompt, bluetoothDevice, firmware);
    }

    private void applyStartAnimation(boolean enabled) {
        bleFragment.startAnimation(enabled);
    }

    private void refreshBottomFragment() {
        // Asks the bottom panel to reload its devices if it implements DeviceListListener; any
        // other fragment, or an empty slot, is left alone.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom);
        if (fragment instanceof DeviceListListener) {
            ((DeviceListListener) fragment).reloadDevices();
        }
    }

    private void recordPermissionDenial() {
        // Only denials with no rationale reach here. For example, the first such denial moves
        // NOT_YET_ASKED to FIRST_DENIAL, the second moves it to FINAL_DENIAL, and later ones leave
        // FINAL_DENIAL unchanged.
        if (permissionState == PermissionState.FIRST_DENIAL) {
            permissionState = PermissionState.FINAL_DENIAL;
        } else if (permissionState == PermissionState.NOT_YET_ASKED) {
            permissionState = PermissionState.FIRST_DENIAL;
        }
    }

    private void promptPendingFirmwareUpdate() {
        // After binding, we check for any pending updates and prompt for them
        for (BleGattManager connection : bleController.getConnections()) {
            // Only the first connection awaiting a user reaction gets a prompt, then the method
            // returns.
            DeviceState state = connection.getState();
            boolean needsPrompt = DeviceState.AWAITING_FIRMWARE_UPDATE_USER_REACTION == state;
            if (needsPrompt) {
                String address = connection.getDevice().getAddress();
                boolean isMandatory = connection.isFirmwareUpdateMandatory();
                String version = connection.getRequiredFirmwareVersion();
                String message = "there is an update for " + address + " which is mandatory " + isMandatory;
                Timber.d(message);
                showFirmwareUpdatePrompt(connection.getDevice(), isMandatory, version);
                return;
            }
        }
        // If no connection awaits a reaction, any update dialog that is still open is dismissed.
        boolean hasPrompter = dialogFragment != null;
        boolean dialogIsActive = hasPrompter && dialogFragment.getDialog() != null;
        if (hasPrompter && dialogIsActive) {
            dialogFragment.dismiss();
        }
    }

    /**
     * 接收蓝牙连接状态变化广播
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            DeviceState state = (DeviceState) intent.getSerializableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_STATE");
            // Only FIRMWARE_UPDATE and DISCONNECTED are acted on; every other state is ignored.
            switch (state) {
                case FIRMWARE_UPDATE:
                    if (!isUpdateDialogNeeded()) {
                        return;
                    }
                    // The progress dialog opens once; later FIRMWARE_UPDATE broadcasts, for any
                    // device, leave it as it is.
                    if (updatingAddress == null) {
                        showUpdateProgress(bluetoothDevice.getAddress());
                    } else {
                        Timber.d("already showing progress dialog for %s", updatingAddress);
                    }
                    break;
                case DISCONNECTED:
                    // Only a disconnect of the device being updated closes the dialog; disconnects
                    // of other devices leave updatingAddress set.
                    if (updatingAddress == null) {
                        break;
                    }
                    if (!bluetoothDevice.getAddress().equals(updatingAddress)) {
                        break;
                    }
                    Timber.d("hide update dialog, because the BLE device disconnected");
                    // When the subclass needs no update dialog, updatingAddress is left as it is
                    // too.
                    if (!isUpdateDialogNeeded()) {
                        break;
                    }
                    // Cleared before the dialog checks, so a later update can open a new dialog
                    // even if this one was already hidden.
                    updatingAddress = null;
                    if (updateProgressDialog == null) {
                        break;
                    }
                    if (!updateProgressDialog.isShowing()) {
                        break;
                    }
                    updateProgressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Keeps the progress dialog in step with firmware transfer progress broadcasts.
     */
    private final BroadcastReceiver firmwareProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the subclass needs no update dialog, progress broadcasts are ignored entirely.
            if (!isUpdateDialogNeeded()) {
                return;
            }
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("com.fenbevex.sealoneble.service.ACTION_BLE_DEVICE");
            // Missing progress or max extras default to 0.
            int progress = intent.getIntExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_STATE", 0);
            int max = intent.getIntExtra("com.fenbevex.sealoneble.services.BLE_FIRMWARE_UPDATE_MAX", 0);

            // Progress that arrives before any FIRMWARE_UPDATE state opens the dialog for the
            // broadcasting device.
            if (!isFinishing() && updateProgressDialog != null
                    && !updateProgressDialog.isShowing() && updatingAddress == null) {
                showUpdateProgress(bluetoothDevice.getAddress());
            }

            if (!isFinishing() && updateProgressDialog != null) {
                // Max is set before progress. For example, progress 30 with max 120 fills a
                // quarter of the bar.
                updateProgressDialog.setMax(max);
                updateProgressDialog.setProgress(progress);
            }
        }
    };


    private void startBleService() {
        bleController.startAndBind(getApplicationContext());
    }

    private boolean isBottomFragmentScanner() {
        return getSupportFragmentManager().findFragmentById(R.id.sobsa_bottom) instanceof ScanResultFragment;
    }


    @Override
    public void setMainHint(boolean enabled) {
        if (bleFragment != null) {
            setFragmentMainHint(enabled);
        } else {
            pendingActions.add(() -> applyMainHint(enabled));
        }
    }

    @Override
    public void setEnrollmentMode(boolean enabled) {
        bleController.setEnrollmentMode(enabled);
    }


    /**
     * Top-panel calls waiting for a TopStickFragment; they run in arrival order and are cleared
     * once it is installed.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();

    /**
     * On binding, the top panel and the bottom list are refreshed first, then the subclass hook
     * runs and any pending update prompt is shown.
     */
    private final BleServiceConnector bleController = new BleServiceConnector() {
        @Override
        protected void onServiceBound(BleController bleService) {
            refreshConnectionUi();
            refreshBottomFragment();
            onBleServiceBound();
            promptPendingFirmwareUpdate();
            cancelUpdateNotification();
            onBleServiceBound();
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Network state is recomputed before the top panel is chosen, because
            // showFragmentForState reads networkConnected.
            updateNetworkState();
            refreshConnectionUi();
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only adapter state changes trigger a refresh of the top panel.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                refreshConnectionUi();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Computed here so the first showFragmentForState sees a real network state.
        updateNetworkState();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setFenbeVexLeApp((FenbeVexLeApp) getApplication());
        toolbar.setStartAnimationEnabled(true);
        toolbar.setBackButtonAction(this::onBackButtonClicked);
        rootView = findViewById(R.id.sobsa_root);
        deviceNameEdit = findViewById(R.id.sohw_device_name_edittext);
        // The name field starts disabled, with no background and white text.
        setDeviceNameEnabled(false);
        manualButton = findViewById(R.id.sohw_manual);
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setTitle(R.string.s1connector_update_progress_dialog_title);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the current/max text beside the bar.
        updateProgressDialog.setProgressNumberFormat(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the busy and suspended states when the screen pauses; with no TopStickFragment
        // installed these go through the queue.
        setShowLoadingOverlay(false);
        setSuspended(false);
    }

    /**
     * 权限申请请求回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 matches the request code used in requestPermission.
        if (requestCode == 1) {
            // An empty result array, as with an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bleController.setScanEnabled(true);
            } else {
                // If the system still allows a rationale, a dialog is built whose confirm
                // re-requests; otherwise the denial counts toward FINAL_DENIAL.
                boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (showDialog) {
                    permissionDialog = PermissionDialogs.createLocationPermissionDialog(this, this::onRationaleConfirmed);
                } else {
                    recordPermissionDenial();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        toolbar.playEntranceAnimation();
        // Binding starts each time the screen becomes visible; onServiceBound then refreshes the
        // UI.
        startBleService();
        // These system receivers are paired with unregisterReceiver calls in onStop.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(userActionReceiver, new IntentFilter("com.fenbevex.sealoneble.service.USER_ACTION_REQUIRED"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(bleStateReceiver, new IntentFilter("com.fenbevex.sealoneble.service.ACTION_BLE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareProgressReceiver
                , new IntentFilter("com.fenbevex.sealoneble.services.ACTION_BLE_FIRMWARE_UPDATE_STATE"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(transactionReceiver,
                        new IntentFilter("com.fenbevex.sealoneble.services.ACTION_BLE_TRANSACTION_RECEIVED"));
        // Success and failure share one receiver, which tells them apart by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenbevex.sealoneble.services.EVENT_UPDATE_SUCCEEDED");
        filter.addAction("com.fenbevex.sealoneble.services.EVENT_UPDATE_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateResultReceiver, new IntentFilter(filter));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each receiver registered in onStart is removed here, so none of them fire while the
        // activity is stopped.
        stopBleService();
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(connectivityReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userActionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareProgressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateResultReceiver);
    }

    @Override
    public void setPowerHint(final boolean enabled) {
        if (bleFragment != null) {
            setFragmentPowerHint(enabled);
        } else {
            pendingActions.add(() -> applyPowerHint(enabled));
        }
    }

    @Override
    public void setAchievement(boolean enabled) {
        if (bleFragment != null) {
            bleFragment.setAchievement(enabled);
        } else {
            pendingActions.add(() -> applyAchievement(enabled));
        }
    }

    @Override
    public void setAddButtonVisible(boolean enabled) {
        toolbar.setAddButtonVisible(enabled);
    }

    @Override
    public void setBackButtonVisible(boolean enabled) {
        toolbar.setBackButtonVisible(enabled);
    }

    @Override
    public void onBackPressed() {
        // With the scanner list in the bottom panel the activity finishes, but the rest of the
        // method still runs.
        if (isBottomFragmentScanner()) {
            finish();
        }
        onLeaveScreen();
        onBeforeLeave();
        // super pops the back stack or finishes; the top panel is then re-chosen from the current
        // state.
        super.onBackPressed();
        showFragmentForState();
        onStateRefreshed();
    }

    void sendStopMessage(final String bluetoothAddress) {
        bleController.sendStopMessage(bluetoothAddress);
    }

    void onBleServiceBound() {

    }

    void replaceTopAndBottom(Fragment topFragment, Fragment bottomFragment, boolean allowBack) {
        Timber.d("replaceTopAndBottomWith");
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction transaction = fragMan.beginTransaction();

        // Both panels change in one transaction, so a back press reverts them together.
        transaction.replace(R.id.sobsa_top, topFragment);
        transaction.replace(R.id.sobsa_bottom, bottomFragment);
        if (allowBack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        // Unlike showTopFragment, pending transactions are not executed first, so queued actions
        // may reach the fragment before this transaction runs.
        if (topFragment instanceof TopStickFragment) {
            bleFragment = (TopStickFragment) topFragment;
            for (Runnable pendingAction : pendingActions) {
                pendingAction.run();
            }
            pendingActions.clear();
            // Runs after the queued actions, so it overrides any queued startAnimation value.
            if (hasPendingUiChange) {
                bleFragment.startAnimation(false);
            }
        }
    }

    void applyThemeForDevice(final String bluetoothAddress) {
        BleDeviceType theme = SobsaPreferences.getDeviceType(getApplicationContext(), bluetoothAddress);
        applyTheme(theme);
    }

    void clearTargetDevice() {
        bleController.clearTargetDevice();
    }

    void showTopFragment(Fragment fragment, boolean allowBack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tagged so obtainBleFragment can find this instance later.
        transaction.replace(R.id.sobsa_top, fragment, tag);
        if (allowBack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets this run after state has been saved, such as from a
        // broadcast; the change can then be lost on restore.
        transaction.commitAllowingStateLoss();
        if (fragment instanceof TopStickFragment) {
            // Runs the transaction now so the fragment is attached before the queued actions call
            // into it.
            getSupportFragmentManager().executePendingTransactions();
            bleFragment = (TopStickFragment) fragment;
            for (Runnable pendingAction : pendingActions) {
                pendingAction.run();
            }
            pendingActions.clear();
            if (hasPendingUiChange) {
                bleFragment.startAnimation(false);
            }
        }
    }

    void showBottomFragment(Fragment fragment, boolean allowBack) {
        FragmentManager fragMgr = getSupportFragmentManager();
        Fragment existing = fragMgr.findFragmentById(R.id.sobsa_bottom);
        boolean replace = true;
        // A fragment of the same class already in the slot is kept and the new one is dropped. For
        // example, showing a ScanResultFragment over a ScanResultFragment does nothing.
        if (existing != null && (fragment.getClass() == existing.getClass())) {
            replace = false;
        }

        if (replace) {
            FragmentTransaction transaction = fragMgr.beginTransaction();
            if (existing != null) {
                transaction.remove(existing);
            }
            transaction.replace(R.id.sobsa_bottom, fragment);

            if (allowBack) {
                transaction.addToBackStack(null);
            }

            // Commit the transaction
            transaction.commit();
        }
    }

    void removeBottomFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment bottomTwo = fm.findFragmentById(R.id.sobsa_bottom);
        // An empty bottom slot is left as it is.
        if (bottomTwo != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(bottomTwo);
            transaction.commit();
        }
    }

    void setZoomEnabled(String address, boolean enabled) {
        bleController.setZoomEnabled(address, enabled);
    }

    public void setShowLoadingOverlay(boolean enabled) {
        if (bleFragment != null) {
            bleFragment.setBusy(enabled);
        } else {
            pendingActions.add(() -> applyBusy(enabled));
        }
    }

    @Override
    public void setSuspended(boolean enabled) {
        if (bleFragment != null) {
            bleFragment.setSuspended(enabled);
        } else {
            pendingActions.add(() -> applySuspended(enabled));
        }
    }


    private final BroadcastReceiver updateResultReceiver = new BroadcastReceiver() {
        private void clearAchievement() {
            setAchievement(false);
        }

        @Override
        public void onReceive(final Context c, final Intent i) {
            // The progress dialog is dismissed for both outcomes.
            updateProgressDialog.dismiss();
            if (i.getAction() != null && i.getAction().equals("com.fenbevex.sealoneble.services.EVENT_UPDATE_SUCCEEDED")) {
                setAchievement(true);
                // The achievement shows for 1500 ms, then is cleared through the handler.
                handler.postDelayed(() -> clearAchievement(), 1500);
            } else {
                // Failure shows UpdateFailedDialog in place of the achievement.
                new UpdateFailedDialog().show(getSupportFragmentManager(), null);
            }
        }
    };

    // request permission for later Android version(>= android 6,0)
    public void requestPermission() {
        // Request code 1 is the one checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }
}
