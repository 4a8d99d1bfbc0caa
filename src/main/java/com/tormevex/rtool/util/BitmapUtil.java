/*
 * Decodes in two passes: the first reads only the image size, and the second decodes the pixels
 * using a power-of-two sample size. That size is chosen so the long side comes out at 1024 or
 * less.
 */
package com.tormevex.rtool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images from a file path or a resource, scaled down to at most MAX_SIDE pixels on the long side.
 */
public class BitmapUtil {
    private static final int MAX_SIDE = 1024;

    public static Bitmap loadBitmap(Context context, String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // In bounds-only mode the decoder fills outWidth and outHeight without allocating any
        // pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = sampleSize(opts);
        // This flag has to be cleared, or the second decode would also return only bounds.
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, opts);
        opts.inSampleSize = sampleSize(opts);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, opts);
    }

    private static int sampleSize(BitmapFactory.Options opts) {
        int size = 1;
        // For a 3000x2000 image: 3000/1 and 3000/2 exceed 1024, 3000/4 = 750 does not, so the
        // result is 4; if decoding failed, the sizes are -1 and the result is 1.
        while (Math.max(opts.outWidth, opts.outHeight) / size > MAX_SIDE) {
            size *= 2;
        }
        return size;
    }
}
