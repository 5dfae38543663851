/*
 * Image view that measures its height from the width it is given and the drawable's aspect ratio.
 * It falls back to normal ImageView measuring when that ratio is unknown.
 */
package com.bribevik.sip.gui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the chat bubbles: takes the width it is given and a height that keeps the aspect
 * ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Needs a drawable with a positive intrinsic size and a bounded width. An UNSPECIFIED
        // width has no size to scale from, so the plain ImageView measure is used instead.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplies before dividing to keep precision: width 300 with a 400x200 drawable
            // gives 300*200/400 = 150. The height spec is ignored on this path.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
