/*
 * An ItemTouchHelper callback that lets only the top card of the stack be swiped left or right. As
 * the card moves it is rotated by its offset, and the cards below are eased up a level. A swipe
 * comes either from the user's drag or from toLeft/toRight, which animate the top card off screen.
 * Both paths end in dispatchSwiped, which resets the listener's offset to 0 before reporting the
 * position and direction. The isFlinging flag blocks new drags and flings while an animation runs.
 */
package com.ts.transer.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/*
 * 卡片左右滑动（配合OverLayCardLayoutManager）
 * 只有最上面的卡片能滑；滑走后回调onSwiped，数据由调用者自己删除
 * */
public class SwipeCardCallback extends ItemTouchHelper.Callback {

    private static final float MAX_ROTATION = 15;//滑到一屏宽时的旋转角度
    /**
     * This is the fraction of the item's width the card must pass to count as a swipe. moveTo uses
     * the same fraction of the list width to finish lifting the cards below.
     */
    private static final float SWIPE_THRESHOLD = 0.3f;

    private OnSwipeListener swipeListener;
    private boolean isFlinging = false;//toLeft/toRight的动画中

    public interface OnSwipeListener {
        void onSwiped(int adapterPosition, int direction);//direction: ItemTouchHelper.LEFT/RIGHT

        void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset);//横向位移，左负右正
    }

    public SwipeCardCallback() {
    }

    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Returning zero flags disables movement. Only the holder at the last adapter position,
        // which the layout manager draws on top, may move, and none may move while a fling
        // animates.
        if (isFlinging || adapter == null || viewHolder.getAdapterPosition() != adapter.getItemCount() - 1) {
            return 0;
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items are never reordered; only the horizontal swipe directions are enabled.
        return false;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return SWIPE_THRESHOLD;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A holder already removed from the adapter reports NO_POSITION and is skipped.
        if (position != RecyclerView.NO_POSITION) {
            dispatchSwiped(viewHolder, position, direction);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The parent applies dX as translation; moveTo then adds the rotation and moves the cards
        // beneath.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            moveTo(recyclerView, viewHolder, dX);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setRotation(0);
        // super把位移清零了，恢复层叠的错开
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int position = viewHolder.getAdapterPosition();
        // The level is recomputed from the current item count; for example, the card at position 2
        // of 5 gets level 2.
        if (manager instanceof OverLayCardLayoutManager && adapter != null && position != RecyclerView.NO_POSITION) {
            ((OverLayCardLayoutManager) manager).setLevel(viewHolder.itemView, adapter.getItemCount() - 1 - position);
        }
    }

    //把最上面的卡片甩到左边
    public void toLeft(RecyclerView recyclerView) {
        fling(recyclerView, ItemTouchHelper.LEFT);
    }

    //把最上面的卡片甩到右边
    public void toRight(RecyclerView recyclerView) {
        fling(recyclerView, ItemTouchHelper.RIGHT);
    }

    private void fling(final RecyclerView recyclerView, final int direction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (isFlinging || adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // The top card is always the last adapter position.
        final int position = adapter.getItemCount() - 1;
        final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null) {
            // 卡片还没布局，直接回调
            if (swipeListener != null) {
                // Here the listener gets the position directly, without the onSwipeTo(…, 0) reset
                // that dispatchSwiped would send.
                swipeListener.onSwiped(position, direction);
            }
            return;
        }
        isFlinging = true;
        View view = viewHolder.itemView;
        // The card travels the list width plus its own width, so it leaves the screen from its
        // centered start. For example, 1080 + 900 moves it 1980px.
        float target = recyclerView.getWidth() + view.getWidth();
        ValueAnimator animator = ValueAnimator.ofFloat(0, direction == ItemTouchHelper.LEFT ? -target : target);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                // ItemTouchHelper is not driving this card, so the translation is set here by hand
                // before moveTo.
                viewHolder.itemView.setTranslationX(x);
                moveTo(recyclerView, viewHolder, x);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is cleared before dispatchSwiped, so a fling started from inside the
                // listener is accepted.
                isFlinging = false;
                dispatchSwiped(viewHolder, position, direction);
            }
        });
        animator.start();
    }

    //上面的卡片移到dX：旋转它，下面的卡片随之上移，并回调onSwipeTo
    private void moveTo(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX) {
        float width = recyclerView.getWidth();
        if (width <= 0) {
            return;
        }
        // The ratio is clamped to [-1, 1]. A drag of half the list width to the right gives 7.5
        // degrees, and anything past a full width stays at 15.
        float ratio = Math.max(-1, Math.min(1, dX / width));
        viewHolder.itemView.setRotation(MAX_ROTATION * ratio);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (manager instanceof OverLayCardLayoutManager && adapter != null) {
            // The fraction reaches 1 at the swipe threshold. With a 1000px list, a 150px drag
            // gives 0.5, so a level-1 card is set to level 0.5.
            float fraction = Math.min(1, Math.abs(dX) / (width * SWIPE_THRESHOLD));
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                int position = recyclerView.getChildAdapterPosition(child);
                // The dragged card is excluded so its own scale is left alone.
                if (child != viewHolder.itemView && position != RecyclerView.NO_POSITION) {
                    int level = adapter.getItemCount() - 1 - position;
                    ((OverLayCardLayoutManager) manager).setLevel(child, level - fraction);
                }
            }
        }
        if (swipeListener != null) {
            swipeListener.onSwipeTo(viewHolder, dX);
        }
    }

    /**
     * Without a listener nothing is reported.
     */
    private void dispatchSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction) {
        if (swipeListener != null) {
            // 卡片已飞出，先复位它的提示图标（视图会被复用），再交给调用者删除数据
            swipeListener.onSwipeTo(viewHolder, 0);
            swipeListener.onSwiped(position, direction);
        }
    }
}
