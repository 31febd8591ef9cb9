/*
 * Calls fragments use to drive the host screen: toolbar buttons, top-panel states and hints,
 * enrollment mode, and lookup of a device's connection state.
 */
package com.fenbevex.sealoneble;

import com.fenbevex.sealoneble.services.DeviceState;

public interface BleUiCallbacks {
    void setPaused(boolean enabled);

    DeviceState getDeviceState(String address);

    void setSuspended(boolean enabled);

    void setAchievement(boolean enabled);

    void setPowerHint(boolean enabled);

    void setAddButtonVisible(boolean enabled);

    void setBackButtonVisible(boolean enabled);

    void setMainHint(boolean enabled);

    void setEnrollmentMode(boolean enabled);

}
