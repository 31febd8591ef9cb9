/*
 * Declares the operations a caller can ask of the Bluetooth layer. They cover scanning and zoom,
 * connecting, disconnecting and removing devices, firmware checks and updates, status and stop
 * requests, and the enrollment and notification switches. Devices are named by address or
 * BluetoothDevice.
 */
package com.fenbevex.sealoneble.services;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleController {

    void cancelUpdateNotification();

    void setEnrollmentMode(boolean enrollmentMode);

    void setScanEnabled(boolean enabled);

    void setZoomEnabled(String deviceAddress, boolean enabled);

    void requestStatus(String deviceAddress);

    void setTargetDevice(String deviceAddress);

    void disconnectDevice(BluetoothDevice device);

    void connectDevice(BluetoothDevice device);

    void removeDevice(String deviceAddress);

    void startFirmwareUpdate(String deviceAddress);

    void clearTargetDevice();

    void recordBluetoothSettingsOpened();

    boolean isFirmwareUpdateRequired(String deviceAddress);

    DeviceState getDeviceState(String deviceAddress);

    void sendStopMessage(String deviceAddress);

    List<BleGattManager> getConnections();

}
