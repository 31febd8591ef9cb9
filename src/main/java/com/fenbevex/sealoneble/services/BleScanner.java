/*
 * Scans over BLE through RxAndroidBle for advertisements of one service UUID and turns results
 * into local broadcasts. Devices that already have a stored key are skipped. For the rest, a
 * 9-byte manufacturer payload supplies a battery level and an ID, which is also saved against the
 * device address. setScanEnabled starts and stops the scan and broadcasts each change. A failure
 * is reported through a delayed connection-issue broadcast that says whether location services
 * were off.
 */
package com.fenbevex.sealoneble.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbevex.sealoneble.dialogs.LocationServicesDialog;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.DigestUtils;
import com.fenbevex.sealoneble.utils.ScanRecord;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class BleScanner {

    private final Context context;
    /**
     * Set when a scan subscription starts and cleared only by setScanEnabled(false). It keeps a
     * second enable call from starting another scan.
     */
    private boolean scanning;
    private Disposable scanSubscription;

    public BleScanner(Context context) {
        this.context = context;

    }

    /**
     * Byte 0 of the manufacturer data becomes a battery level from 0 to 1. For example, 0x80 gives
     * 128/255, about 0.502. Bytes 1 to 8 go to DigestUtils.computeCode. Manufacturer data of any
     * other length is sent without battery level, ID or name. If computeCode throws
     * NoSuchAlgorithmException, nothing is broadcast for this result.
     */
    private void forwardScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, String name) {
        try {
            final Intent intent = new Intent(
                    "com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM");
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM_DEVICE", device);
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_ITEM_RSSI", rssi);
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_SCAN_RECORD", scanRecord);
            ScanRecord sr = ScanRecord.parse(scanRecord);
            byte[] bytes = sr.getManufacturerData();
            if (bytes != null && bytes.length == 9) {
                Timber.d("manufacturer data received");
                final double batteryLevel = ((double) (bytes[0] & 0xFF)) / 255d;

                byte[] fenbevexIdBytes = new byte[8];
                System.arraycopy(bytes, 1, fenbevexIdBytes, 0, 8);
                String fenbevexID = DigestUtils.computeCode(fenbevexIdBytes);

                // The ID is mapped to the device address before broadcasting, so the mapping
                // exists by the time receivers see the ID.
                SobsaPreferences.saveIdMapping(context, fenbevexID, device.getAddress());

                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_BATTERY_LEVEL", batteryLevel);
                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_SEALONEID", fenbevexID);
                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_DEVICE_NAME", name);
            }
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_TIMESTAMP",
                    System.currentTimeMillis());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "cannot create sha256, not forwarding scan result");
        }
    }

    private void sendBroadcast(String intentAction) {
        final Intent intent = new Intent(intentAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A null adapter makes the whole call a no-op. Enabling while scanning, or disabling while
     * idle, also does nothing.
     */
    void setScanEnabled(boolean enabled, final BluetoothAdapter bluetoothAdapter) {
        if(bluetoothAdapter == null) return;

        if (enabled && !scanning) {
            // Low latency mode with every match reported, restricted by the filter to devices
            // advertising this service UUID.
            scanSubscription = RxBleClient.create(context)
                    .scanBleDevices(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                            new ScanFilter.Builder()
                                    .setServiceUuid(ParcelUuid.fromString("4f5d54e8-b690-4c7f-a687-af7d7783b72d"))
                                    .build())
                    .timeout(6L, TimeUnit.SECONDS)
                    // a scan timeout ends the stream quietly instead of with an error
                    .compose(upstream -> upstream.onErrorResumeNext(throwable -> {
                        // timeout restarts its 6-second window with each result, so the scan ends
                        // once 6 seconds pass with no matching advertisement.
                        if (throwable instanceof TimeoutException) {
                            return Observable.empty();
                        } else {
                            // Every other error reaches onScanFailed.
                            return Observable.error(throwable);
                        }
                    }))
                    .subscribe(this::onScanResult, this::onScanFailed);

            scanning = true;
            sendBroadcast("com.fenbevex.sealoneble.service.ACTION_SCAN_STARTED");
        } else {
            if (!enabled && scanning) {
                scanning = false;
                // Disposing the subscription stops the underlying scan before the stopped
                // broadcast goes out.
                scanSubscription.dispose();
                sendBroadcast("com.fenbevex.sealoneble.service.ACTION_SCAN_STOPPED");
            }
        }

    }

    private boolean isLocationServicesError(Throwable e) {
        return (e instanceof BleScanException)
                && (((BleScanException) e).getReason()
                == BleScanException.LOCATION_SERVICES_DISABLED);
    }

    private void onScanResult(ScanResult scanResult) {
        Timber.d("RXSCAN found " + scanResult.getBleDevice().getMacAddress() + " " + scanResult.getBleDevice().getName());

        // Devices with a stored key are already paired here, so only unknown devices are
        // forwarded.
        if (SobsaPreferences.getKey(context, scanResult.getBleDevice().getMacAddress()) != null) {
            Timber.d("we know this device already, skipping advertisement");
            return;
        }
        forwardScanResult(
                scanResult.getBleDevice().getBluetoothDevice(),
                scanResult.getRssi(),
                scanResult.getScanRecord().getBytes(),
                scanResult.getBleDevice().getName()
        );
    }

    private void onScanFailed(Throwable e) {
        final Intent intent = new Intent(AppConstants.ACTION_CONNECTION_ISSUE);
        intent.putExtra(LocationServicesDialog.LOCATION_OFF_ERROR_KEY, isLocationServicesError(e));
        // The broadcast is posted to the main looper 700 ms later, and the error is logged right
        // away.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendLocalBroadcast(intent), 700);
        Timber.e(e, "onScanFailed");
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
