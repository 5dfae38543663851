/*
 * Touch widget drawn as a centre handle with targets on a ring around it. All geometry is
 * recomputed from the current view size on every call, so nothing goes stale after a layout
 * change. A touch must start on the handle; moving drags it and lights the target under it.
 * Lifting over a target reports that target, while a cancel never does. The fields grabbed,
 * handleX, handleY and activeTarget are the state shared between onTouchEvent and onDraw.
 */
package com.bribevik.sip.gui.widget.glowpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.vtr.softphone.R;

/**
 * Answer/decline widget: a centre handle that the user drags onto one of the targets around it.
 * Target 0 lies to the right (answer), 1 above (no word, not drawn), 2 to the left (decline).
 * Dropping the handle on a target reports onTrigger(view, target); grabbing and releasing the
 * handle are reported too. The answer and decline targets are shown with their word while a
 * listener is set; without one (the proximity overlay) nothing is drawn.
 */
public class GlowPadView extends View {

    private static final int TARGET_COUNT = 3;
    private static final int[] TARGET_COLORS = {Color.rgb(0x2E, 0x9E, 0x44), Color.rgb(0x1E, 0x6F, 0xC8), Color.rgb(0xC8, 0x2E, 0x2E)};

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexed like the targets; a null entry means that target is not drawn.
     */
    private final String[] labels;
    private OnTriggerListener onTriggerListener;
    private boolean grabbed = false;
    private float handleX;
    private float handleY;
    /**
     * Index of the target under the dragged handle, or -1. It is used only to draw that target at
     * full opacity.
     */
    private int activeTarget = -1;

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlowPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handlePaint.setColor(Color.WHITE);
        targetPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        labels = new String[]{context.getString(R.string.word_answer), null, context.getString(R.string.word_decline)};
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.onTriggerListener = listener;
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) * 0.38f;
    }

    private float handleRadius() {
        // At least 8 px, so a very small view still has a touchable handle.
        return Math.max(8f, Math.min(getWidth(), getHeight()) * 0.1f);
    }

    /** Angle of target i: 0 right, 1 up, 2 left. */
    private float targetX(int i) {
        // Targets are a quarter turn apart. Example for a 400x300 view: the centre is (200,150),
        // the ring radius 300*0.38 = 114 and the handle radius 30. Target 0 is then at (314,150),
        // target 1 at (200,36) and target 2 at (86,150).
        return centerX() + (float) Math.cos(Math.PI / 2 * i) * ringRadius();
    }

    private float targetY(int i) {
        // Subtracted because screen y grows downwards, which puts target 1 above the centre.
        return centerY() - (float) Math.sin(Math.PI / 2 * i) * ringRadius();
    }

    private int targetAt(float x, float y) {
        // A point counts as on a target when it is within 1.5 handle radii of the target's centre;
        // with radius 30 that is 45 px. Target 1 is tested too, although it is not drawn, and the
        // first match in index order wins.
        float hit = handleRadius() * 1.5f;
        for (int i = 0; i < TARGET_COUNT; i++) {
            if (Math.hypot(x - targetX(i), y - targetY(i)) <= hit) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad ignores every touch and lets it pass on.
        if (!isEnabled()) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch within two handle radii of the centre grabs the handle (60 px for a
                // 30 px handle). Returning false leaves the rest of the gesture to other views.
                if (Math.hypot(x - centerX(), y - centerY()) > handleRadius() * 2f) return false;
                grabbed = true;
                handleX = x;
                handleY = y;
                activeTarget = -1;
                if (onTriggerListener != null) {
                    // Handle index 0 and grabbed state 1 are always the values passed here.
                    onTriggerListener.onGrabbed(this, 0);
                    onTriggerListener.onGrabbedStateChange(this, 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!grabbed) return false;
                handleX = x;
                handleY = y;
                activeTarget = targetAt(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!grabbed) return false;
                // A cancel never triggers a target, even when the handle was over one.
                int target = event.getActionMasked() == MotionEvent.ACTION_UP ? targetAt(x, y) : -1;
                // State is cleared before the listener runs, so a listener that redraws or
                // disables the view finds it at rest.
                grabbed = false;
                activeTarget = -1;
                invalidate();
                if (onTriggerListener != null) {
                    // Order of calls: released, then state 0, then the trigger when a target was
                    // hit, then the finish call.
                    onTriggerListener.onReleased(this, 0);
                    onTriggerListener.onGrabbedStateChange(this, 0);
                    if (target != -1) {
                        onTriggerListener.onTrigger(this, target);
                    }
                    onTriggerListener.onFinishFinalAnimation();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no listener nothing at all is drawn, not even the handle.
        if (onTriggerListener == null) {
            return;
        }
        for (int i = 0; i < TARGET_COUNT; i++) {
            if (labels[i] == null) {
                continue;
            }
            targetPaint.setColor(TARGET_COLORS[i]);
            // The target under the dragged handle is drawn opaque and the others at alpha 150 of
            // 255.
            targetPaint.setAlpha(i == activeTarget ? 255 : 150);
            canvas.drawCircle(targetX(i), targetY(i), handleRadius(), targetPaint);
            // The label sits one text size below the target's lower edge.
            canvas.drawText(labels[i], targetX(i), targetY(i) + handleRadius() + labelPaint.getTextSize(), labelPaint);
        }
        // The handle follows the finger while grabbed and returns to the centre otherwise.
        canvas.drawCircle(grabbed ? handleX : centerX(), grabbed ? handleY : centerY(), handleRadius(), handlePaint);
    }

    public interface OnTriggerListener {
        void onGrabbed(View view, int handle);

        void onReleased(View view, int handle);

        void onTrigger(View view, int target);

        void onGrabbedStateChange(View view, int handle);

        void onFinishFinalAnimation();
    }
}
