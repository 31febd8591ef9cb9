package com.fenbevex.sealoneble.ui.top;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.BleController;
import com.fenbevex.sealoneble.utils.BleServiceConnector;

/**
 * Tapping the image has the service note the time and then opens the system Bluetooth settings.
 */
public class NoBluetoothFragment extends Fragment {
  public static final String TAG = NoBluetoothFragment.class.getCanonicalName();

  /**
   * Bind-only connection; nothing is done with the controller once it is bound.
   */
  private final BleServiceConnector serviceConnection = new BleServiceConnector() {
    @Override
    protected void onServiceBound(BleController bleController) {
    }
  };

  private void openBluetoothSettings(View v) {
    // The service notes when the settings were opened, to announce Bluetooth turned on soon after.
    serviceConnection.recordBluetoothSettingsOpened();
    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    // NEW_TASK starts settings in its own task instead of on this app's back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Uses the application context; startAndBind here must stay paired with unbind in onStop.
    serviceConnection.startAndBind(requireActivity().getApplicationContext());
  }

  @Override
  public void onStop() {
    super.onStop();
    serviceConnection.unbind(requireActivity().getApplicationContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_top_nobl, container, false);

    ImageView noBluetoohImage = view.findViewById(R.id.sohw_no_bluetooth_image);
    noBluetoohImage.setOnClickListener(this::openBluetoothSettings);


    // The manual button is not in this fragment's layout, so it is looked up through requireActivity() rather
    // than the inflated view.
    requireActivity().findViewById(R.id.sohw_manual).setVisibility(View.GONE);

    return view;
  }
}
