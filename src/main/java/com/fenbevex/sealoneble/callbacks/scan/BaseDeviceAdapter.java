/*
 * Holds the device rows for a RecyclerView. setItems replaces the whole list and redraws it. Each
 * row is inflated from recyclerview_row and wired to the one shared click listener. Subclasses
 * bind rows by reading the same list through getItems.
 */
package com.fenbevex.sealoneble.callbacks.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

    private final List<DeviceStatus> items = new ArrayList<>();
    private final ItemClickListener listener;

    BaseDeviceAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_row, parent, false);
        return new DeviceViewHolder(v, listener);
    }

    /**
     * Returns the live backing list, not a copy, so a subclass that keeps this reference sees
     * every later setItems change.
     */
    List<DeviceStatus> getItems() {
        return items;
    }

    public void setItems(List<DeviceStatus> items) {
        // Clearing and refilling in place keeps the list object held by subclasses valid.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
