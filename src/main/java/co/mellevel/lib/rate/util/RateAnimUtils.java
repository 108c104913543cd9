/*
 * Builds the rate dialog's animations without starting them; callers start them and control their
 * timing. Property animators cover scale, alpha, translation and a dot path. View
 * TranslateAnimations move a whole area horizontally by fractions of the parent's width and set
 * its visibility when they end.
 */
package co.mellevel.lib.rate.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The animations the rate dialog plays.
 */
public class RateAnimUtils {

    public static Animator createStarEnter(View view) {
        // Grows the view from zero to full size in 300 ms.
        return scale(view, 300, 0f, 1f);
    }

    /**
     * Template 6: the star overshoots before it settles.
     */
    public static Animator createStarEnterLottie(View view) {
        // Scale runs 0 → 1.3 → 1 over 400 ms with evenly spaced keyframes, so the peak comes at
        // about 200 ms.
        return scale(view, 400, 0f, 1.3f, 1f);
    }

    public static AnimatorSet createStarPulse(View view) {
        // 1 → 1.3 → 1 in 200 ms; it ends at the original size, so it can be replayed.
        return scale(view, 200, 1f, 1.3f, 1f);
    }

    public static Animator popIn(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f));
        // The overshoot carries the values briefly past their targets before they settle.
        set.setInterpolator(new OvershootInterpolator());
        set.setDuration(300);
        return set;
    }

    public static Animator fadeIn(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300);
    }

    public static Animator fadeOut(View view) {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(300);
    }

    public static Animator slideVertical(View view, float dy) {
        // Always starts from translationY 0, whatever the view's current offset; dy is in pixels.
        return ObjectAnimator.ofFloat(view, "translationY", 0f, dy).setDuration(400);
    }

    /**
     * The dot sits dx, dy right of and below the fifth star: it moves onto the star and back.
     */
    public static AnimatorSet createDotAnimator(View view, float dx, float dy) {
        AnimatorSet set = new AnimatorSet();
        // Negative offsets move the dot left by dx and up by dy. The last keyframe brings it back
        // to 0, and the whole trip takes 1000 ms.
        set.playTogether(ObjectAnimator.ofFloat(view, "translationX", 0f, -dx, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, -dy, 0f));
        set.setDuration(1000);
        return set;
    }

    /**
     * The star area leaves to the left and is gone afterwards.
     */
    public static Animation createRateSlideIn(View view) {
        // Parent-relative x from 0 to -1 moves the view one parent width to the left.
        return slide(view, 0f, -1f, View.GONE);
    }

    /**
     * The feedback area comes in from the right.
     */
    public static Animation createFeedbackSlideIn(View view) {
        // Made visible first so it is drawn while it slides in.
        view.setVisibility(View.VISIBLE);
        return slide(view, 1f, 0f, View.VISIBLE);
    }

    private static Animation slide(final View view, float fromX, float toX, final int endVisibility) {
        // x is a fraction of the parent's width, and y stays at 0 pixels.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The visibility is set only at the end, so GONE takes effect after the area has
                // left the screen.
                view.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private static AnimatorSet scale(View view, long duration, float... values) {
        AnimatorSet set = new AnimatorSet();
        // Both axes share the same keyframes, so the view scales uniformly.
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", values), ObjectAnimator.ofFloat(view, "scaleY", values));
        set.setDuration(duration);
        return set;
    }
}
