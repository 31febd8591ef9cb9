/*
 * Shows the tour's registration page, fading its text in on each resume. Its done button closes
 * the whole hosting activity. Unlike CongratulationsFragment, it does not go through TourHost.
 */
package com.fenbevex.sealoneble.ui.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

public class RegisterFragment extends Fragment {

  private TextView registerText;

  private void onFinishClicked(View view) {
    // finish() ends the whole activity from requireActivity(), not only this fragment.
    requireActivity().finish();
  }

  @Override
  public void onResume() {
    super.onResume();
    ViewFadeHelper.setVisibilityWithFade(registerText, true, View.INVISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bot_tour_partner_register, container, false);

    registerText = view.findViewById(R.id.sohw_bot_tour_register_text);
    // Starting INVISIBLE gives the fade in onResume a hidden state to begin from. Nothing fades
    // the text out on pause, so after the first resume it stays visible.
    registerText.setVisibility(View.INVISIBLE);

    Button doneButton = view.findViewById(R.id.s1connector_button_done);
    doneButton.setOnClickListener(this::onFinishClicked);

    return view;
  }
}
