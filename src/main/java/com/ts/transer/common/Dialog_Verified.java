/*
 * Centered dialog whose text includes a count read from the "setting" preferences, with two
 * buttons that forward taps to listeners supplied on the Builder. Neither button dismisses the
 * dialog itself, so each listener receives the dialog and must close it. The context must be an
 * Activity, because create casts it to size the window.
 */
package com.ts.transer.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

//认证提示对话框
public class Dialog_Verified extends Dialog {

    public Dialog_Verified(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {
        private Context mContext;
        private boolean isCannel = true;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * Opened in the constructor but read only in create, so the count shown is the one stored
         * when create runs.
         */
        private SharedPreferences sp;

        public Builder(Context context) {
            mContext = context;
            sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }

        /**
         * Returns void, so it cannot be chained with the button setters.
         */
        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Builder setPositiveButton(android.content.DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(android.content.DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Dialog_Verified create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_Verified dialog = new Dialog_Verified(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_verified, null);//填充对话框的布局
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //设置弹窗大小
            android.view.WindowManager windowManager = ((Activity) mContext).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Example: on a 1080-pixel-wide display where dip2px(mContext, 80) returns 240, the
            // width becomes 840.
            lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 80); //设置宽度

            TextView tv_content = layout.findViewById(R.id.tv_content);
            TextView tv_verified = layout.findViewById(R.id.tv_verified);
            TextView tv_later = layout.findViewById(R.id.tv_later);

            // Falls back to 5 when the key is absent; Example: a stored 3 is formatted into the
            // text as 3.
            int free_chat_num = sp.getInt("free_chat_num", 5);//私聊消息数
            String content = String.format(mContext.getResources().getString(R.string.dialog_verified_content), free_chat_num);
            tv_content.setText(content);

            tv_verified.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons pass BUTTON_NEGATIVE as the which value, so the separate
                    // listeners, not that value, tell them apart.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            // 将布局设置给Dialog
            dialog.setContentView(layout);
            return dialog;
        }


    }
}
