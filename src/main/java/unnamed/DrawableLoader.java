/*
 * Static helper that loads a drawable through ContextCompat and returns a mutated copy, or null
 * when the resource yields no drawable; the class cannot be instantiated.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads a drawable resource as an own copy, so tinting one key's background leaves the others as
 * they are.
 */
public final class DrawableLoader {

    private DrawableLoader() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return drawable != null ? drawable.mutate() : null;
    }
}
