/*
 * Image button tab that, while selected, paints a filled strip along its bottom edge in a colour
 * set from outside.
 */
package com.bribevik.sip.gui.widget.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Icon tab of a FixedTabsView; while selected a line in the selected colour is drawn along its
 * bottom edge.
 */
public class ViewPagerTabImageButton extends ImageButton {

    private final Paint linePaint = new Paint();
    private final int lineHeight;

    public ViewPagerTabImageButton(final Context context) {
        this(context, null);
    }

    public ViewPagerTabImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // 3 dp converted to pixels and fixed at construction; at density 2 the strip is 6 px high.
        lineHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.FILL);
        // Colour 0 is fully transparent, so the strip cannot be seen until setLineColorSelected is
        // called.
        linePaint.setColor(0);
    }

    public void setLineColorSelected(final int color) {
        linePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the icon, so the strip lies on top of it.
        if (isSelected()) {
            canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), linePaint);
        }
    }
}
