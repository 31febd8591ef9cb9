/*
 * Device-level actions a UI can ask of its host: connect, disconnect or forget a Bluetooth device.
 */
package com.fenbevex.sealoneble;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceCallbacks {

    void connectDevice(BluetoothDevice bluetoothDevice);

    void disconnectDevice(BluetoothDevice bluetoothDevice);

    void removeDevice(BluetoothDevice bluetoothDevice);

}
