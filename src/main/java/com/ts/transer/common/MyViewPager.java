/*
 * Makes a ViewPager inside a scrolling list keep horizontal swipes while handing vertical swipes
 * to the list. It blocks the parent from intercepting on ACTION_DOWN, releases it once the motion
 * is clearly vertical, and releases it again when the gesture ends.
 */
package com.ts.transer.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

//列表行里的图片ViewPager：横向滑动时不让外层列表抢走事件，竖向滑动交给列表
public class MyViewPager extends ViewPager {

    private int touchSlop;
    private float downX, downY;

    public MyViewPager(Context context) {
        this(context, null);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 只有一张图时不用翻页，事件照常给外层
        boolean canPage = getAdapter() != null && getAdapter().getCount() > 1;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // With one page or no adapter, the parent is never blocked, so the list scrolls as
                // usual.
                if (canPage) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // The motion must pass the system touch slop and be more vertical than horizontal.
                // Horizontal motion keeps the parent blocked.
                if (dy > touchSlop && dy > dx) {
                    // 竖向滑动，让列表滚动
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Every event still reaches ViewPager's own handling, so paging works unchanged.
        return super.dispatchTouchEvent(ev);
    }
}
