package com.fenbevex.sealoneble.ui.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * The text fades in on M0 and out on H0; it starts INVISIBLE.
 */
public class EnrollFragment extends Fragment {
  private TextView enrollText;

  @Override
  public void H0() {
    super.H0();
    ViewFadeHelper.setVisibilityWithFade(enrollText, false, View.INVISIBLE);
  }

  @Override
  public void M0() {
    super.M0();
    ViewFadeHelper.setVisibilityWithFade(enrollText, true, View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bot_tour_enroll, container, false);

    enrollText = view.findViewById(R.id.sohw_bot_tour_enroll_text);
    // Hidden initially so the first fade-in starts from an invisible state.
    enrollText.setVisibility(View.INVISIBLE);

    return view;
  }
}
