/*
 * Lays out the last few adapter items as a horizontally centered stack of cards, attaching them in
 * order so the last item is drawn on top. setLevel scales each card and shifts it down by its
 * distance from the top. SwipeCardCallback calls setLevel with fractional levels while the top
 * card is dragged, so the cards below rise smoothly.
 */
package com.ts.transer.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/*
 * 卡片叠放的布局：最后一项在最上面
 * 下面的卡片依次缩小一点、向下错开topOffset，只布局最上面几张
 * */
public class OverLayCardLayoutManager extends RecyclerView.LayoutManager {

    static final int MAX_SHOW = 4;//最多布局几张，最下面一张藏在倒数第二张后面
    static final float SCALE_GAP = 0.05f;//每层缩小的比例

    private int topOffset;//每层向下错开的距离(px)

    public OverLayCardLayoutManager(Context context) {
        // The default offset is 5dp converted to pixels; at density 3 that is 15px per level.
        topOffset = (int) (5 * context.getResources().getDisplayMetrics().density);
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        // With 10 items bottomPosition is 6, so positions 6 to 9 are laid out; with fewer than
        // MAX_SHOW items it starts at 0.
        int bottomPosition = Math.max(0, count - MAX_SHOW);
        // 从下往上加，后加的画在上面
        for (int position = bottomPosition; position < count; position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            // Centers the card horizontally inside the padding. Every card shares the same top,
            // and the stagger comes only from translationY.
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            int top = getPaddingTop();
            layoutDecoratedWithMargins(view, left, top, left + width, top + height);

            // 复用的视图可能还留着被滑走时的位移和旋转
            view.setTranslationX(0);
            view.setRotation(0);
            // The last position gets level 0; with 10 items position 6 gets level 3.
            setLevel(view, count - 1 - position);
        }
    }

    //level 0 是最上面的卡片；拖动上面的卡片时level可为小数，下面的卡片逐渐上移
    void setLevel(View view, float level) {
        // With MAX_SHOW of 4 the clamp tops out at 2, so level 3 becomes 2: scale 0.9 and offset 2
        // × topOffset, the same as the card above it.
        level = Math.max(0, Math.min(level, MAX_SHOW - 2));
        // For example, level 1.5 during a drag gives a scale of 0.925.
        float scale = 1 - SCALE_GAP * level;
        // 以底边为中心缩放，向下错开的部分露在上面卡片的下方
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight());
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationY(topOffset * level);
    }
}
