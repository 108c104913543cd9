package co.dalnomex.hotvpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import co.dalnomex.hotvpn.R;

/**
 * Reveals the splash logo left to right in 55 steps, starting 200 ms after construction.
 */
public class ShapeRevealView extends AppCompatImageView {

    private Bitmap logoBitmap, frameBitmap;
    private int revealStep = 0;
    private Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            // 55 steps at 36 ms apart take about 2 s; after the last step nothing is reposted.
            if (revealStep < 55) {
                revealStep++;
                // Each step makes a new bitmap, so the previous frame is released before being
                // replaced.
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    frameBitmap.recycle();
                }
                frameBitmap = createRevealFrame(logoBitmap);
                setImageBitmap(frameBitmap);
                postDelayed(revealRunnable, 36);
            }
        }
    };

    public ShapeRevealView(Context context) {
        super(context, null);
        startReveal();
    }

    public ShapeRevealView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        startReveal();
    }

    public ShapeRevealView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startReveal();
    }

    private void startReveal() {
        logoBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.splash_app_logo)).getBitmap();
        postDelayed(revealRunnable, 200);
    }

    // Draws the logo into a bitmap whose width grows with each reveal step
    private Bitmap createRevealFrame(Bitmap originBitmap) {
        // The final step hands back the logo bitmap itself, and the runnable stops there, so it is
        // never recycled.
        if (revealStep == 55) {
            return logoBitmap;
        }
        // Integer division comes first: a 220 px wide logo gives 4 px per step, so step 10 is 40
        // px wide and the drawing is clipped to that width; no step is wider than the logo.
        Bitmap outputBitmap = Bitmap.createBitmap(originBitmap.getWidth() / 55 * revealStep, originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(originBitmap, 0, 0, null);
        return outputBitmap;
    }
}
