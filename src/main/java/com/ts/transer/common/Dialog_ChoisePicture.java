/*
 * Builds a bottom-anchored, full-width sheet with three text rows: two forward a tap to listeners
 * supplied on the Builder, and the third dismisses the dialog. Callers set both listeners with the
 * chained setters, optionally call setCannel, then call create and show the returned dialog
 * themselves. Neither forwarding row dismisses the dialog, so the listener receives the dialog and
 * decides whether to close it.
 */
package com.ts.transer.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ts.transer.R;

//修改头像对话框
public class Dialog_ChoisePicture extends Dialog {

    public Dialog_ChoisePicture(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    /**
     * Collects the listeners and the cancelable flag; nothing is read until create runs, so every
     * setter must be called before it.
     */
    public static class Builder {

        private Context context;
        private DialogInterface.OnClickListener cameraButtonClickListener;
        private DialogInterface.OnClickListener listButtonClickListener;
        /**
         * Defaults to true, so back press and outside touches cancel unless setCannel(false) is
         * called before create.
         */
        private boolean isCannel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCameraButton(DialogInterface.OnClickListener listener) {
            this.cameraButtonClickListener = listener;
            return this;
        }

        public Builder setListButton(DialogInterface.OnClickListener listener) {
            this.listButtonClickListener = listener;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained and must be a separate
         * statement.
         */
        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_ChoisePicture create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_ChoisePicture dialog = new Dialog_ChoisePicture(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            // Must follow setCanceledOnTouchOutside(true), because that call also turns cancelable
            // on; in this order, setCannel(false) turns off both back-press and outside-touch
            // cancelling.
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            // Inflated with a null parent, so the root's XML layout parameters are ignored and the
            // size comes from window.setLayout below.
            View layout = inflater.inflate(R.layout.dialog_choisepicture, null);//填充对话框的布局

            TextView tv_camera = layout.findViewById(R.id.tv_camera);
            TextView tv_list = layout.findViewById(R.id.tv_list);
            TextView tv_cancel = layout.findViewById(R.id.tv_cancel);


            tv_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both forwarding rows pass BUTTON_NEGATIVE as the which value, so a listener
                    // cannot tell the rows apart by it; that is why each row has its own listener.
                    cameraButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);

                }
            });

            tv_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);

                }
            });
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });


            window.setContentView(layout);
            // Applied after setContentView so the sheet spans the screen width and is only as tall
            // as its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

    }

}
