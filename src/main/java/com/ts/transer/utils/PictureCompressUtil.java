package com.ts.transer.utils;

import android.graphics.Bitmap;

public class PictureCompressUtil {

    public PictureCompressUtil() {
    }

    /**
     * Scales the image down to fit maxWidth x maxHeight, keeping its aspect ratio. A smaller
     * image comes back as it is.
     */
    public Bitmap ratio(Bitmap image, float maxWidth, float maxHeight) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return image;
        }
        float scale = Math.min(maxWidth / width, maxHeight / height);
        if (scale >= 1f) {
            return image;
        }
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }
}
