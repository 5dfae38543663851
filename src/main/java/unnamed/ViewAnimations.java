/*
 * Fades views in and out with the view's property animator and shares one decelerating
 * interpolator. Each call first cancels any fade still running on the view, so a quick show after
 * a hide, or the reverse, starts from the latest request.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Small view animations of the dialpad: the key slide-in interpolator and fades in and out.
 */
public final class ViewAnimations {

    public static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);
    private static final int FADE_DURATION = 200;

    private ViewAnimations() {
    }

    /**
     * Fades the view in from transparent and leaves it VISIBLE.
     */
    public static void show(final View view) {
        if (view == null) return;
        // Cancelling first also stops a pending hide, whose end action would otherwise make the
        // view INVISIBLE after this show.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener drops any listener left on the view's reused animator.
        view.animate().alpha(1f).setDuration(FADE_DURATION).setInterpolator(INTERPOLATOR).setListener(null).start();
    }

    /**
     * Fades the view out and leaves it INVISIBLE, so the layout keeps its space.
     */
    public static void hide(final View view) {
        if (view == null) return;
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(FADE_DURATION).setInterpolator(INTERPOLATOR)
                .withEndAction(() -> {
                    view.setVisibility(View.INVISIBLE);
                    // Alpha returns to 1 once the view is hidden, so a later plain
                    // setVisibility(VISIBLE) shows it fully opaque.
                    view.setAlpha(1f);
                }).start();
    }
}
