/*
 * Builds the app's toolbar: it finds its child views after each one is attached, hides the header
 * pieces and action button containers, and then exposes setters that fade containers in or out,
 * swap icons and wire click listeners. `playEntranceAnimation` reveals the header once, either by
 * sliding the left and right halves in and then cross-fading two views, or by setting the final
 * visibilities directly. Its behaviour depends on `setHeaderNeeded` and `setStartAnimationEnabled`
 * being called before it. A touch listener on the logo counts fast taps and, on the seventh,
 * bounces the logo and flips mail logging through the app object set with `setFenbeVexLeApp`.
 */
package com.fenbevex.sealoneble.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.FenbeVexLeApp;
import com.fenbevex.sealoneble.utils.ViewFadeHelper;

import timber.log.Timber;

public class FenbeVexToolbar extends Toolbar {

  private boolean headerNeeded = true;
  /**
   * Chooses between the animated intro and the instant reveal in `playEntranceAnimation`; it is
   * false until `setStartAnimationEnabled(true)` is called.
   */
  private boolean startAnimationEnabled;

  /**
   * Set the first time the entrance runs, so the header is never revealed twice.
   */
  private boolean headerAnimated;
  private FenbeVexLeApp app;
  private View logoContainer;

  private View headerLeft;
  private View headerRight;

  /**
   * Start time of the current tap window in epoch milliseconds; 0 means no window is open.
   */
  private long lastTapTime;
  private int tapCount;
  private View alphaInView;
  private View alphaOutView;
  /**
   * Guards `startIntroAnimation` so the slide-in is started only once.
   */
  private boolean animationStarted;

  private View addButtonContainer;
  private View backButtonContainer;
  private Button settingsButton;
  private ImageView settingsButtonImage;
  private Button addButton;
  private Button backButton;
  private ImageView backButtonImage;
  private View settingsButtonContainer;

  public FenbeVexToolbar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Runs after every `addView`, so lookups repeat as each child is attached. The public button
   * setters read the fields set here and need it to have run first.
   */
  private void initViews() {
    headerLeft = findViewById(R.id.sobsa_header_left);
    headerRight = findViewById(R.id.sobsa_header_right);
    alphaOutView = findViewById(R.id.sobs_header_alpha_out);
    alphaInView = findViewById(R.id.sobs_header_alpha_in);

    addButtonContainer = findViewById(R.id.sohw_toolbar_add_button_container);
    addButtonContainer.setVisibility(View.GONE);
    addButton = findViewById(R.id.sohw_toolbar_add_button);
    backButtonContainer = findViewById(R.id.sohw_backbutton_container);
    backButtonContainer.setVisibility(View.GONE);
    backButton = findViewById(R.id.sohw_back_button);
    backButtonImage = findViewById(R.id.sohw_toolbar_back_button_image);
    settingsButtonContainer = findViewById(R.id.sohw_toolbar_settings_button_container);
    settingsButtonContainer.setVisibility(View.GONE);
    settingsButton = findViewById(R.id.sohw_toolbar_settings_button);
    settingsButtonImage = findViewById(R.id.sohw_toolbar_settings_button_image);
    logoContainer = findViewById(R.id.sohw_toolbar_logo_container);

    headerLeft.setVisibility(View.GONE);
    headerRight.setVisibility(View.GONE);

    // The lambda forwards every touch on the logo container to `onLogoTouch`.
    logoContainer.setOnTouchListener((v, event) -> onLogoTouch(v, event));

  }

