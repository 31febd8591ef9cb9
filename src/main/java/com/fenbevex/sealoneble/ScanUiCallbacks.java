package com.fenbevex.sealoneble;

/**
 * Scan screen hooks for a status message and scan visibility.
 */
public interface ScanUiCallbacks {
    void setStatusText(String messageText);

    void setScanVisible(boolean enabled);

}
