package com.fenbevex.sealoneble.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import b.k.a.a_2;

import com.fenbevex.sealoneble.dialogs.LocationServicesDialog;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;
import com.fenbevex.sealoneble.utils.AppConstants;
import com.fenbevex.sealoneble.utils.DigestUtils;
import com.fenbevex.sealoneble.utils.ScanRecord;

import d.c.a.c0.b_2;
import d.c.a.e0.e_2;
import d.c.a.x;

import e.a.f_2;
import e.a.p.c_2;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

/**
 * Scans only for advertisements carrying the given service UUID, and forwards each device not yet
 * known as an intent.
 */
public class BleScanner {

    private final Context context;
    /**
     * Only setScanEnabled changes this flag. A scan that fails or ends on its own leaves it true
     * until setScanEnabled(false).
     */
    private boolean scanning;
    private c_2 scanSubscription;

    public BleScanner(Context context) {
        this.context = context;

    }

    /**
     * Every result is broadcast with device, RSSI, raw record and timestamp. Battery level, ID and
     * name are added only when the manufacturer data is exactly 9 bytes long.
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
                // Battery level is byte 0 divided by 255. For example, 0x66 gives 102 / 255 = 0.4.
                final double batteryLevel = ((double) bytes[0]) / 255d;

                byte[] fenbevexIdBytes = new byte[8];
                System.arraycopy(bytes, 1, fenbevexIdBytes, 0, 8);
                // Bytes 1 to 8 form the ID. If encoding throws NoSuchAlgorithmException, the whole
                // broadcast is dropped.
                String fenbevexID = DigestUtils.encode(fenbevexIdBytes);

                // The ID-to-address mapping is stored before the broadcast, so it persists even if
                // sending fails later.
                SobsaPreferences.saveIdMapping(context, fenbevexID, device.getAddress());

                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_BATTERY_LEVEL", batteryLevel);
                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_SEALONEID", fenbevexID);
                intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_DEVICE_NAME", name);
            }
            intent.putExtra("com.fenbevex.sealoneble.service.ACTION_SCAN_FOUND_TIMESTAMP",
                    System.currentTimeMillis());
            a_2.b(context).d(intent);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "cannot create sha256, not forwarding scan result");
        }
    }

    private void sendBroadcast(String intentAction) {
        final Intent intent = new Intent(intentAction);
        a_2.b(context).d(intent);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * A null adapter does nothing. Enabling while already scanning, or disabling while idle, is a
     * no-op.
     */
    void setScanEnabled(boolean enabled, final BluetoothAdapter bluetoothAdapter) {
        if(bluetoothAdapter == null) return;

        if (enabled && !scanning) {
            scanSubscription = x.a(context)
                    .b(new d.c.a.e0.f_2.b_2().d(2).c(1).a(),
                            new d.c.a.e0.c_2.b_2()
                                    .j(ParcelUuid.fromString("4f5d54e8-b690-4c7f-a687-af7d7783b72d"))
                                    .a())
                    .g0(6L, TimeUnit.SECONDS)
                    // a scan timeout ends the stream with a dummy item instead of an error
                    .S(upstream -> upstream.C(throwable -> {
                        if (throwable instanceof TimeoutException) {
                            return f_2.K(new Object());
                        } else {
                            // Errors other than a timeout pass on to onScanFailed.
                            return f_2.y(throwable);
                        }
                    }))
                    .W(this::onScanResult, this::onScanFailed);

            scanning = true;
            sendBroadcast("com.fenbevex.sealoneble.service.ACTION_SCAN_STARTED");
        } else {
            if (!enabled && scanning) {
                scanning = false;
                scanSubscription.g();
                sendBroadcast("com.fenbevex.sealoneble.service.ACTION_SCAN_STOPPED");
            }
        }

    }

    /**
     * The result is sent as LOCATION_OFF_ERROR_KEY in the connection issue intent.
     */
    private boolean isTimeoutError(Throwable e) {
        return (e instanceof b_2)
                && (((b_2) e).b()
                == 4);
    }

    private void onScanResult(e_2 scanResult) {
        Timber.d("RXSCAN found " + scanResult.a().b() + " " + scanResult.a().a());

        // Devices that already have a stored key produce no scan-found broadcast.
        if (SobsaPreferences.getKey(context, scanResult.a().b()) != null) {
            Timber.d("we know this device already, skipping advertisement");
            return;
        }
        forwardScanResult(
                scanResult.a().c(),
                scanResult.b(),
                scanResult.c().d(),
                scanResult.a().a()
        );
    }

    private void onScanFailed(Throwable e) {
        final Intent intent = new Intent(AppConstants.ACTION_CONNECTION_ISSUE);
        intent.putExtra(LocationServicesDialog.LOCATION_OFF_ERROR_KEY, isTimeoutError(e));
        // The error is logged at once. The broadcast goes out on the main thread 700 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendLocalBroadcast(intent), 700);
        Timber.e(e, "onScanFailed");
    }

    private void sendLocalBroadcast(Intent intent) {
        a_2.b(context).d(intent);
    }

}
