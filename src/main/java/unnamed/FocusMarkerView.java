/*
 * Animates a marker at the point the user touches and records that point. Touch events go through
 * a GestureDetector whose callbacks set tapDetected and focusAction (TAP or LONG_TAP);
 * onTouchEvent then copies the coordinates into the single touch point. showAt centres the marker
 * on a point, pops it from 1.36 scale down to 1 while growing the fill, and schedules hideRunnable
 * two seconds after the fill animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Widget to control the behaviour of the focus manager marker.
 */
public final class FocusMarkerView extends TouchFocusBase {
    public ImageView fillView;
    public FrameLayout markerContainer;
    private boolean tapDetected;
    /**
     * Posted by showAt and removed at the start of the next showAt, so an earlier schedule cannot
     * hide a newer marker.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            FocusMarkerView.this.hideMarker(false);
        }
    };
    private GestureDetector gestureDetector;

    public FocusMarkerView(Context context) {
        super(context);
    }

    @Override
    protected final void setup(Context context) {
        super.setup(context);
        this.touchPoints = new PointF[]{new PointF(0.0f, 0.0f)};
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent event) {
                FocusMarkerView.this.tapDetected = true;
                FocusMarkerView.this.focusAction = FocusAction.TAP;
                return true;
            }

            @Override
            public final void onLongPress(MotionEvent event) {
                FocusMarkerView.this.tapDetected = true;
                FocusMarkerView.this.focusAction = FocusAction.LONG_TAP;
            }
        });
        this.gestureDetector.setIsLongpressEnabled(true);
        LayoutInflater.from(getContext()).inflate(R.layout.cameraview_layout_focus_marker, this);
        this.markerContainer = (FrameLayout) findViewById(R.id.focusMarkerContainer);
        this.fillView = (ImageView) findViewById(R.id.fill);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!this.enabled) {
            return false;
        }
        // Action 0 is MotionEvent.ACTION_DOWN; clearing the flag at the start of each gesture
        // keeps a previous tap from claiming this one.
        if (event.getAction() == 0) {
            this.tapDetected = false;
        }
        this.gestureDetector.onTouchEvent(event);
        // The event is consumed only once a tap or long press is recognised, and the stored point
        // is overwritten in place rather than reallocated.
        if (this.tapDetected) {
            this.touchPoints[0].x = event.getX();
            this.touchPoints[0].y = event.getY();
            return true;
        }
        return false;
    }

    private void showAt(PointF focusPoint) {
        removeCallbacks(this.hideRunnable);
        this.markerContainer.clearAnimation();
        this.fillView.clearAnimation();
        // Half the width is taken in integer arithmetic before conversion and used for both axes;
        // for a point (400, 300) and an 80-pixel container the translation is (360, 260).
        int left = (int) (focusPoint.x - ((float) (this.markerContainer.getWidth() / 2)));
        int top = (int) (focusPoint.y - ((float) (this.markerContainer.getWidth() / 2)));
        this.markerContainer.setTranslationX((float) left);
        this.markerContainer.setTranslationY((float) top);
        this.markerContainer.setScaleX(1.36f);
        this.markerContainer.setScaleY(1.36f);
        this.markerContainer.setAlpha(1.0f);
        this.fillView.setScaleX(0.0f);
        this.fillView.setScaleY(0.0f);
        this.fillView.setAlpha(1.0f);
        animateView(this.markerContainer, 1.0f, 1.0f, 300, 0, null);
        animateView(this.fillView, 1.0f, 1.0f, 300, 0, new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FocusMarkerView.this.postDelayed(FocusMarkerView.this.hideRunnable, 2000);
            }
        });
    }

    public final void hideMarker(boolean immediately) {
        if (immediately) {
            animateView(this.markerContainer, 1.0f, 0.0f, 500, 0, null);
            animateView(this.fillView, 1.0f, 0.0f, 500, 0, null);
            return;
        }
        // The gradual hide shrinks the fill to nothing, enlarges the container back to 1.36, then
        // after a one-second delay fades it out over 200 ms.
        animateView(this.fillView, 0.0f, 0.0f, 500, 0, null);
        animateView(this.markerContainer, 1.36f, 1.0f, 500, 0, new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FocusMarkerView.animateView(FocusMarkerView.this.markerContainer, 1.36f, 0.0f, 200, 1000, null);
            }
        });
    }

    public static void animateView(View view, float scale, float alpha, long duration, long delay, Animator.AnimatorListener listener) {
        ViewPropertyAnimator animate = view.animate();
        // view.animate() returns the view's reused animator, so passing a null listener also
        // removes any listener left by an earlier call.
        animate.scaleX(scale).scaleY(scale).alpha(alpha).setDuration(duration).setStartDelay(delay).setListener(listener).start();
    }

    @Override
    public final float computeScale(float offset, float minScale, float maxScale) {
        return 0.0f;
    }
}
