/*
 * A LinearLayoutManager whose layout pass catches and prints any IndexOutOfBoundsException instead
 * of letting it propagate; everything else is inherited.
 */
package com.ts.transer.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

//列表数据变化后未及时通知适配器时，布局会抛IndexOutOfBoundsException，这里捕获掉
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The layout pass simply ends early, and no retry is made here.
            e.printStackTrace();
        }
    }
}
