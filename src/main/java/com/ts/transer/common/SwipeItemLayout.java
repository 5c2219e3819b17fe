/*
 * A list row that measures its first child as content and places its second, if present, just past
 * the right edge. It reveals the second child by scrolling horizontally, so scrollX is the
 * revealed width, kept between 0 and getMenuWidth(). The nested OnSwipeItemTouchListener runs a
 * small state machine per gesture on the RecyclerView. It calls dragTo while the finger moves and
 * open or close on release, and a press closes every other open row first.
 */
package com.ts.transer.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/*
 * 可左滑显示菜单的列表行
 * 第一个子View是内容，第二个子View是菜单（如删除按钮），放在内容右边，左滑时露出
 * 滑动由列表的OnSwipeItemTouchListener处理
 * */
public class SwipeItemLayout extends ViewGroup {

    /**
     * Holds the running open/close animation, or null; it is cancelled before any new scroll so
     * two never fight.
     */
    private ValueAnimator animator;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        View menu = getChildAt(1);
        int width = 0, height = 0;
        if (content != null) {
            // The content gets the parent's specs with its margins, and the row's size follows
            // from the content alone, so the menu never changes the row height.
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            width = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        height = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        if (menu != null) {
            // 菜单和内容一样高
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            // The menu's width comes from its own layout width against the parent spec;
            // WRAP_CONTENT becomes at most the row width minus padding and margins.
            int menuWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            // For example, a 120px row with 10px top and bottom padding and no margins gives an
            // EXACTLY 100px menu.
            int menuHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin);
            menu.measure(menuWidthSpec, MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        View menu = getChildAt(1);
        if (content != null) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        if (menu != null) {
            // 菜单在右边界外，scrollX增大时露出
            MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
            // The menu is placed just beyond the inner right edge, so a scroll of getMenuWidth()
            // brings it fully into view.
            int left = getWidth() - getPaddingRight() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            menu.layout(left, top, left + menu.getMeasuredWidth(), top + menu.getMeasuredHeight());
        }
        // If the menu shrank on relayout, the row could be scrolled past it, so the scroll is
        // clamped back to the new width.
        if (getScrollX() > getMenuWidth()) {
            scrollTo(getMenuWidth(), 0);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Only MarginLayoutParams are accepted, because measuring and layout cast each child's
        // params to that class.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onDetachedFromWindow() {
        // 被列表回收时收起
        cancelAnimator();
        // Any animation is stopped first so it cannot scroll the row again; the row then comes
        // back closed when reused.
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    int getMenuWidth() {
        View menu = getChildAt(1);
        if (menu == null) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) menu.getLayoutParams();
        // The width includes the margins, matching the scroll needed to reveal the menu. With no
        // second child it is 0, so the row cannot open.
        return menu.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    //x（本行坐标）是否在露出的菜单上
    boolean isInMenu(float x) {
        // x is in row coordinates: with a 1080px row scrolled 200px open, x from 880 onward lies
        // on the menu.
        return isOpen() && x >= getWidth() - getScrollX();
    }

    //跟手滑动，offset为露出的宽度
    void dragTo(int offset) {
        cancelAnimator();
        // For example, an offset of -30 keeps the row closed, and 500 with a 200px menu stops at
        // 200.
        scrollTo(Math.max(0, Math.min(getMenuWidth(), offset)), 0);
    }

    void open() {
        smoothTo(getMenuWidth());
    }

    void close() {
        smoothTo(0);
    }

    private void smoothTo(int x) {
        cancelAnimator();
        if (getScrollX() == x) {
            return;
        }
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((int) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /*
     * 加到RecyclerView上：把横向滑动交给手指下的行，按下别处时收起已打开的行
     * RecyclerView把每个事件只给一次，先经onInterceptTouchEvent，接管后经onTouchEvent，两处同样处理
     * */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {

        private static final int IDLE = 0;//未定，可能是点击或竖向滚动
        private static final int DRAG = 1;//正在横向拖动一行
        private static final int OPEN_ROW = 2;//按在已打开行的内容上，松开时收起
        private static final int SWALLOW = 3;//本次触摸只用来收起别的行
        private static final int IGNORE = 4;//竖向滚动，不处理

        /**
         * The minimum finger travel, in pixels, before a move counts as a drag or a vertical
         * scroll.
         */
        private int touchSlop;
        private int state = IDLE;
        /**
         * The row under the finger at ACTION_DOWN. It is null when the press is not on a
         * SwipeItemLayout or when another row was just closed.
         */
        private SwipeItemLayout touchedItem;
        private float downX, downY;
        /**
         * The row's scrollX when the drag started; each move subtracts the finger travel from it.
         */
        private int downScroll;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Returning true makes RecyclerView send the rest of the gesture to onTouchEvent and
            // cancel it for the row's children.
            return handle(rv, e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            handle(rv, e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        //返回true表示这次触摸由这里接管，行内的子View收不到
        private boolean handle(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return onDown(rv, e);
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(e.getX() - downX);
                    float dy = Math.abs(e.getY() - downY);
                    // A fresh drag needs a row, more than touchSlop of sideways travel, and more
                    // sideways than vertical travel. On an open row's content, any sideways travel
                    // past touchSlop starts a drag, even a mostly vertical one.
                    if ((state == IDLE && touchedItem != null && dx > touchSlop && dx > dy)
                            || (state == OPEN_ROW && dx > touchSlop)) {
                        startDrag(rv, e);
                    } else if (state == IDLE && dy > touchSlop) {
                        // Once the gesture is vertical, the state stays IGNORE until release and
                        // the list scrolls normally.
                        state = IGNORE;
                    }
                    if (state == DRAG) {
                        // Moving the finger right reduces the scroll: downScroll 200 and 50px to
                        // the right gives dragTo(150).
                        touchedItem.dragTo(downScroll - (int) (e.getX() - downX));
                    }
                    return state == DRAG || state == OPEN_ROW || state == SWALLOW;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // With a 200px menu, releasing at a scrollX of 101 opens the row and releasing
                    // at 100 closes it.
                    if (state == DRAG) {
                        // 过半打开，否则收起
                        if (touchedItem.getScrollX() > touchedItem.getMenuWidth() / 2) {
                            touchedItem.open();
                        } else {
                            touchedItem.close();
                        }
                    } else if (state == OPEN_ROW) {
                        touchedItem.close();
                    }
                    // SWALLOW and OPEN_ROW consume the release too, so the row's children get no
                    // click from it.
                    boolean handled = state == DRAG || state == OPEN_ROW || state == SWALLOW;
                    state = IDLE;
                    touchedItem = null;
                    return handled;
            }
            return false;
        }

        private boolean onDown(RecyclerView rv, MotionEvent e) {
            state = IDLE;
            downX = e.getX();
            downY = e.getY();
            View child = rv.findChildViewUnder(downX, downY);
            // A press outside any SwipeItemLayout leaves touchedItem null, so no drag can start.
            touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;

            // 收起别的已打开的行，这次触摸不再传给行
            boolean closedOther = false;
            for (int i = 0; i < rv.getChildCount(); i++) {
                View view = rv.getChildAt(i);
                if (view != touchedItem && view instanceof SwipeItemLayout && ((SwipeItemLayout) view).isOpen()) {
                    ((SwipeItemLayout) view).close();
                    closedOther = true;
                }
            }
            if (closedOther) {
                state = SWALLOW;
                touchedItem = null;
                return true;
            }
            // 按在已打开行的内容上：拖动或松开收起；按在菜单上照常点击
            if (touchedItem != null && touchedItem.isOpen()
                    && !touchedItem.isInMenu(downX - touchedItem.getLeft())) {
                // This point is reached only for a press on an open row's content. The list x was
                // shifted by the row's left edge because isInMenu works in row coordinates.
                state = OPEN_ROW;
                return true;
            }
            // For a closed row, a press on an open menu, or an empty spot, the row's children get
            // the press normally.
            return false;
        }

        private void startDrag(RecyclerView rv, MotionEvent e) {
            state = DRAG;
            downX = e.getX();
            // A drag from an already open row starts at its current scroll, such as 200, so the
            // row follows the finger from where it is.
            downScroll = touchedItem.getScrollX();
            if (rv.getParent() != null) {
                // Stops the list's parent from taking over the gesture once the horizontal drag
                // has begun.
                rv.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
