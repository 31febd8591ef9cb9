/*
 * Shows one row per ProductModel constant in a RecyclerView and reports the tapped row's model to
 * the listener given to the constructor. onCreateViewHolder inflates a row and caches its image
 * and name views. onBindViewHolder hands the constant at that position to bind, which fills the
 * row and sets the row's click handler, so a recycled row reports the model it now shows.
 */
package com.fenbevex.sealoneble.ui.top;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ProductModel;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

  public interface OnDeviceClickListener {
    void onDeviceSelected(ProductModel model);
  }

  /**
   * The list is fixed when the adapter is built, in enum declaration order, so position N shows
   * the Nth constant and the item count never changes.
   */
  private final ProductModel[] deviceTypes = ProductModel.values();
  private final OnDeviceClickListener listener;

  public DeviceListAdapter(OnDeviceClickListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return deviceTypes.length;
  }

  @Override
  public void onBindViewHolder(DeviceViewHolder holder, int position) {
    holder.bind(deviceTypes[position], listener);
  }

  @Override
  public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.new_device_recycle_view_row, parent, false);
    return new DeviceViewHolder(view);
  }

  static class DeviceViewHolder extends RecyclerView.ViewHolder {
    private final ImageView deviceImage;
    private final TextView deviceName;

    DeviceViewHolder(View itemView) {
      super(itemView);
      deviceImage = itemView.findViewById(R.id.device_image);
      deviceName = itemView.findViewById(R.id.device_name);
    }

    void bind(final ProductModel model, final OnDeviceClickListener listener) {
      deviceName.setText(model.getDisplayName());
      deviceImage.setImageResource(model.getDeviceImageRes());
      // Each bind replaces the click handler left by the row's previous model.
      itemView.setOnClickListener(v -> listener.onDeviceSelected(model));
    }
  }
}
