/*
 * Callback that receives a single boolean scanning flag through setScanning.
 */
package com.fenbevex.sealoneble.callbacks;

public interface ScanListener {
    void setScanning(boolean scanning);
}
