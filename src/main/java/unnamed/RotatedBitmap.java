/*
 * Holds a bitmap with a rotation angle and derives the size of its rotated bounding box and a
 * matrix that draws it rotated. setBitmap and setRotation both refresh the cached rotatedWidth and
 * rotatedHeight through computeBounds, and getMatrix reads those cached sizes, so until a bitmap
 * is set they stay zero.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public final class RotatedBitmap {
	Bitmap bitmap;
	int rotatedWidth;
	int rotatedHeight;

	private int originalWidth;
    private int originalHeight;
    private int rotation;

	public RotatedBitmap(Bitmap bitmap, int rotation) {
		// Reduced modulo 360 here, while setRotation stores the raw value and getRotation reduces
		// it on read.
		this.rotation = rotation % 360;

		setBitmap(bitmap);
	}
	
	public final void setRotation(int rotation) {
		this.rotation = rotation;
		
		computeBounds();
	}
	
	public final int getRotation() {
		return this.rotation % 360;
	}
	
	private Bitmap getBitmap() {
		return this.bitmap;
	}

	public final void setBitmap(Bitmap bitmap) {
		// A null bitmap is stored, but the previous dimensions and bounds are kept.
		this.bitmap = bitmap;
		if(this.bitmap != null) {
			this.originalWidth = bitmap.getWidth();
			this.originalHeight = bitmap.getHeight();

			computeBounds();
		}
	}

	private void computeBounds() {
		Matrix matrix = new Matrix();
		matrix.preTranslate(-this.originalWidth / 2, -this.originalHeight / 2);
		matrix.postRotate(this.rotation);
		matrix.postTranslate(this.originalWidth / 2, this.originalWidth / 2);

		RectF newBounds = new RectF(0, 0, this.originalWidth, this.originalHeight);
		// Only the size of the mapped rectangle is used: a 100x50 bitmap at 90 degrees gives
		// 50x100.
		matrix.mapRect(newBounds);

		this.rotatedWidth = (int) newBounds.width();
		this.rotatedHeight = (int) newBounds.height();
	}

	public final Matrix getMatrix() {
		Matrix matrix = new Matrix();
		if(this.rotation != 0) {
			matrix.preTranslate(-this.originalWidth / 2, -this.originalHeight / 2);
			matrix.postRotate(this.rotation);
			matrix.postTranslate(this.rotatedWidth / 2, this.rotatedHeight / 2);
		}
		return matrix;
	}

	private int getRotatedHeight() {
		return this.rotatedHeight;
	}

	private int getRotatedWidth() {
		return this.rotatedWidth;
	}

	private void recycleBitmap() {
		if(this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}
}
