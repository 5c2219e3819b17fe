package com.ts.transer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Transformation;
import com.ts.transer.TranserApplication;

/**
 * Picasso transformation: a circle crop with a coloured ring. The colour is a resource id.
 */
public class PicassoCircleBorderTransform implements Transformation {

    private final int borderWidth;
    private final int borderColor;

    public PicassoCircleBorderTransform(int borderWidth, int colorResId) {
        this.borderWidth = Math.max(0, borderWidth);
        Context context = TranserApplication.getGlobalContext();
        this.borderColor = context != null ? ContextCompat.getColor(context, colorResId) : Color.WHITE;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float r = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(r, r, r - borderWidth / 2f, paint);

        if (borderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawCircle(r, r, r - borderWidth / 2f, borderPaint);
        }

        if (squared != source) {
            squared.recycle();
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle_border_" + borderWidth + "_" + borderColor;
    }
}
