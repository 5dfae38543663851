/*
 * The constructor both styles the badge and rewires the view tree. It takes the target's index and
 * layout params in its parent, swaps in a FrameLayout, and puts the target full size underneath
 * with the badge on top. Building a second badge for the same target wraps it in another frame.
 * showBadge and hideBadge only change visibility and optionally play the given animation; the text
 * is set by the caller through the TextView methods.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.vtr.softphone.R;

/**
 * Counter badge laid over the top end corner of a tab view. The target is moved into a frame that
 * takes its place (and layout params) in the parent, with the badge on top; the badge starts
 * hidden.
 */
public final class TabBadgeView extends TextView {

    private final View target;

    public TabBadgeView(final Context context, final View target) {
        super(context);
        this.target = target;

        // Sizes below are in dp converted to pixels with this factor. At density 2, the 18 dp
        // height is 36 px.
        final float density = context.getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        final GradientDrawable background = new GradientDrawable();
        // A radius of 9 dp is half the 18 dp height and minimum width, so one digit shows as a
        // circle and longer counts as a pill.
        background.setCornerRadius(9 * density);
        background.setColor(ContextCompat.getColor(context, R.color.accentColor));
        setBackground(background);
        // Starts hidden until showBadge is called.
        setVisibility(View.GONE);

        final FrameLayout container = new FrameLayout(context);
        final ViewGroup parent = (ViewGroup) target.getParent();
        // With no parent, the frame stays unattached and the caller must add target.getParent() to
        // the layout.
        if (parent != null) {
            final int index = parent.indexOfChild(target);
            final ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(container, index, params);
        }
        // The target is added only after it has been removed from its old parent, because a view
        // can have just one parent.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density), Gravity.TOP | Gravity.END);
        // The badge sits 4 dp below the top and 8 dp in from the end edge.
        badgeParams.setMargins(0, (int) (4 * density), (int) (8 * density), 0);
        container.addView(this, badgeParams);
    }

    public final View getTarget() {
        return target;
    }

    public final void showBadge(final boolean animate, final Animation animation) {
        // Made visible before the animation starts, so the animation plays on a shown view.
        setVisibility(View.VISIBLE);
        if (animate && animation != null) {
            startAnimation(animation);
        }
    }

    public final void hideBadge(final boolean animate, final Animation animation) {
        if (animate && animation != null) {
            startAnimation(animation);
        }
        setVisibility(View.GONE);
    }
}
