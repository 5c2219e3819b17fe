/*
 * Shows the user's current boost: an animated icon, a line giving its length and end time, and a
 * live hh:mm:ss countdown to that end. onCreate sets up the header and views, then GetBoostInfo
 * fetches the BoostInfo; on success setView fills the text, and setView_daojishi draws the first
 * countdown value and starts a background thread. That thread lowers the shared diff_time once a
 * second and posts message 302 to redraw or 301 when it reaches zero. The handler does the drawing
 * on the main thread, where Android requires view updates to happen. Both message 301 and
 * onDestroy clear flag and interrupt the thread to stop it.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ts.transer.R;
import com.ts.transer.model.BoostInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.DoubleUtils;
import com.ts.transer.utils.MarketUtils;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityBoostInfo extends ActivityBase implements View.OnClickListener {
    private Context mContext;
    private LinearLayout container;
    private BoostInfo boostInfo;
    private ImageView img_logo;
    private TextView tv_hour, tv_min, tv_second, tv_content, tv_buy_again, tv_boost_tip;
    //------------------------------------------
    private volatile long diff_time;
    private Thread thread;
    /**
     * Loop condition of the countdown thread; it is set to false before every interrupt, so an
     * interrupted thread leaves its loop.
     */
    private volatile boolean flag = true;
    //===========================================================倒计时结束(301) / 刷新倒计时(302)
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Countdown reached zero: stop the thread, show 00:00:00 and hide layout_bottom.
                case 301:
                    flag = false;
                    if (thread != null) {
                        thread.interrupt();
                        thread = null;
                    }
                    tv_hour.setText("00");
                    tv_min.setText("00");
                    tv_second.setText("00");
                    layout_bottom.setVisibility(View.GONE);
                    super.handleMessage(msg);
                    break;
                case 302:
                    // Same split and zero-padding as in setView_daojishi, applied to the latest
                    // diff_time.
                    int hh = (int) DoubleUtils.div(diff_time, 3600.0);
                    int mm = (int) DoubleUtils.div((diff_time - hh * 60 * 60), 60.0);
                    int ss = (int) (diff_time - hh * 60 * 60 - mm * 60);
                    if (hh < 10) {
                        tv_hour.setText("0" + hh);
                    } else {
                        tv_hour.setText(hh + "");
                    }
                    if (mm < 10) {
                        tv_min.setText("0" + mm);
                    } else {
                        tv_min.setText(mm + "");
                    }
                    if (ss < 10) {
                        tv_second.setText("0" + ss);
                    } else {
                        tv_second.setText(ss + "");
                    }
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    //===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //绑定布局
        setContentView(R.layout.activity_boostinfo);

        //初始化自定义布局        必须放在 setContentView之后
        container = findViewById(R.id.layout);
        SetContentLayout(container);

        /**
         * 隐藏或显示头部布局
         *
         * @param isShowTopLayout true显示 false隐藏
         */
        super.showTopLayout(true);
        /**
         * 参数一：显示类型
         */
        super.showTopTextOrImage(1);
        /**
         * 设置头部标题
         *
         */
        super.setTopTitle(getResources().getString(R.string.get_boosts));
        /**
         * 支持头部左侧ImageView
         *
         * @param isShowLeftButton Boolean 是否显示左侧ImageView
         */
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);
        initView();
        GetBoostInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flag = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void initView() {
        img_logo = findViewById(R.id.img_logo);
        tv_hour = findViewById(R.id.tv_hour);
        tv_min = findViewById(R.id.tv_min);
        tv_second = findViewById(R.id.tv_second);
        tv_content = findViewById(R.id.tv_content);
        tv_buy_again = findViewById(R.id.tv_buy_again);
        tv_boost_tip = findViewById(R.id.tv_boost_tip);
        tv_buy_again.setOnClickListener(this);
    }

    /**
     * Needs boostInfo to be set; it is called only from GetBoostInfo's success callback after the
     * assignment.
     */
    private void setView() {
        // Caches the decoded GIF on disk; both listener methods return false, so Glide still
        // delivers the result or error to img_logo itself.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(mContext).asGif().load(R.drawable.icon_boost)
                .apply(options)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target,
                                                boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(img_logo);

        // Maps the three known boost ids to a duration label; any other id leaves time at its
        // initial value.
        String time = "";
        if (boostInfo.id.equals("12_hours_boost")) {
            time = "12 hours";
        } else if (boostInfo.id.equals("24_hours_boost")) {
            time = "24 hours";
        } else if (boostInfo.id.equals("72_hours_boost")) {
            time = "72 hours";
        }
        // to_time is in seconds and is multiplied by 1000 to get milliseconds for formatting.
        String end_time = MarketUtils.formatBoostTime(boostInfo.to_time * 1000);
        tv_content.setText(String.format(getResources().getString(R.string.top_pick_content), time, end_time));
        setView_daojishi();

        tv_boost_tip.setText(getResources().getString(R.string.boost_tip_3));
    }

    /**
     * Compares the current time with the end time in milliseconds; if the boost has already ended
     * it shows zeros and starts no thread.
     */
    private void setView_daojishi() {
        Date currDate = new Date();
        long currentTime = currDate.getTime();
        long time = boostInfo.to_time * 1000;
        if (currentTime >= time) {
            tv_hour.setText("00");
            tv_min.setText("00");
            tv_second.setText("00");
        } else {
            // Integer division drops the partial second, so 90,500 ms left gives 90 seconds.
            diff_time = (time - currentTime) / 1000;
            // The int casts truncate each quotient: with 3725 seconds, hh = 1, mm = (3725 - 3600)
            // / 60 truncated to 2, ss = 3725 - 3600 - 120 = 5, shown as 01:02:05.
            int hh = (int) DoubleUtils.div(diff_time, 3600.0);
            int mm = (int) DoubleUtils.div((diff_time - hh * 60 * 60), 60.0);
            int ss = (int) (diff_time - hh * 60 * 60 - mm * 60);
            // Values under 10 get a leading zero; larger values, such as hours for a 72-hour
            // boost, are shown as they are.
            if (hh < 10) {
                tv_hour.setText("0" + hh);
            } else {
                tv_hour.setText(hh + "");
            }
            if (mm < 10) {
                tv_min.setText("0" + mm);
            } else {
                tv_min.setText(mm + "");
            }
            if (ss < 10) {
                tv_second.setText("0" + ss);
            } else {
                tv_second.setText(ss + "");
            }

            // 子线程每秒倒计时，交给handler刷新界面
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass sleeps one second before lowering diff_time, then sends 301 if it
                    // hit zero or 302 to redraw. Counting down from 2, the step to 1 sends 302 and
                    // the step to 0 sends 301.
                    while (flag) {
                        if (diff_time > 0) {
                            try {
                                Thread.sleep(1000);
                                diff_time--;
                                if (diff_time == 0) {
                                    Message message = new Message();
                                    message.what = 301;
                                    handler.sendMessage(message);
                                } else {
                                    Message message = new Message();
                                    message.what = 302;
                                    handler.sendMessage(message);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt during the sleep lands here without lowering
                                // diff_time; flag is already false, so the loop then ends.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Shows the loading dialog, then on success stores the result, shows the container and fills
     * it; a null result leaves the screen unchanged.
     */
    private void GetBoostInfo() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().GetBoostInfo(token).enqueue(new BaseCallback<BoostInfo>() {
            @Override
            protected void onSuccess(Call<Result<BoostInfo>> call, BoostInfo data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                if (data != null) {
                    boostInfo = data;
                    container.setVisibility(View.VISIBLE);
                    setView();
                }
            }

            @Override
            protected void onFail(Call<Result<BoostInfo>> call, @Nullable Throwable t, @Nullable Response<Result<BoostInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the buy-again button is registered with this listener; it opens the boost purchase
        // screen.
        if (v == tv_buy_again) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityPayBoost.class);
            startActivity(intent);
        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The header's back button simply closes the screen.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly; every other key goes to the base activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
