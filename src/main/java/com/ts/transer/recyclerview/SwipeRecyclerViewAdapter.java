/*
 * Adds one trailing row to a subclass's data rows so a list can show a loading footer or a blank
 * filler. The subclass creates and binds every row, the footer included, through the three
 * abstract methods. This base class only counts the extra row, tracks the footer holder currently
 * attached, and sets the footer's spinner and text from isComplete and completeText.
 */
package com.ts.transer.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ts.transer.R;

/*
 * 带底部加载更多的列表适配器
 * 最后一行：列表满屏时是footer（旋转圈圈），不满屏时是空白占位
 * 子类只管自己的数据行，GetItemCount不算最后一行
 * */
public abstract class SwipeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected boolean isFullScreen = false;//内容超出一屏，由SwipeRecyclerView设置
    protected boolean isComplete = false;//全部加载完，由completeAllLoad设置
    protected FooterViewHolder footerHolder;//当前在列表里的footer
    /**
     * Shown in the footer once loading is complete; an empty value hides the text view.
     */
    String completeText = "";

    public abstract int GetItemCount();

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        // Example: 20 data rows give 21 rows, with position 20 being the footer or the filler.
        return GetItemCount() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = onCreateItemViewHolder(parent, viewType);
        if (holder instanceof FooterViewHolder) {
            footerHolder = (FooterViewHolder) holder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            footerHolder = (FooterViewHolder) holder;
            showFooter(footerHolder);
        }
        // Runs for the footer too, at position GetItemCount(), so subclasses must handle that
        // position.
        onBindItemViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Drops the reference once the footer leaves the list, so later state changes do not touch
        // a reused holder.
        if (holder == footerHolder) {
            footerHolder = null;
        }
        super.onViewRecycled(holder);
    }

    //按加载状态设置footer：未完显示圈圈，完了显示提示文字
    void showFooter(FooterViewHolder h) {
        if (isComplete) {
            h.footerRiv.setVisibility(View.GONE);
            // footerTv is null when the inflated footer layout has no tv_footer view.
            if (h.footerTv != null) {
                h.footerTv.setText(completeText);
                h.footerTv.setVisibility(TextUtils.isEmpty(completeText) ? View.GONE : View.VISIBLE);
            }
        } else {
            h.footerRiv.setVisibility(View.VISIBLE);
            if (h.footerTv != null) {
                h.footerTv.setVisibility(View.GONE);
            }
        }
    }

    //底部加载更多（R.layout.refresh_footer）
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public RotatingView footerRiv;
        TextView footerTv;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerRiv = itemView.findViewById(R.id.footerRiv);
            footerTv = itemView.findViewById(R.id.tv_footer);
        }
    }

    //不满屏时最后一行的空白占位
    public static class NullViewHolder extends RecyclerView.ViewHolder {
        public NullViewHolder(View itemView) {
            super(itemView);
        }
    }
}
