/*
 * Draws a horizontal age-range slider with two thumbs over whole values from 18 to 99, each
 * labelled with its number above it. It keeps the invariant MIN <= currentSmall <= currentBig <=
 * MAX: the setters clamp and push the other thumb along, and dragging cannot cross the thumbs.
 * valueToX and xToValue convert between values and pixels along a track inset by the thumb radius.
 * Touch handling picks a thumb on ACTION_DOWN and moves it through moveTo, which alone notifies
 * the listener; the setters only redraw.
 */
package com.ts.transer.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ts.transer.R;

//双滑块年龄范围选择，18到99岁
public class DoubleSlideSeekBar extends View {

    private static final int MIN = 18;
    private static final int MAX = 99;
    /**
     * These are the states of dragging: no thumb, the lower thumb or the upper thumb.
     */
    private static final int NONE = 0, SMALL = 1, BIG = 2;

    private int currentSmall = MIN;
    private int currentBig = MAX;
    private int dragging = NONE;
    private onRangeListener rangeListener;

    private float thumbRadius, lineWidth, labelGap;
    private Paint linePaint, rangePaint, thumbPaint, thumbBorderPaint, textPaint;

    public interface onRangeListener {
        /**
         * The values are whole numbers passed as floats.
         */
        void onRange(float small, float big);
    }

    public DoubleSlideSeekBar(Context context) {
        this(context, null);
    }

    public DoubleSlideSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pink = ContextCompat.getColor(context, R.color.textcolor_pink);
        thumbRadius = dp(11);
        lineWidth = dp(3);
        labelGap = dp(6);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        rangePaint = new Paint(linePaint);
        rangePaint.setColor(pink);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(0xFFFFFFFF);

        thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(dp(2));
        thumbBorderPaint.setColor(pink);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(pink);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setOnRangeListener(onRangeListener onRangeListener) {
        rangeListener = onRangeListener;
    }

    /**
     * If small goes above the upper value, the upper value is raised to match. This does not call
     * the listener.
     */
    public void setCurrentSmall(int small) {
        currentSmall = clamp(small, MIN, MAX);
        if (currentBig < currentSmall) {
            currentBig = currentSmall;
        }
        invalidate();
    }

    /**
     * If big goes below the lower value, the lower value is lowered to match. This does not call
     * the listener.
     */
    public void setCurrentBig(int big) {
        currentBig = clamp(big, MIN, MAX);
        if (currentSmall > currentBig) {
            currentSmall = currentBig;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度：上方数字 + 滑块
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The height is the label's text height, the gap and the thumb diameter, plus padding; 0.5
        // rounds it to the nearest pixel. The width comes entirely from the parent's spec.
        int height = (int) (getPaddingTop() + (fm.descent - fm.ascent) + labelGap
                + thumbRadius * 2 + getPaddingBottom() + 0.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits one thumb radius plus a pixel above the bottom padding, so the thumbs are
        // not clipped.
        float lineY = getHeight() - getPaddingBottom() - thumbRadius - 1;
        float smallX = valueToX(currentSmall);
        float bigX = valueToX(currentBig);

        // 灰色底线，选中范围粉色
        canvas.drawLine(lineLeft(), lineY, lineRight(), lineY, linePaint);
        canvas.drawLine(smallX, lineY, bigX, lineY, rangePaint);

        // 两个滑块
        canvas.drawCircle(smallX, lineY, thumbRadius - 1, thumbPaint);
        // The white fill is drawn first so the pink ring stays on top of it.
        canvas.drawCircle(smallX, lineY, thumbRadius - 1, thumbBorderPaint);
        canvas.drawCircle(bigX, lineY, thumbRadius - 1, thumbPaint);
        canvas.drawCircle(bigX, lineY, thumbRadius - 1, thumbBorderPaint);

        // 滑块上方的数字，靠得太近时向两边分开
        String smallText = String.valueOf(currentSmall);
        String bigText = String.valueOf(currentBig);
        float textY = lineY - thumbRadius - labelGap - textPaint.getFontMetrics().descent;
        // Centred labels overlap when the thumb centres are closer than half of each label's width
        // plus the gap. For example, with two 20-pixel labels and a gap of 18, minGap is 38. If
        // the thumbs are 30 pixels apart, the labels split around their midpoint.
        float minGap = (textPaint.measureText(smallText) + textPaint.measureText(bigText)) / 2 + labelGap;
        if (bigX - smallX < minGap) {
            float mid = (smallX + bigX) / 2;
            // The alignment is set in every branch before drawing, so the value left from the
            // previous frame never matters.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(smallText, mid - labelGap / 2, textY, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(bigText, mid + labelGap / 2, textY, textPaint);
        } else {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(smallText, smallX, textY, textPaint);
            canvas.drawText(bigText, bigX, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch passes on to views behind it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 拖动离手指近的滑块，两个重合时按手指在哪一侧
                float toSmall = Math.abs(x - valueToX(currentSmall));
                float toBig = Math.abs(x - valueToX(currentBig));
                // When the thumbs overlap, the distances are equal. A touch left of them moves the
                // lower thumb down and a touch right of them moves the upper thumb up, so the pair
                // can separate.
                if (toSmall < toBig || (toSmall == toBig && x < valueToX(currentSmall))) {
                    dragging = SMALL;
                } else {
                    dragging = BIG;
                }
                // This stops a scrolling parent from taking over the drag. Returning true also
                // makes this view receive the rest of the gesture, and moveTo makes the thumb jump
                // straight to the finger.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    //把拖动的滑块移到x，数值变化时回调
    private void moveTo(float x) {
        // Positions past the track ends give values outside 18 to 99; the clamps bring them back
        // into range.
        int value = xToValue(x);
        int small = currentSmall;
        int big = currentBig;
        if (dragging == SMALL) {
            // The dragged thumb is clamped against the other one, so it stops where the other
            // thumb is instead of passing it.
            small = clamp(value, MIN, currentBig);
        } else if (dragging == BIG) {
            big = clamp(value, currentSmall, MAX);
        }
        // The listener fires only when a value actually changes, not for every pixel of motion.
        if (small != currentSmall || big != currentBig) {
            currentSmall = small;
            currentBig = big;
            invalidate();
            if (rangeListener != null) {
                rangeListener.onRange(currentSmall, currentBig);
            }
        }
    }

    private float lineLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(int value) {
        // For example, on a track from 100 to 910 pixels, the value 45 maps to 100 + 810 × 27 / 81
        // = 370.
        return lineLeft() + (lineRight() - lineLeft()) * (value - MIN) / (MAX - MIN);
    }

    private int xToValue(float x) {
        float width = lineRight() - lineLeft();
        if (width <= 0) {
            return MIN;
        }
        // This is the inverse of valueToX: x = 370 on that track gives 18 + 270 × 81 / 810 = 45.
        // Rounding snaps the result to the nearest value.
        return Math.round(MIN + (x - lineLeft()) * (MAX - MIN) / width);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
