/*
 * Redraws the source bitmap into a new ARGB_8888 bitmap of the same size, clipped to a rectangle
 * whose corners are rounded by 8dp.
 */
package com.ts.transer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounded corners of 8dp.
 */
public class PicassoRoundTransform implements Transformation {

    private final int radius;

    public PicassoRoundTransform(Context context) {
        // The 8dp are converted to pixels once, here, for this context's display density.
        radius = MarketUtils.dip2px(context, 8);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader fills the rounded rectangle with the source pixels at their original
        // positions.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // The source is recycled because a new bitmap is returned, as Picasso's Transformation
        // contract requires.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "round_" + radius;
    }
}
