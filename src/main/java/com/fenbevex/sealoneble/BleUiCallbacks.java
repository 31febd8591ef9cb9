package com.fenbevex.sealoneble;

import com.fenbevex.sealoneble.services.DeviceState;

/**
 * Implemented by BleActivity. Most setters are queued until the top stick fragment is shown.
 */
public interface BleUiCallbacks {
    void setScanningAllowed(boolean enabled);

    DeviceState getDeviceState(String address);

    void setBluetoothSwitch(boolean enabled);

    void setUpdateFlag(boolean enabled);

    void setConnectionFlag(boolean enabled);

    void setToolbarFlagA(boolean enabled);

    void setToolbarFlagB(boolean enabled);

    void setSwitchEnabled(boolean enabled);

    void setEnrollmentMode(boolean enabled);

}
