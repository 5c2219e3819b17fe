/*
 * Crops the bitmap to a circle through CircleTransform, then strokes a ring of fixed width and
 * colour over the circle's edge on the bitmap it returns. Width and colour are fixed at
 * construction.
 */
package com.ts.transer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.ts.transer.TranserApplication;

/**
 * Picasso transformation: a circle crop with a coloured ring. The colour is a resource id.
 */
public class PicassoCircleBorderTransform extends CircleTransform {

    private final int borderWidth;
    private final int borderColor;

    public PicassoCircleBorderTransform(int borderWidth, int colorResId) {
        // A negative width is clamped to 0, and a width of 0 skips the ring entirely.
        this.borderWidth = Math.max(0, borderWidth);
        Context context = TranserApplication.getGlobalContext();
        // The colour is resolved once. Without an application context it falls back to white.
        this.borderColor = context != null ? ContextCompat.getColor(context, colorResId) : Color.WHITE;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = super.transform(source);
        if (borderWidth > 0) {
            // the ring is drawn over the circle's edge
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            float r = result.getWidth() / 2f;
            // A stroke straddles its path, so the radius r - w/2 keeps the ring inside the bitmap.
            // For example, a width of 100 and w = 4 give r = 50, a path radius of 48, and a ring
            // from 46 to 50. The centre is taken from the width on both axes.
            new Canvas(result).drawCircle(r, r, r - borderWidth / 2f, borderPaint);
        }
        return result;
    }

    @Override
    public String key() {
        // The key carries the width and the resolved colour, so Picasso caches differently styled
        // rings apart.
        return "circle_border_" + borderWidth + "_" + borderColor;
    }
}
