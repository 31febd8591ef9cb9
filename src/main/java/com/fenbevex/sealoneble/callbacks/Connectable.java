/*
 * Declares one boolean query, isConnectable, for implementers to answer.
 */
package com.fenbevex.sealoneble.callbacks;

public interface Connectable {
    boolean isConnectable();
}
