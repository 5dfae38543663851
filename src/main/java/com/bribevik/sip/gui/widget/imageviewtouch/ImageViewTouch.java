/*
 * Adds touch zooming and panning to the zoomable image view from its base class. Every touch event
 * goes first to a pinch detector and, when no pinch is running, to a gesture detector. Pinches
 * scale around the fingers' focus, and single-finger scrolls and fast flings move the image.
 * Double taps step the zoom up by zoomStep, then to the maximum, then back to 1. currentScale is
 * the scale that pinches multiply from, and zoomDirection is where the next double tap goes; both
 * listeners share them.
 */
package com.bribevik.sip.gui.widget.imageviewtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import unnamed.RotatedBitmap;
import unnamed.ZoomImageViewBase;

public class ImageViewTouch extends ZoomImageViewBase {
    /**
     * Lower bound for pinch and double-tap scales. A pinch may shrink the image slightly below 1,
     * and lifting the finger restores the minimum scale.
     */
    static final float MIN_SCALE = 0.9f;
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    protected int touchSlop;
    protected float currentScale;

    protected ScaleListener scaleListener;
    protected GestureListener gestureListener;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void initDetectors() {
        super.initDetectors();
        touchSlop = ViewConfiguration.getTouchSlop();
        gestureListener = new GestureListener();
        scaleListener = new ScaleListener();
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        // Start at scale 1, with the next double tap zooming in.
        currentScale = 1.0f;
        zoomDirection = 1;
    }

    protected float zoomStep;
    protected int zoomDirection;

    @Override
    public final void onImageChanged(RotatedBitmap bitmap, boolean zoomed) {
        super.onImageChanged(bitmap, zoomed);
        // Recomputed whenever the image changes, so double-tap steps stay a third of the current
        // maximum zoom.
        zoomStep = getMaxZoom() / 3f;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        super.setImageBitmapReset(bitmap);
        zoomStep = getMaxZoom() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event. The gesture detector is skipped while a pinch runs,
        // so a two-finger move is not also read as a scroll or double tap.
        scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }

        int action = event.getAction();
        int actionKey = action & MotionEvent.ACTION_MASK;

        if (actionKey == MotionEvent.ACTION_UP) {
            // A pinch can leave the scale between MIN_SCALE and 1; on finger lift it is snapped
            // back.
            if(getScale() < 1) {
                restoreMinScale();
            }
        }

        return true;
    }

    @Override
    public final void setScale(float scale) {
        super.setScale(scale);
        // While a pinch runs, onScale keeps currentScale itself, so setScale calls made
        // mid-gesture do not overwrite it.
        if (!scaleDetector.isInProgress()) {
            currentScale = scale;
        }
    }

    /**
     * Moves up in zoomStep increments, jumps to maxZoom once two more steps would pass it, then
     * returns to 1. Example with maxZoom 3 and zoomStep 1: from 1, 1+2 <= 3 gives 2. From 2, 2+2 >
     * 3 gives 3 and flips the direction. The next call gives 1.
     */
    protected final float nextZoomStep(float scale, float maxZoom ) {
        float nextZoom;
        if ( zoomDirection == 1 ) {
            if (( scale + ( zoomStep * 2 )) <= maxZoom ) {
                nextZoom = scale + zoomStep;
            } else {
                nextZoom = maxZoom;
                zoomDirection = -1;
            }
        } else {
            nextZoom = 1.0f;
            zoomDirection = 1;
        }

        return nextZoom;
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            float nextScale = nextZoomStep( scale, getMaxZoom() );
            nextScale = Math.min(getMaxZoom(), Math.max(nextScale, MIN_SCALE));
            currentScale = nextScale;
            zoomTo(nextScale, e.getX(), e.getY(), 200);
            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ( null == e1 || null == e2 ) return false;
            if ( e1.getPointerCount() > 1 || e2.getPointerCount() > 1 ) return false;
            if ( scaleDetector.isInProgress() ) return false;
            if ( getScale() == 1f ) return false;
            translateBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ( null == e1 || null == e2 ) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;

            if (scaleDetector.isInProgress()) return false;

            // The pan is half the distance between the down event and the final event, so a
            // 300-pixel swipe moves the image 150 pixels. It happens only when either velocity
            // exceeds 800.
            float dx = (e2.getX() - e1.getX()) / 2;
            float dy = (e2.getY() - e1.getY()) / 2;

            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                panBy(dx, dy);
                invalidate();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float spandiff = detector.getPreviousSpan();
            float mScaleFactor = detector.getScaleFactor();

            // The pinch factor is applied to currentScale, not getScale(), and the result is
            // clamped between MIN_SCALE and the maximum zoom; for example, 2 times 1.1 gives 2.2.
            // A pinch also resets the double-tap cycle to zoom in.
            final float deltaScale = currentScale * mScaleFactor;
            float mCurrentScale = Math.min(getMaxZoom(), Math.max(deltaScale, MIN_SCALE));

            zoomTo( mCurrentScale, detector.getFocusX(), detector.getFocusY());
            currentScale = Math.min(getMaxZoom(), Math.max(mCurrentScale, MIN_SCALE));
            zoomDirection = 1;
            invalidate();

            return true;
        }

    }

}
