/*
 * Inflates its top tour layout without attaching it and hides the activity-level manual button.
 * This file never shows the button again; TopStickFragment makes it visible when it creates its
 * view.
 */
package com.fenbevex.sealoneble.ui.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;

public class TopPartnerRegisterFragment extends Fragment {
  public static final String TAG = TopPartnerRegisterFragment.class.getCanonicalName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_top_tour_partner_register, container, false);

    // Throws NullPointerException if the view from requireActivity() has no sohw_manual child.
    requireActivity().findViewById(R.id.sohw_manual).setVisibility(View.GONE);

    return view;
  }
}
