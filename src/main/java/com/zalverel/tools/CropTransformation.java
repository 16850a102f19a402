/*
 * A Glide transformation that always draws onto a bitmap of the constructor's width and height,
 * taken from the pool or created when the pool has none, and ignores the outWidth and outHeight
 * Glide passes in; getId keys the cached result by the same three settings.
 */
package com.zalverel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/** Scales the image to cover width x height and crops it, keeping top, centre or bottom. */
public class CropTransformation extends BitmapTransformation {

    public enum CropType { TOP, CENTER, BOTTOM }

    private final int width;
    private final int height;
    private final CropType cropType;

    public CropTransformation(Context context, int width, int height, CropType cropType) {
        super(context);
        this.width = width;
        this.height = height;
        this.cropType = cropType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = pool.get(width, height, config);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, config);
        }
        // The larger ratio makes the image cover both sides: a 200x100 source into 100x100 gives
        // max(0.5, 1) = 1, so it is drawn 200x100 with left = (100 - 200) / 2 = -50.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (width - scaledWidth) / 2;
        // BOTTOM puts the lower edges flush: a scaled height of 150 on a 100 canvas gives top =
        // -50.
        float top = cropType == CropType.TOP ? 0 : cropType == CropType.CENTER ? (height - scaledHeight) / 2 : height - scaledHeight;
        new Canvas(bitmap).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return bitmap;
    }

    @Override
    public String getId() {
        // Glide caches results by this id, so it has to include every field that changes the
        // output.
        return "CropTransformation(width=" + width + ", height=" + height + ", cropType=" + cropType + ")";
    }
}
