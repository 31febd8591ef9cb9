/*
 * Callback with one no-argument method, onConnectionLost, for implementers.
 */
package com.fenbevex.sealoneble.callbacks;

public interface ConnectionLostListener {
    void onConnectionLost();
}
