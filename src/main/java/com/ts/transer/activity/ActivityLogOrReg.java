/*
 * Entry screen offering registration and login, each button starting its own activity. When
 * started with the userblock extra set to 1 it shows a notice dialog, and it renders an agreement
 * line whose two linked titles open ActivityDefaultWeb. A receiver registered in onCreate for the
 * com.ts.transer.closelogorreg action finishes the screen when that broadcast arrives, and
 * onDestroy unregisters it. The back key moves the whole task to the background instead of closing
 * this screen.
 */
package com.ts.transer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.utils.MarketUtils;

public class ActivityLogOrReg extends ActivityBase implements View.OnClickListener {

    private TextView tv_reg;
    private TextView tv_login;
    private Context mContext;
    private MyBroadcastReciver myReceiver;
    /**
     * Read from the launching intent's userblock extra, defaulting to 0; only 1 triggers the
     * notice dialog.
     */
    private int userblock;
    private TextView tv_xieyi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_logorreg);
        RelativeLayout container = findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.closelogorreg");
        // Registered before any other setup so that a close broadcast arriving while this screen
        // exists finishes it; the matching unregister is in onDestroy.
        MarketUtils.registerReceiverNotExported(this, myReceiver, intentFilter);


        mContext = this;
        initParam();
        initView();
        setView_xieyi();

        // The dialog has only an OK button, which dismisses it and leaves the screen usable
        // underneath.
        if (userblock == 1) {
            Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(this);
            builder_1.setCannel(false);
            builder_1.setIcon(R.mipmap.ic_dialog_cry);
            builder_1.setMessage(getResources().getString(R.string.user_block_tip));
            builder_1.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder_1.create().show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; Android throws when unregistering a receiver
        // that was never registered, so the two calls must stay in step.
        unregisterReceiver(myReceiver);
    }

    private void initParam() {
        userblock = getIntent().getIntExtra("userblock", 0);
    }

    private void initView() {
        tv_reg = findViewById(R.id.tv_reg);
        tv_login = findViewById(R.id.tv_login);
        tv_xieyi = findViewById(R.id.tv_xieyi);
        tv_reg.setOnClickListener(this);
        tv_login.setOnClickListener(this);
    }

    /**
     * Opens the user policy page in ActivityDefaultWeb, passing the localized title and a fixed
     * URL as extras.
     */
    private View.OnClickListener clickListener_1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", ActivityLogOrReg.this.getResources().getString(R.string.trs_user_policy));
            intent.putExtra("url", "https://www.datingapp.example/terms.html");
            startActivity(intent);
        }
    };

    /**
     * Same as clickListener_1, but for the privacy terms page.
     */
    private View.OnClickListener clickListener_2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", ActivityLogOrReg.this.getResources().getString(R.string.trs_privacy_terms));
            intent.putExtra("url", "https://www.datingapp.example/privacy.html");
            startActivity(intent);
        }
    };

    /**
     * Span that forwards taps to a View.OnClickListener and draws its text underlined in
     * textcolor_pink.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super first applies the default link style, which the two lines below then override.
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            ds.setColor(getResources().getColor(R.color.textcolor_pink));
        }
    }

    private void setView_xieyi() {
        String shuoming_info = getResources().getString(R.string.trs_agree_title);
        String shuoming_1 = getResources().getString(R.string.trs_user_policy);
        String shuoming_2 = getResources().getString(R.string.trs_privacy_terms);

        shuoming_info += " " + shuoming_1 + " and " + shuoming_2;

        // indexOf finds the first occurrence, so if the lead-in text or the first title already
        // contains a title, that span starts there instead.
        int wz1_1 = shuoming_info.indexOf(shuoming_1);
        int wz1_2 = shuoming_info.indexOf(shuoming_1) + shuoming_1.length();
        int wz2_1 = shuoming_info.indexOf(shuoming_2);
        int wz2_2 = shuoming_info.indexOf(shuoming_2) + shuoming_2.length();

        SpannableString spanableInfo = new SpannableString(shuoming_info);
        spanableInfo.setSpan(new Clickable(clickListener_1), wz1_1, wz1_2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件
        spanableInfo.setSpan(new Clickable(clickListener_2), wz2_1, wz2_2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分文字点击事件

        tv_xieyi.setText(spanableInfo);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        tv_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are given this listener; the default case covers any other view.
        switch (v.getId()) {
            case R.id.tv_reg:
                Intent intent = new Intent(this, ActivityRegister.class);
                startActivity(intent);
                break;

            case R.id.tv_login:
                Intent intent1 = new Intent(this, ActivityLogin.class);
                startActivity(intent1);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Moving the task back keeps this screen alive instead of finishing it; returning true
            // marks the key as handled.
            moveTaskToBack(true);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, and the check repeats it before finishing.
            if (intent.getAction().equals("com.ts.transer.closelogorreg")) {
                finish();
            }
        }
    }
}
