/*
 * Shows a static layout: onCreateView only inflates it without attaching it to the container, and
 * TAG holds a string built from the class's canonical name.
 */
package com.fenbevex.sealoneble.ui.top;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;

public class MultipleDevicesFragment extends Fragment {
  public static final String TAG = MultipleDevicesFragment.class.getCanonicalName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_top_multiple_devices, container, false);
  }
}
