/*
 * Lazily created singleton that caches ten theme colors from resources and builds state-dependent
 * drawables from them. initColors loads the colors once. Code that reads the colors field (the
 * pressed-state drawable, the button background, the action bar background) needs it to have run;
 * applyBackground and applyActionBarBackground call it themselves. SelectedStateDrawable and
 * PressedStateDrawable are inner classes that swap a color filter as the view state changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import net.vtr.softphone.R;

/**
 * Helper class to generate various drawables used in themes.
 *
 */
public final class ThemeDrawables {

    private static ThemeDrawables instance;
    /**
     * Null until initColors runs; afterwards it holds COLOR_COUNT entries addressed by the INDEX_
     * constants.
     */
    private int[] colors = null;

    private ThemeDrawables() {}

    public static ThemeDrawables getInstance() {
        if (instance == null) {
            instance = new ThemeDrawables();
        }
        return instance;
    }

    /**
     * Positions in colors. A new color needs an index below COLOR_COUNT, a larger COLOR_COUNT and
     * a matching line in loadColors.
     */
    public static final int INDEX_PRIMARY = 0;
    public static final int INDEX_SECONDARY = 1;
    public static final int INDEX_PRIMARY_LIGHT = 2;
    public static final int INDEX_TEXT_PRIMARY = 3;
    public static final int INDEX_TEXT_SECONDARY = 4;
    public static final int INDEX_ACCENT = 5;
    public static final int INDEX_DIVIDER = 6;
    public static final int INDEX_DIVIDER_DARK = 7;
    public static final int INDEX_BACKGROUND = 8;
    public static final int INDEX_TAB_BACKGROUND = 9;
    private static final int COLOR_COUNT = 10;


    /**
     * Framework attribute ids. A negated id in a state spec matches only when that state is
     * absent.
     */
    private static final int STATE_FOCUSED = android.R.attr.state_focused;
    private static final int STATE_PRESSED = android.R.attr.state_pressed;
    private static final int STATE_WINDOW_FOCUSED = android.R.attr.state_window_focused;
    private static final int STATE_ENABLED = android.R.attr.state_enabled;
    private static final int STATE_ACTIVATED = android.R.attr.state_activated;
    private static final int STATE_SELECTED = android.R.attr.state_selected;
    private static final int STATE_CHECKED = android.R.attr.state_checked;

    /**
     * StateListDrawable which applies the normal or the selected color filter depending on the selected state.
     */
    public final class SelectedStateDrawable extends StateListDrawable
    {
        final int normalColor;
        final int selectedColor;

        public SelectedStateDrawable(int normalColor, int selectedColor) {
            this.normalColor = normalColor;
            this.selectedColor = selectedColor;
        }

        @Override
        public boolean onStateChange(int[] states)
        {
            boolean pressed = false;
            // getState() already holds the new set here, because Drawable.setState stores it
            // before calling onStateChange; the flag is set when state_selected is in that set.
            if (this.getState() != null && this.getState().length > 0) {
                for (int check : this.getState()) {
                    if (check == STATE_SELECTED) {
                        pressed = true;
                    }
                }
            }

            if (pressed) {
                // SRC_IN keeps the child's alpha and paints every visible pixel in one color, so
                // the drawable shows as a solid-color silhouette.
                super.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            } else {
                super.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }

            // The superclass call selects the child matching the new state and reports whether the
            // drawable changed.
            return super.onStateChange(states);
        }
    }

    /**
     * Pressed state drawable for filtering button icons in all themes.
     */
    public final class PressedStateDrawable extends StateListDrawable
    {
        @Override
        public boolean onStateChange(int[] states)
        {
            boolean pressed = false;
            if (this.getState() != null && this.getState().length > 0) {
                for (int check : this.getState()) {
                    if (check == STATE_PRESSED) {
                        pressed = true;
                    }
                }
            }

            // Reads colors from the outer instance, so initColors must have run before this
            // drawable sees a pressed state. When not pressed, the filter is cleared and the child
            // shows its own colors.
            if (pressed) {
                super.setColorFilter(colors[INDEX_PRIMARY], PorterDuff.Mode.SRC_IN);
            } else {
                super.clearColorFilter();
            }

            return super.onStateChange(states);
        }
    }

