/*
 * Dialpad key view that turns changes of its pressed state into calls on an OnKeyPressedListener.
 * On a long press it also speaks an extra description.
 */
package com.bribevik.sip.gui.widget.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One dialpad key (number and letters). Reports each press and release to its listener, so the
 * dialpad can start a tone on the press and stop it once every key is up.
 */
public class DialpadKeyButton extends FrameLayout {

    /**
     * May stay null, in which case presses are not reported.
     */
    private OnKeyPressedListener onPressedListener;
    private CharSequence longHoverContentDescription;

    public DialpadKeyButton(Context context) {
        super(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPressedListener(OnKeyPressedListener listener) {
        this.onPressedListener = listener;
    }

    /**
     * Spoken instead of the key description when the key is long-pressed (voicemail, "+").
     */
    public void setLongHoverContentDescription(CharSequence description) {
        this.longHoverContentDescription = description;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Compared before the super call, which updates the state. Because the same state may be
        // set repeatedly, only real changes reach the listener, so each press is reported once
        // down and once up.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onPressedListener != null) {
            onPressedListener.onKeyPressed(this, pressed);
        }
    }

    @Override
    public boolean performLongClick() {
        if (longHoverContentDescription != null) {
            // Announced before the long click is handled, and only when a description has been
            // set.
            announceForAccessibility(longHoverContentDescription);
        }
        return super.performLongClick();
    }

    /**
     * Called with true when the given key view is pressed and false when it is released.
     */
    public interface OnKeyPressedListener {
        void onKeyPressed(View view, boolean pressed);
    }
}
