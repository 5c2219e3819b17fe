/*
 * Draws a three-quarter ring inside the padding in a color from resources, spinning it endlessly
 * with a view animation. Hiding the view or calling stopRotate clears the animation.
 */
package com.ts.transer.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.ts.transer.R;

//加载更多时旋转的小圈圈
public class RotatingView extends View {

    private Paint paint;
    private RectF rect = new RectF();

    public RotatingView(Context context) {
        this(context, null);
    }

    public RotatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3dp in pixels, such as 9px at density 3; onDraw insets the arc by half of
        // it.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.textcolor_pink));
    }

    //开始旋转，已在转时不重复开始
    public void startRotate() {
        Animation anim = getAnimation();
        // getAnimation stays set after the animation starts. Checking started and not ended avoids
        // a restart, which would snap the ring back to 0 degrees.
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
            return;
        }
        // The pivot is the view's center, so the ring turns in place: one linear turn every 800ms,
        // forever.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopRotate() {
        clearAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        // 隐藏时停止旋转
        if (visibility != VISIBLE) {
            // Setting the view back to VISIBLE does not restart the spin; startRotate must be
            // called again.
            clearAnimation();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 四分之三的圆弧
        float half = paint.getStrokeWidth() / 2;
        // For example, a 9px stroke on a 60px view without padding gives a rect from 4.5 to 55.5.
        rect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // The arc starts at the top (-90 degrees) and sweeps 270 degrees clockwise, leaving a
        // quarter gap.
        canvas.drawArc(rect, -90, 270, false, paint);
    }
}
