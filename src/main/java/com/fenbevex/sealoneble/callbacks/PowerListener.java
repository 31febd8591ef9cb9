/*
 * Callback that receives a single boolean through setPowerEnabled.
 */
package com.fenbevex.sealoneble.callbacks;

public interface PowerListener {
    void setPowerEnabled(boolean enabled);
}
