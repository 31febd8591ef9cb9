/*
 * Runs 800 ms alpha animations on views. setTextWithFade fades a TextView out, swaps its text and
 * fades it back in, while setVisibilityWithFade fades a view in or out and sets its final
 * visibility. Every animation uses fill-after, so the end alpha stays applied once it finishes.
 */
package com.fenbevex.sealoneble.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ViewFadeHelper
{
    /**
     * textRes 0 clears the text, because 0 is never a valid resource id. The text changes only
     * after the whole fade-out, so the swap happens while the view is transparent.
     */
    public static void setTextWithFade(final TextView view, final int textRes)
    {
        AlphaAnimation fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeOutAnim.setDuration(800);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setAnimationListener(
                new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        if (textRes == 0)
                        {
                            view.setText("");
                        } else
                        {
                            view.setText(textRes);
                        }

                        AlphaAnimation fadeInAnim = new AlphaAnimation(0f, 1f);
                        fadeInAnim.setDuration(800);
                        fadeInAnim.setFillAfter(true);
                        view.startAnimation(fadeInAnim);
                    }
                });
        view.startAnimation(fadeOutAnim);
    }

    /**
     * visibility is the hidden state, such as View.GONE, that is applied when hiding and compared
     * with the current state. For a VISIBLE view with GONE, passing false fades it out and then
     * sets GONE, while passing true fades it in again from 0.
     */
    public static void setVisibilityWithFade(final View view, final boolean visible, final int visibility)
    {
        AlphaAnimation anim;
        if (visibility == view.getVisibility())
        {
            if (visible)
            {
                // setAlpha(1) resets the property alpha, so only the animation decides the opacity
                // during the fade.
                view.setAlpha(1);
                view.setVisibility(View.VISIBLE);
                anim = new AlphaAnimation(0f, 1f);
            } else
            {
                // The view is already in the requested hidden state, so no animation runs.
                anim = null;
            }
        } else
        {
            view.setAlpha(1);
            if (!visible)
            {
                anim = new AlphaAnimation(1f, 0f);
                anim.setAnimationListener(
                        new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) { }
                            @Override
                            public void onAnimationRepeat(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The visibility changes only at the end of the fade-out; setting
                                // it first would hide the view before the fade could be seen.
                                view.setVisibility(visibility);
                            }
                        });
            } else
            {
                view.setVisibility(View.VISIBLE);
                anim = new AlphaAnimation(0f, 1f);
            }
        }
        if (anim != null)
        {
            anim.setDuration(800);
            anim.setFillAfter(true);
            // clearAnimation detaches any earlier fade still attached before the new one starts.
            view.clearAnimation();
            view.startAnimation(anim);
        }
    }
}
