/*
 * Builds a dialog that shows an animated GIF spinner and keeps a reference to it, so the same
 * Builder can close it later with DialogStop. Call create, show the result, and later call
 * DialogStop on that Builder; DialogStop does nothing before create because the field is still
 * null.
 */
package com.ts.transer.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ts.transer.R;

//自定义加载圈圈
public class Dialog_Loading extends Dialog {

    public Dialog_Loading(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {

        private Context context;
        private boolean isCannel = true;
        /**
         * Holds only the dialog from the latest create, so calling create twice leaves the first
         * one out of DialogStop's reach.
         */
        private Dialog_Loading dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_Loading create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            dialog = new Dialog_Loading(context, R.style.MyDialog_1);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_loading, null);//填充对话框的布局
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView img_round = layout.findViewById(R.id.img_round);
            // Glide loads the resource as a GIF so its frames animate inside the ImageView.
            Glide.with(context).asGif().load(R.drawable.loading).into(img_round);



            // 将布局设置给Dialog
            dialog.setContentView(layout);
            return dialog;
        }

        public void DialogStop(){

            if(dialog != null){
                dialog.dismiss();
            }
        }


    }
}