    /**
     * Load theme colors into the cached array.
     */
    private static int[] loadColors(Context context) {
        int[] loaded = new int[COLOR_COUNT];

        loaded[INDEX_PRIMARY] = ContextCompat.getColor(context, R.color.primaryColor);
        loaded[INDEX_SECONDARY] = ContextCompat.getColor(context, R.color.secondaryColor);
        loaded[INDEX_PRIMARY_LIGHT] = ContextCompat.getColor(context, R.color.primaryColorLight);
        loaded[INDEX_TEXT_PRIMARY] = ContextCompat.getColor(context, R.color.textColorPrimary);
        loaded[INDEX_TEXT_SECONDARY] = ContextCompat.getColor(context, R.color.textColorSecondary);
        loaded[INDEX_ACCENT] = ContextCompat.getColor(context, R.color.accentColor);
        loaded[INDEX_DIVIDER] = ContextCompat.getColor(context, R.color.dividerColor);
        loaded[INDEX_DIVIDER_DARK] = ContextCompat.getColor(context, R.color.dividerColor_dark);
        loaded[INDEX_BACKGROUND] = ContextCompat.getColor(context, R.color.background);
        loaded[INDEX_TAB_BACKGROUND] = ContextCompat.getColor(context, R.color.tab_background);

        return loaded;
    }

    /**
     * Create colors once; later calls keep the cached colors.
     */
    public void initColors(Context context) {
        // The first context wins; later calls never reload, even after a theme or configuration
        // change.
        if (colors != null) {
            return;
        }
        colors = loadColors(context);
    }

    /**
     * Load color from color array.
     */
    private int getColor(int color) {
        try {
            // An index outside 0..9, or an array that was never loaded, lands in the catch, which
            // logs and returns 0, a fully transparent color.
            return colors[color];
        } catch (Exception e) {
            Logger.logError(this, "Couldn't load theme color with id: %d", color);
            return 0;
        }
    }

    /**
     * Creates tinted drawable selector.
     */
    public StateListDrawable createTintedSelector(Drawable mutableDrawable, int normalColor, int selectedColor) {
        SelectedStateDrawable stateDrawable = new SelectedStateDrawable(normalColor, selectedColor);

        mutableDrawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        mutableDrawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        // Both entries hold the same drawable, and the empty spec matches any state, so the
        // visible change comes only from the filter that SelectedStateDrawable swaps on
        // state_selected.
        stateDrawable.addState(new int[]{android.R.attr.state_activated}, mutableDrawable);
        stateDrawable.addState(new int[]{}, mutableDrawable);

        return stateDrawable;
    }

    /**
     * Tints the drawable with the primary color.
     */
    private Drawable tintWithPrimary(Drawable drawable) {
        drawable.setColorFilter(colors[INDEX_PRIMARY], PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Updates button background colors.
     */
    private void applyBackground(Context context, ImageView button) {
        if (context == null || button == null) {
            return;
        }

        initColors(context);
        // setBackground exists from API 16; older devices take the deprecated
        // setBackgroundDrawable. Each call builds a new drawable for the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(createButtonBackground(context));
        } else {
            button.setBackgroundDrawable(createButtonBackground(context));
        }
    }

    /**
     * Creates custom drawable for buttons: primary tinted white_background when pressed, transparent otherwise.
     */
    private StateListDrawable createButtonBackground(Context context) {
        PressedStateDrawable stateDrawable = new PressedStateDrawable();
        ColorDrawable trans = new ColorDrawable(Color.TRANSPARENT);

        Drawable backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.white_background);
        // Tinted here once; PressedStateDrawable also applies the primary filter to the whole
        // container while pressed.
        backgroundDrawable.setColorFilter(colors[INDEX_PRIMARY], PorterDuff.Mode.SRC_IN);

        // StateListDrawable uses the first entry whose spec matches, so order matters. While the
        // window is not focused the button stays transparent even if pressed; otherwise a press
        // shows the primary-tinted background, and the empty spec at the end catches every other
        // state.
        stateDrawable.addState(new int[]{-STATE_WINDOW_FOCUSED, STATE_ENABLED }, trans);
        stateDrawable.addState(new int[]{-STATE_WINDOW_FOCUSED, -STATE_ENABLED }, trans);
        stateDrawable.addState(new int[]{ STATE_PRESSED }, backgroundDrawable);
        stateDrawable.addState(new int[]{ STATE_FOCUSED, STATE_ENABLED }, trans);
        stateDrawable.addState(new int[]{ STATE_ENABLED }, trans);
        stateDrawable.addState(new int[]{ STATE_FOCUSED }, trans);
        stateDrawable.addState(new int[]{}, trans);

        return stateDrawable;
    }

    /**
     * Apply the primary color as background of the action bar.
     */
    public void applyActionBarBackground(Context context, ActionBar activeActionsBar) {
        if (activeActionsBar == null) {
            return;
        }

        // Unlike applyBackground, this does not null-check the context; the context is only read
        // when the colors are not loaded yet.
        initColors(context);
        ColorDrawable primaryDrawable = new ColorDrawable(colors[INDEX_PRIMARY]);
        activeActionsBar.setBackgroundDrawable(primaryDrawable);
    }

}
