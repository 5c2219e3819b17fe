/*
 * Builds a full-width dialog anchored to the bottom of the screen with a delete action and a
 * cancel action. The dialog changes no data itself: delete only sends a broadcast with the action
 * com.ts.transer.feed_delete and closes. Builder.create inflates the layout, wires both buttons
 * and returns the dialog without showing it, so the caller must call show().
 */
package com.ts.transer.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ts.transer.R;

//删除自己的动态
public class Dialog_DeleteFeed extends Dialog {

    public Dialog_DeleteFeed(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    /**
     * Bottom sheet asking to delete the own feed. Delete is the confirmation: it sends
     * com.ts.transer.feed_delete (no extras; ActivityFeedDetail deletes its feed) and closes.
     */
    public static class Builder {

        private Context context;
        /**
         * Defaults to true, so back and outside touches close the sheet unless setCannel(false) is
         * called before create().
         */
        private boolean isCannel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        /**
         * Each call builds a new dialog. Later setCannel calls do not affect dialogs that were
         * already created.
         */
        public Dialog_DeleteFeed create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_DeleteFeed dialog = new Dialog_DeleteFeed(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            // This must run after setCanceledOnTouchOutside(true), which also turns cancelability
            // on; in this order setCannel(false) still wins.
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            // With a null root, the layout's own root size is dropped, which is why the window
            // size is set explicitly below.
            View layout = inflater.inflate(R.layout.dialog_deletefeed, null);//填充对话框的布局

            TextView tv_delete = layout.findViewById(R.id.tv_delete);
            TextView tv_cancel = layout.findViewById(R.id.tv_cancel);

            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The intent is implicit and carries no extras, so any receiver registered for
                    // this action gets it. It is sent before dismiss().
                    intent.setAction("com.ts.transer.feed_delete");
                    context.sendBroadcast(intent);
                    dialog.dismiss();
                }
            });

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // 将布局设置给Dialog
            window.setContentView(layout);
            // This is applied after the content is set, so the sheet spans the screen width and is
            // only as tall as the layout.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }
    }
}
