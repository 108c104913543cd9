/*
 * Shows a hint screen that animates an image and shows a toast containing the app's label, then
 * closes itself. onCreate only sets the layout, and onStart starts the animation and the toast.
 * The shared animation listener replays the animation once and then finishes the activity. onStop
 * also finishes it, so leaving the screen ends it instead of keeping it in the back stack.
 */
package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import co.mellevel.lib.rate.R;

public class ACRateHintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate_hint);
    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.imageViewHint).startAnimation(createHintAnimation());
        Toast.makeText(this, getString(R.string.rate_star_hint, getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    public String getAppName() {
        // Starts empty so that when the package lookup throws, the toast gets an empty name
        // instead of null.
        String appName = "";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            appName = manager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * The three parts are staggered by start offsets: fade in first, slide up by half the parent's
     * height from 300 ms, and fade out from 600 ms. Passing false to AnimationSet lets the slide
     * keep its own accelerate-decelerate curve.
     */
    private Animation createHintAnimation() {
        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0.f, 1.f);
        alphaAnimationIn.setDuration(600);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -.5f);
        translateAnimation.setDuration(600);
        translateAnimation.setStartOffset(300);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.f, 0.f);
        alphaAnimationOut.setDuration(600);
        alphaAnimationOut.setStartOffset(600);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimationIn);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimationOut);
        // fillAfter keeps the faded-out end state, so the image does not jump back into view
        // before the replay or the finish.
        animationSet.setFillAfter(true);
        animationSet.setDuration(600 + 600 + 300);
        animationSet.setAnimationListener(animationListener);
        return animationSet;
    }

    // Plays the hint animation twice, then closes the screen
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        private int animationCount = 0;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Post-increment means the first end sees 0 and starts a fresh set, and the second end
            // sees 1 and finishes, so the hint plays twice. The count carries across because every
            // set built by createHintAnimation gets this same listener instance.
            if (animationCount++ == 0) {
                ACRateHintActivity.this.findViewById(R.id.imageViewHint).startAnimation(createHintAnimation());
            } else {
                ACRateHintActivity.this.finish();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
