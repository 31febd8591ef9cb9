/*
 * Single no-argument reset method for implementers to carry out.
 */
package com.fenbevex.sealoneble.callbacks;

public interface Resettable {
    void reset();
}
