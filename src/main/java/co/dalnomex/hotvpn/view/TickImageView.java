/*
 * Draws a check mark over the image, centred in the largest square that fits the view. A size or
 * colour change rebuilds the paint, and rebuilding the paint re-runs setTickProgress with the
 * stored progress so the path matches the new size. onDraw only strokes the cached path, and draws
 * nothing while either the paint or the path is null.
 */
package co.dalnomex.hotvpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TickImageView extends ImageView {

    /**
     * Starts at -1, below zero, so no tick path exists until a positive progress is set.
     */
    private float tickProgress = -1;  // progress in 0-100
    private int size, offsetX, offsetY;
    private int tickColor = Color.WHITE;
    private Path tickPath;
    private Paint paint;

    public TickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTickColor() {
        return tickColor;
    }

    public void setTickColor(int tickColor) {
        this.tickColor = tickColor;
        initPaint();
    }

    public float getTickProgress() {
        return tickProgress;
    }

    /**
     * Values above 100 are capped, but values at or below 0 are kept and clear the path. The first
     * 33 points grow the short down-right stroke to size / 6, and the rest grow the long up-right
     * stroke. With size 120 and no offset, the start is (30,60). Progress 50 gives a full 20 px
     * first stroke to (50,80), then (int)(17 / 66 * 40) = 10 px more to (60,70).
     */
    public void setTickProgress(float progress) {
        if (progress > 100) {
            progress = 100;
        }
        tickProgress = progress;
        if (paint == null || progress <= 0) {
            tickPath = null;
        } else {
            tickPath = new Path();
            int startX = offsetX + size / 4;
            int startY = offsetY + size / 2;
            tickPath.moveTo(startX, startY);

            float leftPercent = Math.min(progress, 33f) / 33f;
            int leftLength = (int) (leftPercent * size / 6f);
            int rightEndX = startX + leftLength;
            int rightEndY = startY + leftLength;
            tickPath.lineTo(rightEndX, rightEndY);

            if (progress > 33) {
                float rightPercent = (progress - 33f) / 66f;
                int rightLength = (int) (rightPercent * size / 3f);
                tickPath.lineTo(rightEndX + rightLength, rightEndY - rightLength);
            }
        }
        invalidate();
    }

    private void initPaint() {
        // Views 12 px or smaller keep a null paint, which also keeps the path null, so no tick is
        // drawn.
        if (size <= 12) {
            paint = null;
            return;
        }
        paint = new Paint();
        paint.setColor(tickColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size / 12);
        // Rebuilds the path, since its coordinates depend on size and the offsets.
        setTickProgress(tickProgress);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A 200x120 view gives size 120, offsetX 40 and offsetY 0.
        size = Math.min(width, height);
        offsetX = (width - size) / 2;
        offsetY = (height - size) / 2;
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null && tickPath != null) {
            canvas.drawPath(tickPath, paint);
        }
    }
}
