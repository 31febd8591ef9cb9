package com.fenbevex.sealoneble.ui.top;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;

public class NoNetworkFragment extends Fragment {
  public static final String TAG = NoNetworkFragment.class.getCanonicalName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Runs before this fragment's own layout is inflated; the button belongs to the view found
    // through requireActivity().
    requireActivity().findViewById(R.id.sohw_manual).setVisibility(View.GONE);
    return inflater.inflate(R.layout.fragment_top_nonet, container, false);
  }
}
