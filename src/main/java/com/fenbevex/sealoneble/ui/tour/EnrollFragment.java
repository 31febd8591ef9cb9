/*
 * Displays one tour page of text inflated from its layout. Only the fragment's lifecycle decides
 * whether the text is shown; there is no input handling and no call to the host.
 */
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
 * The text fades in on onResume and out on onPause; it starts INVISIBLE.
 */
public class EnrollFragment extends Fragment {
  private TextView enrollText;

  @Override
  public void onPause() {
    super.onPause();
    // Fading out leaves the text INVISIBLE, so the next resume fades it in from the same hidden
    // state it had after onCreateView.
    ViewFadeHelper.setVisibilityWithFade(enrollText, false, View.INVISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();
    ViewFadeHelper.setVisibilityWithFade(enrollText, true, View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bot_tour_enroll, container, false);

    enrollText = view.findViewById(R.id.sohw_bot_tour_enroll_text);
    enrollText.setVisibility(View.INVISIBLE);

    return view;
  }
}
