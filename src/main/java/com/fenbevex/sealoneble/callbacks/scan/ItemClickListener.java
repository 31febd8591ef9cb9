/*
 * Receives the clicked row view and its adapter position from DeviceViewHolder.
 */
package com.fenbevex.sealoneble.callbacks.scan;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, int position);
}
