package com.fenbevex.sealoneble.ui.tour;

/**
 * CongratulationsFragment requires its host to implement this; it checks in onActivityCreated and calls it on
 * Done.
 */
public interface TourHost {
  void onTourFinished();
}
