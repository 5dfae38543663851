/*
 * Shows one bitmap through the product of two matrices. The base matrix fits the bitmap into the
 * view and centres it, and the supp matrix adds the user's zoom and pan on top. Every change
 * rebuilds the image matrix from both through getImageViewMatrix, and zooming or panning then
 * calls center to pull the image back into place. The base matrix is recomputed when a bitmap is
 * set or the layout changes size. The supp matrix survives layout changes but is cleared by
 * setImageBitmapReset.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of ImageViewTouch: shows one bitmap through an image matrix that fits it into the view
 * (base matrix) and a second matrix that holds the user's zoom and pan (supp matrix).
 * Scale 1 is the fitted image; the image is kept centred or edge to edge while panning.
 */
public class ZoomImageViewBase extends ImageView {
    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    /**
     * getImageViewMatrix hands out this same object every time, so its contents change on the next
     * call.
     */
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    protected final RotatedBitmap bitmapDisplayed = new RotatedBitmap(null, 0);
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Upper limit for the supp scale, set by updateBaseMatrix; it stays 1 until a bitmap has been
     * fitted into a sized view.
     */
    protected float maxZoom = 1f;

    public ZoomImageViewBase(Context context) {
        super(context);
        initDetectors();
    }

    public ZoomImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors();
    }

    public void initDetectors() {
        // ImageView only applies setImageMatrix when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Called after a new bitmap has been set; zoomed tells whether the user zoom was kept.
     */
    public void onImageChanged(RotatedBitmap bitmap, boolean zoomed) {
    }

    public void setImageBitmapReset(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        bitmapDisplayed.setRotation(0);
        bitmapDisplayed.setBitmap(bitmap);
        // The supp matrix is cleared before the base matrix is rebuilt, so a new bitmap always
        // starts at scale 1, unzoomed and centred.
        suppMatrix.reset();
        updateBaseMatrix();
        onImageChanged(bitmapDisplayed, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real size change refits the base matrix; the user's zoom is kept, and
        // onImageChanged is told whether it differs from 1.
        if (changed && bitmapDisplayed.bitmap != null) {
            updateBaseMatrix();
            onImageChanged(bitmapDisplayed, getScale() != 1f);
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // With no bitmap, or before the view has a size, there is nothing to fit: the base matrix
        // stays identity and zoom is capped at 1.
        if (bitmapDisplayed.bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            maxZoom = 1f;
            setImageMatrix(getImageViewMatrix());
            return;
        }
        float w = bitmapDisplayed.rotatedWidth;
        float h = bitmapDisplayed.rotatedHeight;
        // The image is fitted inside the view: a 2000x1000 bitmap in a 1000x1000 view gives
        // min(0.5, 1) = 0.5, and the translation centres the 1000x500 result with 250 pixels above
        // and below.
        float scale = Math.min(viewWidth / w, viewHeight / h);
        baseMatrix.set(bitmapDisplayed.getMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
        // The image may be enlarged until one bitmap pixel takes four screen pixels, but at least
        // to three times the fitted size.
        maxZoom = Math.max(3f, 4f / scale);
        setImageMatrix(getImageViewMatrix());
    }

    protected Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // Only the X scale of the supp matrix is read, which equals the zoom while both axes are
        // scaled alike, as zoomTo does; 1 means the fitted size.
        return matrixValues[Matrix.MSCALE_X];
    }

    public void restoreMinScale() {
        setScale(1f);
    }

    public void setScale(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        if (scale > maxZoom) scale = maxZoom;
        // The supp matrix is scaled by the ratio to the current scale, so zooming from 2 to 3
        // multiplies it by 1.5 around the given point.
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    /**
     * Zooms step by step on the main thread, reaching the scale after durationMs.
     */
    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final long startTime = SystemClock.uptimeMillis();
        final float oldScale = getScale();
        // The zoom is linear in time. Each step uses the elapsed time rather than a step count, so
        // late frames catch up, and capping the elapsed time at durationMs makes the last step
        // land on the target, still limited by maxZoom.
        final float incrementPerMs = (scale - oldScale) / durationMs;

        handler.post(new Runnable() {
            @Override
            public void run() {
                float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
                if (currentMs < durationMs) {
                    // one step per display frame
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    public void translateBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    public void panBy(float dx, float dy) {
        translateBy(dx, dy);
    }

    /**
     * Keeps the image centred on an axis where it is smaller than the view and without a gap at
     * the edges on an axis where it is larger.
     */
    private void center() {
        if (bitmapDisplayed.bitmap == null) return;
        // The bitmap's own bounds are mapped through both matrices to find where it now sits in
        // the view.
        RectF rect = new RectF(0, 0, bitmapDisplayed.bitmap.getWidth(), bitmapDisplayed.bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float deltaX = 0;
        float deltaY = 0;

        if (rect.height() < viewHeight) {
            // A smaller image is centred: a 600 px tall image at top 100 in a 1000 px view moves
            // down 100, to top 200.
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            // A larger image closes a gap at the top first, and otherwise a gap at the bottom.
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        if (rect.width() < viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        if (deltaX != 0 || deltaY != 0) {
            suppMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(getImageViewMatrix());
        }
    }
}
