/*
 * EmptyScanFragment implements this to switch its busy hint to the unstable-connection text.
 */
package com.fenbevex.sealoneble.callbacks.scan;

public interface ConnectionUnstableListener {
    void onConnectionUnstable();
}
