/*
 * Lists the product models the user can pick and offers a button that opens a web page.
 * onCreateView inflates the layout, and setupContent fills the list with a DeviceListAdapter.
 * Choosing a model calls onDeviceChosen, which asks the hosting BleActivity to show the theme for
 * that model's device type. The web button sends a view intent for a fixed address.
 */
package com.fenbevex.sealoneble.ui.top;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.BleActivity;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ProductModel;

public class NoDevicesFragment extends Fragment {
  public static final String TAG = NoDevicesFragment.class.getCanonicalName();

  /**
   * Wires the device list and the website button, and hides the manual button found through requireActivity().
   */
  private void setupContent(View view) {

    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    // Without a layout manager a RecyclerView lays out no rows. A LinearLayoutManager built this
    // way stacks them vertically.
    recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    recyclerView.setAdapter(new DeviceListAdapter(this::onDeviceChosen));

    View openDevicesWebsiteButton = view.findViewById(R.id.no_seal_one_yet_button);
    openDevicesWebsiteButton.setOnClickListener(this::openDevicesWebsite);

    requireActivity().findViewById(R.id.sohw_manual).setVisibility(View.GONE);
  }

  /**
   * The result of requireActivity() must be a BleActivity, otherwise this cast throws ClassCastException.
   */
  private void onDeviceChosen(ProductModel model) {
    ((BleActivity) requireActivity()).showTheme(model.getDeviceType());
  }

  private void openDevicesWebsite(View view) {
    String url = "https://www.device-maker.example/devices";
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    startActivity(i);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_top_no_devices, container, false);
    // setupContent runs before the view is returned, so the list and both buttons are wired before
    // the fragment is shown.
    setupContent(view);

    return view;
  }
}
