/*
 * Shows a centered dialog with two round avatars, a line of text built from a nickname, and two
 * actions: open the message screen for user_id, or close. The Builder takes all data in its
 * constructor, and create loads the images, formats the text and wires the taps. The context must
 * be an Activity, because create casts it to read the window manager for sizing and uses it to
 * start the message screen.
 */
package com.ts.transer.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMessage;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.PicassoCircleBorderTransform;

//点赞头像展示
public class Dialog_Match extends Dialog {

    public Dialog_Match(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {

        private Context mContext;
        private int user_id;
        private String nickname;
        private String photo_url;
        /**
         * Drawn into img_head_me with a pink border, while photo_url fills img_head_match with a
         * blue border.
         */
        private String photo_me;

        private boolean isCannel = true;

        public Builder(Context context, int user_id, String nickname, String photo_url, String photo_me) {
            this.mContext = context;
            this.user_id = user_id;
            this.nickname = nickname;
            this.photo_url = photo_url;
            this.photo_me = photo_me;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_Match create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_Match dialog = new Dialog_Match(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_match, null);//填充对话框的布局
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //设置弹窗大小
            android.view.WindowManager windowManager = ((Activity) mContext).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Example: on a 1080-pixel-wide display where dip2px(mContext, 60) returns 180, the
            // width becomes 900.
            lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 60);

            ImageView img_head_me = layout.findViewById(R.id.img_head_me);
            ImageView img_head_match = layout.findViewById(R.id.img_head_match);
            TextView tv_info = layout.findViewById(R.id.tv_info);
            TextView tv_message = layout.findViewById(R.id.tv_message);
            TextView tv_cancel = layout.findViewById(R.id.tv_cancel);


            // Each avatar is requested only when its URL is non-empty; the placeholder shows only
            // while a started load is pending.
            if (!TextUtils.isEmpty(photo_me)) {
                Picasso.with(mContext).load(photo_me).placeholder(R.mipmap.head_default)
                        .transform(new PicassoCircleBorderTransform(2, R.color.textcolor_pink)).into(img_head_me);
            }
            if(!TextUtils.isEmpty(photo_url)){
                Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.head_default)
                        .transform(new PicassoCircleBorderTransform(MarketUtils.dip2px(mContext, 3), R.color.textcolor_blue)).into(img_head_match);

            }

            // The nickname is substituted into the dialog_match_tip string resource with
            // String.format.
            String info = String.format(mContext.getResources().getString(R.string.dialog_match_tip), nickname);
            tv_info.setText(info);

            tv_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the message screen with user_id as an extra, then dismisses the
                    // dialog so it does not remain on the previous screen.
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityMessage.class);
                    intent.putExtra("user_id", user_id);
                    mContext.startActivity(intent);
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
            dialog.setContentView(layout);
            return dialog;
        }


    }
}
