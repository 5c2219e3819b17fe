/*
 * Builds a centred alert whose icon, title, message and two buttons each appear only when the
 * builder was given a value for them. The width is the display width less a fixed margin, so the
 * context passed to Builder must be an Activity. Button clicks are forwarded to the caller's
 * DialogInterface listeners with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Nothing here
 * dismisses the dialog on a click; closing it is left to those listeners.
 */
package com.ts.transer.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

//通用提示对话框
public class Dialog_Model extends Dialog {

    public Dialog_Model(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    /**
     * General alert. Icon, title, message and each button are optional and shown only when set.
     * The button listeners get the dialog and dismiss it themselves.
     */
    public static class Builder {
        private Context mContext;
        private boolean isCannel = true;
        /**
         * Zero means no icon; Android never assigns 0 as a resource id.
         */
        private int icon = 0;
        private String title;
        private String message;
        /**
         * A button is shown whenever its text is non-null, so an empty string still produces a
         * blank button. The title and message use TextUtils.isEmpty instead.
         */
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * A null listener leaves its button visible but inert: a click neither runs code nor
         * closes the dialog.
         */
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            mContext = context;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        /**
         * A mipmap resource id, e.g. R.mipmap.ic_dialog_cry.
         */
        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
        }

        public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
        }

        /**
         * The context is cast to Activity to reach its WindowManager, so any other Context type
         * throws ClassCastException here.
         */
        public Dialog_Model create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_Model dialog = new Dialog_Model(mContext, R.style.MyDialog);
            // Setting this false blocks only back-key and outside-touch cancelling; the buttons
            // still work.
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_model, null);//填充对话框的布局
            // 将布局设置给Dialog; a floating window wraps its content when it is set, so the width follows
            dialog.setContentView(layout);

            //设置弹窗大小
            android.view.WindowManager windowManager = ((Activity) mContext).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The margin is total, split over both sides. For example, on a 1080-pixel display
            // where dip2px(mContext, 80) returns 240, the dialog is 840 pixels wide.
            lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 80); //设置宽度

            ImageView img_icon = layout.findViewById(R.id.img_icon);
            TextView tv_title = layout.findViewById(R.id.tv_title);
            TextView tv_content = layout.findViewById(R.id.tv_content);
            TextView tv_negative = layout.findViewById(R.id.tv_negative);
            TextView tv_positive = layout.findViewById(R.id.tv_positive);

            // Each view below is made visible only when its value is set. When a value is missing,
            // the view keeps whatever visibility the layout gives it.
            if (icon != 0) {
                img_icon.setImageResource(icon);
                img_icon.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(title)) {
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(message)) {
                tv_content.setText(message);
                tv_content.setVisibility(View.VISIBLE);
                // A message without a title starts at the top.
                if (TextUtils.isEmpty(title)) {
                    ((LinearLayout.LayoutParams) tv_content.getLayoutParams()).topMargin = 0;
                }
            }

            // Only the text is checked here; the listener may still be null, which the click
            // handler tolerates.
            if (negativeButtonText != null) {
                tv_negative.setText(negativeButtonText);
                tv_negative.setVisibility(View.VISIBLE);
                tv_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog passed on is this dialog, so a listener can call dismiss() on
                        // it directly.
                        if (negativeButtonClickListener != null)
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            if (positiveButtonText != null) {
                tv_positive.setText(positiveButtonText);
                tv_positive.setVisibility(View.VISIBLE);
                // Alone, the positive button takes the whole row.
                if (negativeButtonText == null) {
                    ((LinearLayout.LayoutParams) tv_positive.getLayoutParams()).leftMargin = 0;
                }
                tv_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (positiveButtonClickListener != null)
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            return dialog;
        }
    }
}
