/*
 * Looks up a row's title, status and separator views once. Row clicks are forwarded to the
 * ItemClickListener with the adapter position, which ScanResultFragment uses to index the
 * adapter's items.
 */
package com.fenbevex.sealoneble.callbacks.scan;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final View rowView;
    public final TextView titleView;
    public final TextView statusView;
    public final View separatorView;
    private final ItemClickListener listener;

    public DeviceViewHolder(View v, ItemClickListener listener) {
        super(v);
        rowView = v;
        titleView = rowView.findViewById(R.id.sobsa_recyclerview_text);
        statusView = rowView.findViewById(R.id.sobsa_recyclerview_status);
        separatorView = rowView.findViewById(R.id.sohw_recyclerview_separator);
        this.listener = listener;
        // The holder itself is the click handler, so every click on the row reaches onClick.
        rowView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passes the clicked view and the value of getAdapterPosition() to the listener as the position.
        listener.onItemClick(view, getAdapterPosition());
    }
}
