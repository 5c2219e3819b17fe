/*
 * A RecyclerView that relays pull-to-refresh from a SwipeRefreshLayout and asks for more data. It
 * does so when the last adapter item comes into view while scrolling toward the end of a list that
 * fills the screen. After each layout and scroll it recomputes whether the data rows overflow the
 * view and stores the result in the adapter's isFullScreen. When that value changes, it refreshes
 * the last row. isLoading blocks further onUpLoad calls until completeLoad, completeAllLoad or a
 * new adapter.
 */
package com.ts.transer.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/*
 * 下拉刷新、上拉加载更多的列表
 * 下拉由外面的SwipeRefreshLayout负责，滑到满屏列表的底部时回调onUpLoad
 * 适配器须继承SwipeRecyclerViewAdapter
 * */
public class SwipeRecyclerView extends RecyclerView {

    private SwipeRefreshLayout swipeRefreshLayout;
    private OnRefreshAndLoadListener listener;
    private boolean isLoading = false;//正在加载更多，completeLoad前不再回调

    public interface OnRefreshAndLoadListener {
        void onRefresh();//下拉刷新

        void onUpLoad();//加载更多
    }

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 用addOnScrollListener，不影响调用者自己加的监听
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 局部刷新后也会回调(0,0)，这里同样检查是否满屏
                checkFullScreen();
                if (dy > 0) {
                    checkUpLoad();
                }
            }
        });
    }

    public void setOnRefreshAndLoadListener(SwipeRefreshLayout swipeRefreshLayout, OnRefreshAndLoadListener listener) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.listener = listener;
        // With a null layout, refresh is not wired, and only onUpLoad can fire.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (SwipeRecyclerView.this.listener != null) {
                        SwipeRecyclerView.this.listener.onRefresh();
                    }
                }
            });
        }
    }

    //本次加载更多结束，可以再次加载
    public void completeLoad() {
        isLoading = false;
    }

    //已全部加载，不再加载更多，footer显示text
    public void completeAllLoad(String text) {
        isLoading = false;
        SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        if (adapter != null) {
            adapter.isComplete = true;
            // Null text becomes an empty string, so the footer always has a value to show.
            adapter.completeText = text == null ? "" : text;
            // The footer is redrawn right away only if the adapter currently holds its holder.
            if (adapter.footerHolder != null) {
                adapter.showFooter(adapter.footerHolder);
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // 新的适配器（刷新）重新开始加载状态
        isLoading = false;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This rechecks after every layout, since added or removed data can change whether the
        // rows fill the view without any scroll.
        checkFullScreen();
    }

    private SwipeRecyclerViewAdapter getSwipeAdapter() {
        Adapter adapter = getAdapter();
        return adapter instanceof SwipeRecyclerViewAdapter ? (SwipeRecyclerViewAdapter) adapter : null;
    }

    //数据行（不算最后一行）是否超出一屏，变化时刷新最后一行（空白占位/footer）
    private void checkFullScreen() {
        final SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        LayoutManager manager = getLayoutManager();
        if (adapter == null || manager == null || getHeight() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        boolean full = false;
        // With fewer than two items there are no data rows to overflow, so full stays false.
        if (count >= 2) {
            View first = manager.findViewByPosition(0);
            View last = manager.findViewByPosition(count - 2);
            // A data row with no view is not laid out and is taken as overflow. A first row whose
            // top sits above the padding also counts as full.
            full = first == null || last == null
                    || manager.getDecoratedTop(first) < getPaddingTop()
                    || manager.getDecoratedBottom(last) > getHeight() - getPaddingBottom();
        }
        if (full != adapter.isFullScreen) {
            adapter.isFullScreen = full;
            // 布局过程中不能通知适配器
            post(new Runnable() {
                @Override
                public void run() {
                    // The refresh is skipped if the adapter was replaced before the posted task
                    // ran.
                    if (getAdapter() == adapter) {
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    //footer出现时加载更多
    private void checkUpLoad() {
        SwipeRecyclerViewAdapter adapter = getSwipeAdapter();
        LayoutManager manager = getLayoutManager();
        // No load starts while one is pending, while the rows do not fill the screen, or after
        // completeAllLoad.
        if (listener == null || isLoading || adapter == null || manager == null
                || !adapter.isFullScreen || adapter.isComplete) {
            return;
        }
        // No load starts while pull-to-refresh is running, so the two loads don't overlap.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            return;
        }
        // A load fires only once the last item has a view. isLoading is set before the callback,
        // so further scrolls cannot fire it twice.
        if (manager.findViewByPosition(adapter.getItemCount() - 1) != null) {
            isLoading = true;
            listener.onUpLoad();
        }
    }
}
