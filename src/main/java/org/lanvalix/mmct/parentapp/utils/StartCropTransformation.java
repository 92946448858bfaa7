/*
 * Glide transformation that scales a bitmap to cover the requested size and keeps its top-left
 * part, drawing into a pooled bitmap when one is available.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class StartCropTransformation extends BitmapTransformation {

    public StartCropTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The pooled bitmap is fetched before it is known whether it is needed; the check at the
        // end puts it back if it goes unused.
        Bitmap recycled = pool.get(outWidth, outHeight, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.RGB_565);
        Bitmap result = toTransform;

        // Scale so the image covers the whole output, then draw it from the
        // top-left corner; whatever overflows on the right or bottom is cropped.
        if (toTransform.getWidth() != outWidth || toTransform.getHeight() != outHeight) {
            Matrix m = new Matrix();
            float scale;

            // This cross-multiplied test finds a source that is relatively wider, so matching
            // heights makes the width overflow; 400x200 into 100x100 gives 40000 > 20000, and
            // scale 0.5 yields 200x100 with the right half cropped.
            if (toTransform.getWidth() * outHeight > toTransform.getHeight() * outWidth) {
                scale = (float) outHeight / (float) toTransform.getHeight();
            } else {
                scale = (float) outWidth / (float) toTransform.getWidth();
            }
            m.setScale(scale, scale);

            Bitmap transformed;
            if (recycled != null) {
                transformed = recycled;
            } else {
                transformed = Bitmap.createBitmap(outWidth, outHeight, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.RGB_565);
            }
            if (transformed != null) {
                transformed.setHasAlpha(toTransform.hasAlpha());
            }

            Canvas canvas = new Canvas(transformed);
            Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(toTransform, m, paint);
            result = transformed;
        }
        // When the source already matched the size, the pooled bitmap goes unused; if the pool
        // refuses it, it is recycled directly.
        if (recycled != null && recycled != result && !pool.put(recycled)) {
            recycled.recycle();
        }

        return result;
    }

    @Override
    public String getId() {
        // Glide uses this string to identify the transformation in its cache keys, so it must
        // differ from other transformations' ids.
        return "StartCrop.com.bumptech.glide.load.resource.bitmap";
    }

}
