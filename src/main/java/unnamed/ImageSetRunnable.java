/*
 * Applies a loaded bitmap to an ImageRequest's image view with a fade-in animation when run; a
 * null bitmap leaves everything untouched. When the request has a container, the container is made
 * visible and animated instead of the view itself.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;

import net.vtr.softphone.R;

final class ImageSetRunnable implements Runnable {
    private final Bitmap bitmap;
    private final ImageRequest holder;

    ImageSetRunnable(Bitmap b, ImageRequest p) {
        bitmap = b;
        holder = p;
    }

    @Override
    public final void run() {

        if (bitmap != null) {
            if (holder.container == null) {
                holder.view.setAnimation(AnimationUtils.loadAnimation(holder.view.getContext(), R.anim.fade_in_image));
                holder.view.setImageBitmap(this.bitmap);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.container.setAnimation(AnimationUtils.loadAnimation(holder.view.getContext(), R.anim.fade_in_image));
                holder.view.setImageBitmap(this.bitmap);
            }
        }
    }
}
