/*
 * Bottom sheet with two option rows and a close icon. Each option broadcasts the same action with
 * an int "type" extra of 1 or 2, and the dialog stays open. It closes through the close icon,
 * through a cancel when isCannel allows one, or through DialogStop on the Builder that created it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.transer.R;

//头像操作对话框
public class Dialog_UserHead extends Dialog {

    public Dialog_UserHead(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {

        private Context context;
        private boolean isCannel = true;
        /**
         * Holds the dialog from the latest create so that DialogStop can reach it; it stays null,
         * and DialogStop does nothing, until create runs.
         */
        private Dialog_UserHead dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_UserHead create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器

            // 实例化Dialog样式
            dialog = new Dialog_UserHead(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            View layout = inflater.inflate(R.layout.dialog_userhead, null);//填充对话框的布局

            ImageView img_close = layout.findViewById(R.id.img_close);
            TextView tv_1 = layout.findViewById(R.id.tv_1);
            TextView tv_2 = layout.findViewById(R.id.tv_2);

            tv_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // No dismiss follows, so a receiver of this broadcast can close the sheet with
                    // DialogStop.
                    Intent in = new Intent();
                    in.setAction("com.ts.transer.dialog_userhead");
                    in.putExtra("type", 1);
                    context.sendBroadcast(in);
                }
            });

            tv_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same action as the first row; only the type extra, 2 instead of 1, separates
                    // the two options.
                    Intent in = new Intent();
                    in.setAction("com.ts.transer.dialog_userhead");
                    in.putExtra("type", 2);
                    context.sendBroadcast(in);
                }
            });


            img_close.setOnClickListener(new View.OnClickListener() {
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

        /**
         * Dismisses only the latest dialog from create.
         */
        public void DialogStop(){

            if(dialog != null){
                dialog.dismiss();
            }
        }


    }

}
