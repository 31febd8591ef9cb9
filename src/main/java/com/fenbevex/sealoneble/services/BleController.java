package com.fenbevex.sealoneble.services;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Devices are identified by address string, except in connectDevice and disconnectDevice, which
 * take a BluetoothDevice.
 */
public interface BleController {

    void startScan();

    void setAutoConnect(boolean autoStart);

    void setAppForeground(boolean appInForeground);

    void setDeviceUpdateMode(String deviceAddress, boolean deviceUpdateMode);

    void forgetDevice(String deviceAddress);

    void resetDevice(String deviceAddress);

    void disconnectDevice(BluetoothDevice device);

    void connectDevice(BluetoothDevice device);

    void removeDevice(String deviceAddress);

    void wakeDevice(String deviceAddress);

    void cancelNotification();

    void stopAll();

    boolean isDeviceConnected(String deviceAddress);

    DeviceState getDeviceState(String deviceAddress);

    void cancelConnection(String deviceAddress);

    List<BleGattManager> getConnections();

}
