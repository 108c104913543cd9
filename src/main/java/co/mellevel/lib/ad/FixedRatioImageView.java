/*
 * Image view whose measured height is always its measured width times a ratio, so the height spec
 * is ignored. The ratio defaults to 1.43 and can be overridden by the width_height_ratio styleable
 * attribute, which each constructor reads through applyAttributes.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedRatioImageView extends ImageView {
    public FixedRatioImageView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public FixedRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * Field initializers run right after super(), before applyAttributes, so an attribute value
     * read there is not overwritten by this default.
     */
    private float aspectRatio = 1.43f;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int originWidth = getMeasuredWidth();
        // The product is truncated: width 300 gives 429, width 301 gives 430.43 and so 430.
        int calculatedHeight = (int) (originWidth * aspectRatio);

        setMeasuredDimension(originWidth, calculatedHeight);
    }

    private void applyAttributes(@Nullable AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (array.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            aspectRatio = array.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        // The TypedArray is handed back once read, as obtainStyledAttributes requires.
        array.recycle();
    }
}
