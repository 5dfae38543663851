/*
 * Draws round avatar bitmaps. Each builder clears a transparent bitmap of the requested size and
 * fills an oval in the border color. It then draws either a white initial letter or a padded,
 * centered resource image over the oval. createLetterAvatar falls back to createImageAvatar with
 * the default person drawable when the text is empty. toCircleBitmap instead masks an existing
 * bitmap to an oval. A null context or a zero width or height makes the builders throw a plain
 * Exception whose message starts with TAG.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import net.vtr.softphone.R;

public class AvatarBitmaps {
    private static final String TAG = "duv";

    /**
     * Returns a width x height ARGB_4444 bitmap: a borderColor oval with the upper-cased first
     * character of text centered on it in white. circlePadding is used only by the image fallback.
     */
    public static Bitmap createLetterAvatar(Context context, int width, int height, int borderColor, String text, int circlePadding) throws Exception {
        Bitmap output = null;

        if (null == context) {
            throw (new Exception(TAG + " Context cannot be null"));
        } else if ((0 == width) || (0 == height)) {
            throw (new Exception(TAG + " Width and height need to be > 0"));
        } else if (ValueChecks.isEmptyText(text)) {
            // Empty text has no letter to draw, so the scaled default person drawable is shown
            // instead, with the same border color and padding.
            return (createImageAvatar(context, width, height, borderColor, circlePadding, R.drawable.ab_person));
        } else {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Fills the bitmap fully transparent, so the corners outside the oval stay
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(borderColor);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            // Canvases at least 40 px tall leave 40 px of room: a 120 px avatar gets 80 px text,
            // while a 30 px one uses its full 30 px height.
            if (canvas.getHeight() < 40) {
                textPaint.setTextSize(canvas.getHeight());
            } else {
                textPaint.setTextSize(canvas.getHeight() - 40);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Integer division, so a width of 101 centers at 50.0; with Align.CENTER this x is the
            // glyph's horizontal middle.
            float x = canvas.getWidth() / 2;
            float y = canvas.getHeight() / 2;

            Rect bounds = new Rect();
            textPaint.getTextBounds(text.substring(0, 1).toUpperCase(), 0, 1, bounds);
            // drawText takes a baseline, so moving it down by half the glyph's bounds height
            // centers the letter vertically; for a 120 px canvas and bounds 58 px tall, y becomes
            // 60 + 29 = 89.
            y = y + (Math.abs(bounds.height()) / 2);

            canvas.drawText(text.substring(0, 1).toUpperCase(), x, y, textPaint);

        }
        return output;
    }

    /**
     * Returns a width x height ARGB_4444 bitmap with a borderColor oval behind drawable
     * resourceId. The drawable is scaled to (width - circlePadding) x (height - circlePadding),
     * ignoring its aspect ratio, so circlePadding must stay below both sizes.
     */
    public static Bitmap createImageAvatar(Context context, int width, int height, int borderColor, int circlePadding, int resourceId) throws Exception {
        Bitmap output = null;

        if (null == context) {
            throw (new Exception(TAG + " Context cannot be null"));
        } else if ((0 == width) || (0 == height)) {
            throw (new Exception(TAG + " Width and height need to be > 0"));
        } else {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);

            Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(borderColor);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            Paint bitmapPaint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Bitmap scaledResult = Bitmap.createScaledBitmap(src, (canvas.getWidth() - circlePadding), (canvas.getHeight() - circlePadding), true);

            // Centering: for width 100 and padding 10 the image is 90 px wide and starts at 50 -
            // 45 = 5, so the oval shows only in that margin or where the image is transparent.
            canvas.drawBitmap(scaledResult, (canvas.getWidth() / 2) - (scaledResult.getWidth() / 2), (canvas.getHeight() / 2) - (scaledResult.getHeight() / 2), bitmapPaint);

        }

        return (output);

    }

    /**
     * Produces the same oval-plus-centered-image result as createImageAvatar, but takes resourceId
     * before circlePadding.
     */
    private static Bitmap createResourceAvatar(Context context, int width, int height, int borderColor, int resourceId, int circlePadding) throws Exception {
        Bitmap output = null;

        if (null == context) {
            throw (new Exception(TAG + " Context cannot be null"));
        } else if ((0 == width) || (0 == height)) {
            throw (new Exception(TAG + " Width and height need to be > 0"));
        } else {
            // Create output
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);

            // Decode resource as bitmap 
            Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);

            // Paint and rect objects
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);
            RectF bigRect = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(borderColor);
            canvas.drawOval(bigRect, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Paint for the resource bitmap  
            Paint bitmapPaint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            Bitmap scaledResult = Bitmap.createScaledBitmap(src, canvas.getWidth() - circlePadding, canvas.getHeight() - circlePadding, true);
            canvas.drawBitmap(scaledResult, (canvas.getWidth() / 2) - (scaledResult.getWidth() / 2), (canvas.getHeight() / 2) - (scaledResult.getHeight() / 2), bitmapPaint);

        }
        return output;
    }

    /**
     * Masks bmp to the oval inscribed in its bounds, returning a same-sized ARGB_8888 bitmap with
     * transparent corners, or null for null input.
     */
    public static Bitmap toCircleBitmap(Bitmap bmp) {
        Bitmap output = null;

        if (null == bmp) {
            return null;
        }

        // Create output
        output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Paint and rect objects 
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        RectF bigRect = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The oval's color never appears; the oval serves only as the alpha mask for the SRC_IN
        // draw below.
        canvas.drawOval(bigRect, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the oval is opaque, so the corners are cut away.
        canvas.drawBitmap(bmp, rect, rect, paint);

        // The input is recycled, so callers must use only the returned bitmap afterwards.
        bmp.recycle();

        return output;
    }

}
