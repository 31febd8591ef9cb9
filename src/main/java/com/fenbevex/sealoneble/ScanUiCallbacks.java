package com.fenbevex.sealoneble;

/**
 * Scan screen hooks for opening a device's details and scan visibility.
 */
public interface ScanUiCallbacks {
    void openDetails(String deviceAddress);

    void setScanVisible(boolean enabled);

}
