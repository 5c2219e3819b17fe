/*
 * Bottom sheet with report, block-or-unblock and cancel rows. The constructor used fixes type, and
 * type decides which broadcast each row sends. "feed" sends feed_id and user_id extras,
 * "feed_detail" sends its own action with no extras, and every other value, including the empty
 * type from the first constructor, sends the userpage actions with no extras. The dialog only
 * sends a broadcast and dismisses; acting on it is left to receivers.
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

//举报或屏蔽
public class Dialog_OperateUser extends Dialog {

    public Dialog_OperateUser(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {
        private Context context;
        /**
         * 0 shows the block label and any other value shows unblock; only the first constructor
         * sets it, so the other two leave it at 0 and show block.
         */
        private int is_blocked;
        private boolean isCannel = true;
        private String type;
        private int feed_id;
        private int user_id;

        public Builder(Context context, int is_blocked) {
            this.context = context;
            this.is_blocked = is_blocked;
            // Setting type to an empty string sends report and block taps to the userpage
            // branches.
            type = "";
        }

        /**
         * This constructor leaves user_id at 0, so "feed" broadcasts built from it carry user_id
         * 0.
         */
        public Builder(Context context, String type, int feed_id){
            this.context = context;
            this.type = type;
            this.feed_id = feed_id;
        }

        public Builder(Context context, String type, int feed_id, int user_id){
            this.context = context;
            this.type = type;
            this.feed_id = feed_id;
            this.user_id = user_id;
        }



        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_OperateUser create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_OperateUser dialog = new Dialog_OperateUser(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);

            View layout = inflater.inflate(R.layout.dialog_operateuser, null);//填充对话框的布局
            TextView tv_report = layout.findViewById(R.id.tv_report);
            TextView tv_block = layout.findViewById(R.id.tv_block);
            TextView tv_cancel = layout.findViewById(R.id.tv_cancel);

            // The label changes with the state, but both states send the same block action on tap.
            if (is_blocked == 0) {
                tv_block.setText(context.getResources().getString(R.string.block));
            } else {
                tv_block.setText(context.getResources().getString(R.string.unblock));
            }

            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: new Builder(ctx, "feed", 12, 34) sends feed_report with feed_id 12
                    // and user_id 34.
                    if(type.equals("feed")){
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.feed_report");
                        intent.putExtra("feed_id", feed_id);
                        intent.putExtra("user_id", user_id);
                        context.sendBroadcast(intent);
                    }else if(type.equals("feed_detail")){
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.feed_report_detail");
                        context.sendBroadcast(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.userpage_report");
                        context.sendBroadcast(intent);
                    }

                    // Every branch reaches this dismiss, so the sheet closes after any report
                    // broadcast.
                    dialog.dismiss();
                }
            });

            tv_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(type.equals("feed")){
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.feed_block");
                        intent.putExtra("feed_id", feed_id);
                        intent.putExtra("user_id", user_id);
                        context.sendBroadcast(intent);
                    }else if(type.equals("feed_detail")){
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.feed_block_detail");
                        context.sendBroadcast(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.userpage_block");
                        context.sendBroadcast(intent);
                    }

                    dialog.dismiss();
                }
            });

            // Cancel only dismisses and sends nothing.
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // 将布局设置给Dialog
            window.setContentView(layout);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }


    }

}
