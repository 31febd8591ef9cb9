package com.fenbevex.sealoneble.ui.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

/**
 * Final tour page; Done reports completion to the TourHost.
 */
public class CongratulationsFragment extends Fragment {

  /**
   * Assigned in onActivityCreated, which throws unless getActivity() is a TourHost, so it is non-null afterwards.
   */
  private TourHost tourHost;

  private Button doneButton;
  private TextView congratsText;

  private void onDoneClicked(View view) {
    notifyTourDone();
  }

  private void notifyTourDone() {
    tourHost.onTourFinished();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both views start INVISIBLE in onCreateView and fade in each time onResume runs.
    ViewFadeHelper.setVisibilityWithFade(congratsText, true, View.INVISIBLE);
    ViewFadeHelper.setVisibilityWithFade(doneButton, true, View.INVISIBLE);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    FragmentActivity activity = getActivity();
    if (activity instanceof TourHost) {
      tourHost = (TourHost) activity;
    } else {
      throw new IllegalStateException("this Fragment needs to be hosted inside RegisterTourI Activity");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_bot_tour_congratulations, container, false);
    doneButton = view.findViewById(R.id.sohw_bot_tour_done);
    doneButton.setOnClickListener(this::onDoneClicked);
    // Kept hidden so the fade in onResume starts from an invisible state.
    doneButton.setVisibility(View.INVISIBLE);
    congratsText = view.findViewById(R.id.sohw_bot_tour_congrats_text);
    congratsText.setVisibility(View.INVISIBLE);
    return view;
  }
}
