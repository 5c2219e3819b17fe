/*
 * Glide bitmap transformation that center-crops to the requested size and then rounds the corners,
 * with the radius converted from dp to px once in the constructor. equals, hashCode and the disk
 * cache key all include that px radius, so two instances with different radii get different cache
 * keys.
 */
package com.ts.transer.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation: center crop, then rounded corners of radius dp.
 */
public class GlideCenterCropRoundCornerTransform extends BitmapTransformation {

    private static final String ID = "com.ts.transer.utils.GlideCenterCropRoundCornerTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;

    public GlideCenterCropRoundCornerTransform(int radiusDp) {
        // Example: 8 dp at density 2.75 is 22.0; adding 0.5 and truncating gives 22 px. The system
        // density is used, not that of a particular Context.
        this.radius = (int) (radiusDp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        Bitmap result = TransformationUtils.roundedCorners(pool, cropped, radius);
        // The crop is an intermediate only when it is neither the input nor the final bitmap; only
        // then is it handed back to the pool for reuse.
        if (cropped != toTransform && cropped != result) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideCenterCropRoundCornerTransform
                && ((GlideCenterCropRoundCornerTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(radius));
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }
}
