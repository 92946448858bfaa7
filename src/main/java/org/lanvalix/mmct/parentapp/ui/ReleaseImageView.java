package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * ReleaseImageView is an extension of ImageView which provides release() method
 * to release image's bitmap from memory. A PhotoViewAttacher from the PhotoView library
 * may be attached to this view.
 */
public class ReleaseImageView extends ImageView {
    /**
     * An instance of PhotoViewAttacher from the PhotoView library
     */
    private PhotoViewAttacher mAttacher;

    public ReleaseImageView(Context context) {
        this(context, null);
    }

    public ReleaseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReleaseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }

    /**
     * Force to release the memory used by this view including
     * those used by any attached PhotoViewAttacher
     */
    public void release() {
        // Glide.clearMemory empties Glide's memory cache for the whole app, not just this view,
        // and must run on the main thread.
        if (mAttacher != null)
            mAttacher.cleanup();
        Glide.clear(this);
        Glide.get(getContext()).clearMemory();
        // Only a BitmapDrawable is recycled; other drawables are left alone. The image is removed before
        // recycling so the view never draws a recycled bitmap.
        BitmapDrawable bitmapDrawable = this.getDrawable() instanceof BitmapDrawable
                ? (BitmapDrawable) this.getDrawable() : null;
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                this.setImageResource(0);
                bitmap.recycle();
            }
        }
    }
}