  /**
   * Runs an animation backwards: input 0 gives 1, 0.5 gives 0.5 and 1 gives 0.
   */
  private static class ReverseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
      return Math.abs(input - 1f);
    }
  }

  /**
   * With the reversed interpolator, the scale goes from 1.3 back down to 1 over 500 ms, so the
   * logo appears to pop and settle around its centre. `setFillAfter` keeps the final scale of 1.
   */
  private void animateLogo() {
    Animation animation = new ScaleAnimation(
        1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    animation.setFillAfter(true);
    animation.setDuration(500);
    animation.setInterpolator(new ReverseInterpolator());
    logoContainer.startAnimation(animation);
  }

  // Seven taps on the logo, each within two seconds of the first, toggle mail logging.
  private boolean onLogoTouch(View view, MotionEvent event) {
    if (MotionEvent.ACTION_UP == event.getAction()) {
      long now = System.currentTimeMillis();
      // The window restarts when none is open or more than 2000 ms have passed since it began. For
      // example, taps at t, t+300 … t+1800 reach seven, but a tap at t+2100 restarts the window
      // with a count of 1.
      if ((0 == lastTapTime) || (now > (lastTapTime + 2000))) {
        lastTapTime = now;
        tapCount = 0;
      }
      tapCount++;
      if (7 == tapCount) {
        // Resets the counter and the window so the next toggle needs another seven taps.
        tapCount = 0;
        lastTapTime = 0;
        animateLogo();
        // Without an app object, the seven taps only play the logo animation.
        if (null != app) {
          if (app.isMailLoggingActivated()) {
            app.flushMailLogs();
          } else {
            app.activateMailLogging();
          }
        }
      }
    }
    // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture, and so
    // ACTION_UP, coming to this listener.
    return 	true;
  }

  private void startIntroAnimation() {
    Timber.d("startAnimation");
    if (!animationStarted) {
      animationStarted = true;
      Animation leftToRightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.left_to_right);
      Animation rightToLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left);
      // The cross-fade waits for the right half's slide to finish.
      rightToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
          Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
          // `fillAfter` keeps the faded-out and faded-in alpha values after the animations end
          // instead of snapping back.
          fadeOutAnimation.setFillAfter(true);
          fadeInAnimation.setFillAfter(true);
          alphaOutView.startAnimation(fadeOutAnimation);

          alphaInView.setVisibility(View.VISIBLE);
          alphaInView.startAnimation(fadeInAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      // Both halves were set to GONE in `initViews`, so they must become visible before their
      // animations can show.
      headerLeft.setVisibility(View.VISIBLE);
      headerRight.setVisibility(View.VISIBLE);

      headerLeft.startAnimation(leftToRightAnimation);
      headerRight.startAnimation(rightToLeftAnimation);
    }
  }

  /**
   * Gives the same end state as the animated intro with no motion; the outgoing view is removed
   * with GONE instead of being faded to transparent.
   */
  private void showLogoViews() {
    headerLeft.setVisibility(View.VISIBLE);
    headerRight.setVisibility(View.VISIBLE);
    alphaOutView.setVisibility(View.GONE);
    alphaInView.setVisibility(View.VISIBLE);
  }

  public void hideAddButton() {
    // Unlike `setAddButtonVisible`, this passes INVISIBLE rather than GONE as the hidden state.
    ViewFadeHelper.setVisibilityWithFade(addButtonContainer, false, View.INVISIBLE);
  }

  public void setAddButtonVisible(boolean visible) {
    ViewFadeHelper.setVisibilityWithFade(addButtonContainer, visible, View.GONE);
  }

  public void setBackButtonVisible(boolean visible) {
    ViewFadeHelper.setVisibilityWithFade(backButtonContainer, visible, View.GONE);
  }

  /**
   * Cancel mode reuses the back and settings buttons as cross and check buttons, which is why the
   * cancel and check setters below target those same buttons.
   */
  public void setCancelMode(final boolean cancelMode) {
    if (cancelMode) {
      backButtonImage.setImageResource(R.drawable.ic_cross);
      settingsButtonImage.setImageResource(R.drawable.ic_check);
    } else {
      backButtonImage.setImageResource(R.drawable.ic_back);
      settingsButtonImage.setImageResource(R.drawable.ic_settings);
    }

  }

  public void setSettingsButtonVisible(boolean visible) {
    ViewFadeHelper.setVisibilityWithFade(settingsButtonContainer, visible, View.GONE);
  }

  @Override
  public void addView(final View child, final ViewGroup.LayoutParams params) {
    // The child is added first so `initViews` can find the views inside it.
    super.addView(child, params);
    Timber.d("addView");
    initViews();
  }

  public void playEntranceAnimation() {
    // If the header is not needed, `headerAnimated` stays false, so a later call made after
    // `setHeaderNeeded(true)` can still reveal it.
    if (!headerAnimated && headerNeeded) {
      headerAnimated = true;
      if (startAnimationEnabled) {
        startIntroAnimation();
      } else {
        showLogoViews();
      }
    }
  }

  public void setAddButtonAction(final OnClickListener addButtonAction) {
    addButton.setOnClickListener(addButtonAction);
  }

  public void setBackButtonAction(final OnClickListener backButtonAction) {
    backButton.setOnClickListener(backButtonAction);
  }

  /**
   * Uses the same button as `setBackButtonAction`, so whichever of the two is called last decides
   * the click behaviour.
   */
  public void setCancelButtonAction(final OnClickListener cancelButtonAction) {
    backButton.setOnClickListener(cancelButtonAction);
  }

  /**
   * Shares `settingsButton` with `setSettingsButtonAction`; the last listener set wins.
   */
  public void setCheckButtonAction(final OnClickListener checkButtonAction) {
    settingsButton.setOnClickListener(checkButtonAction);
  }

  public void setHeaderNeeded(final boolean headerNeeded) {
    this.headerNeeded = headerNeeded;
  }

  public void setFenbeVexLeApp(FenbeVexLeApp fenbeVexLeApp) {
    this.app = fenbeVexLeApp;
  }

  public void setSettingsButtonAction(final OnClickListener settingsButtonAction) {
    settingsButton.setOnClickListener(settingsButtonAction);
  }

  public void setStartAnimationEnabled(final boolean enabled) {
    startAnimationEnabled = enabled;
  }

}
