/*
 * ScanResultFragment implements this by rebuilding its sorted saved-device list.
 */
package com.fenbevex.sealoneble.callbacks;

public interface DeviceListListener {
    void reloadDevices();
}
