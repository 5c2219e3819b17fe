/*
 * Collects a new user's gender, age, location and the genders they are looking for, sends them to
 * the server, then opens the main screen. Taps on gender chips set one numeric code and repaint
 * through setView_sex. Taps on look-for chips flip independent 0/1 flags and repaint through
 * setView_lookfor. The seek bar sets the age and moves a floating label. Location comes from
 * outside: tapping the location row opens Dialog_ChoiseArea, and MyBroadcastReciver stores any
 * LocationInfo that arrives. Confirming builds ids and a six-digit look-for string, then
 * UpdateUserDetails calls GetUserInfo on success, which saves the profile and opens ActivityMain.
 */
package com.ts.transer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoiseArea;
import com.ts.transer.model.LocationInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

/**
 * Serves as the single click listener for every chip, the location row and the confirm button.
 * onClick tells the sources apart by comparing the clicked view with the stored view fields, so
 * initView must assign those fields before any click can arrive.
 */
public class ActivityMoreInfo extends ActivityBase implements View.OnClickListener {


    /**
     * The seven gender chips act as one single-choice group: at most one is highlighted, chosen by
     * the gender code. tv_seek is the age label that follows the seek bar thumb.
     */
    private TextView tv_sex_man, tv_sex_woman, tv_sex_cdtv, tv_sex_trans_man, tv_sex_trans_woman, tv_sex_couple, tv_sex_queer, tv_seek;
    /**
     * Its progress is an offset from 18, not the age itself; the listener in initView does the
     * conversion.
     */
    private SeekBar seekBar;
    /**
     * Each look-for chip maps one to one onto a lookfor_* flag below and can be on or off
     * independently of the others.
     */
    private TextView tv_lookfor_man, tv_lookfor_woman, tv_lookfor_cdtv, tv_lookfor_trans_man, tv_lookfor_trans_woman, tv_lookfor_couple;
    private TextView tv_ok;
    private RelativeLayout layout_location;

    /**
     * Display size in pixels, read once in onCreate from the default display.
     */
    private int ScreenWidth;
    private int ScreenHeight;
    /**
     * Holds the activity itself, used where a Context is needed inside anonymous listeners: the
     * toast, the dp-to-pixel conversion and the area dialog.
     */
    private Context mContext;

    //Gender  1:Man 2:Woman 3:CD/TV 4:Couple  7:Trans Man  8:Trans Woman  9:Queer
    private int gender = 0;
    //Age, 18 plus the seek bar progress
    private int age = 18;
    //LookFor
    private String lookfor = "";
    //LookFor toggles  0:off 1:on
    private int lookfor_man = 0;
    /**
     * Like lookfor_man, each of these flags holds only 0 or 1, because onClick flips it between
     * those two values. The digit is copied directly into the lookfor string when the user
     * confirms.
     */
    private int lookfor_woman = 0;
    private int lookfor_cdtv = 0;
    private int lookfor_trans_man = 0;
    private int lookfor_trans_woman = 0;
    private int lookfor_couple = 0;

    /**
     * Stays null until the first location broadcast arrives. While it is null, the confirm button
     * shows a toast and does not submit.
     */
    private LocationInfo locationInfo;
    private TextView tv_location;

    /**
     * These ids are filled only when the user confirms, from locationInfo. state_id and city_id
     * become "0" when that level is absent. country_id keeps its earlier value, null at first,
     * when no country is set.
     */
    private String country_id, state_id, city_id;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives location broadcasts
     * only while this activity exists.
     */
    private MyBroadcastReciver myReceiver;

    private String currCountry, currState, currCity;
    private String longitude, latitude;

    /**
     * Sets up the window, layout and receiver, then builds the views and paints both chip groups
     * in their initial all-off state.
     */
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_moreinfo);
        // The root layout is handed to SetContentLayout and showTopLayout(false) before
        // super.onCreate. This order puts the base class's setup calls ahead of its own onCreate.
        LinearLayout layout = findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);

        // Registered through MarketUtils.registerReceiverNotExported and filtered on the one
        // choiselocation action that onReceive also checks for.
        myReceiver = new MyBroadcastReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ts.transer.choiselocation");
        MarketUtils.registerReceiverNotExported(this, myReceiver, filter);
        //To obtain the length and width of a display
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();
        // initView must come first, because setView_sex and setView_lookfor dereference the view
        // fields it assigns. With gender 0 and every flag 0, both calls paint all chips gray.
        initView();
        setView_sex();
        setView_lookfor();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate and runs before super.onDestroy, while the
        // receiver is still registered.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Binds every view field and attaches listeners. It routes all taps except the seek bar's to
     * onClick.
     */
    private void initView() {
        tv_sex_man = findViewById(R.id.tv_sex_man);
        tv_sex_woman = findViewById(R.id.tv_sex_woman);
        tv_sex_cdtv = findViewById(R.id.tv_sex_cdtv);
        tv_sex_trans_man = findViewById(R.id.tv_sex_trans_man);
        tv_sex_trans_woman = findViewById(R.id.tv_sex_trans_woman);
        tv_sex_couple = findViewById(R.id.tv_sex_couple);
        tv_sex_queer = findViewById(R.id.tv_sex_queer);
        tv_seek = findViewById(R.id.tv_seek);
        seekBar = findViewById(R.id.seekBar);

        layout_location = findViewById(R.id.layout_location);
        tv_location = findViewById(R.id.tv_location);

        tv_lookfor_man = findViewById(R.id.tv_lookfor_man);
        tv_lookfor_woman = findViewById(R.id.tv_lookfor_woman);
        tv_lookfor_cdtv = findViewById(R.id.tv_lookfor_cdtv);
        tv_lookfor_trans_man = findViewById(R.id.tv_lookfor_trans_man);
        tv_lookfor_trans_woman = findViewById(R.id.tv_lookfor_trans_woman);
        tv_lookfor_couple = findViewById(R.id.tv_lookfor_couple);

        tv_ok = findViewById(R.id.tv_ok);

        tv_sex_man.setOnClickListener(this);
        tv_sex_woman.setOnClickListener(this);
        tv_sex_cdtv.setOnClickListener(this);
        tv_sex_trans_man.setOnClickListener(this);
        tv_sex_trans_woman.setOnClickListener(this);
        tv_sex_couple.setOnClickListener(this);
        tv_sex_queer.setOnClickListener(this);

        layout_location.setOnClickListener(this);

        tv_lookfor_man.setOnClickListener(this);
        tv_lookfor_woman.setOnClickListener(this);
        tv_lookfor_cdtv.setOnClickListener(this);
        tv_lookfor_trans_man.setOnClickListener(this);
        tv_lookfor_trans_woman.setOnClickListener(this);
        tv_lookfor_couple.setOnClickListener(this);

        tv_ok.setOnClickListener(this);

        // Only progress changes matter here. Touch start and stop are ignored, so age updates live
        // while dragging and also on programmatic changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The bar counts from zero, so progress 0 means age 18 and progress 12 means 30.
                // The age field keeps its default of 18 until the first change.
                age = 18 + i;
                tv_seek.setText(String.valueOf(age));

                // Positions the label so that its centre sits over the thumb. The usable track is
                // the bar width minus 15 dp of inset on each side, converted to pixels by
                // MarketUtils.dip2px.
                float curr_width = tv_seek.getWidth();
                float seek_x = seekBar.getLeft();
                float max = Math.abs(seekBar.getMax());
                float offset = MarketUtils.dip2px(mContext, 15);
                // sub is the pixel distance per progress step. For example, a 600 px wide bar with
                // a 30 px offset and max 82 gives (600 - 60) / 82 ≈ 6.59 px per step.
                float sub = (seekBar.getWidth() - offset - offset) / max;

                // Continuing the example, progress 10 places the label's left edge at bar left -
                // half the label width + 30 + 65.9. This uses the bar's left position within its
                // parent, so the label and the bar must share a parent for the x values to line
                // up.
                float seek_pox = (seek_x - curr_width / 2) + offset + (sub * i);
                tv_seek.setX(seek_pox);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Repaints all seven gender chips from the gender code. The selected chip gets the pink
     * background and white text, and the rest get gray on gray. The codes run 1, 2, 3 for man,
     * woman and CD/TV, 7 and 8 for the trans chips, 4 for couple and 9 for queer. Any value not
     * listed leaves every chip as it was.
     */
    private void setView_sex() {
        // Code 0 means nothing is chosen yet. It is the initial state, and it paints every chip
        // unselected.
        if (gender == 0) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 1) {
            tv_sex_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.white));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 2) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.white));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 3) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.white));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 7) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.white));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 8) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.white));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 4) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_sex_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.white));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (gender == 9) {
            tv_sex_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_sex_queer.setBackgroundResource(R.drawable.btn_yuanjiao_pink);

            tv_sex_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_sex_queer.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Repaints each look-for chip from its own flag, with no exclusivity between them. 0 gives
     * gray, and any other value gives pink with white text.
     */
    private void setView_lookfor() {
        if (lookfor_man == 0) {
            tv_lookfor_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_man.setTextColor(getResources().getColor(R.color.white));
        }

        if (lookfor_woman == 0) {
            tv_lookfor_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_woman.setTextColor(getResources().getColor(R.color.white));
        }

        if (lookfor_cdtv == 0) {
            tv_lookfor_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_cdtv.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_cdtv.setTextColor(getResources().getColor(R.color.white));
        }

        if (lookfor_trans_man == 0) {
            tv_lookfor_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_trans_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_trans_man.setTextColor(getResources().getColor(R.color.white));
        }

        if (lookfor_trans_woman == 0) {
            tv_lookfor_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_trans_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_trans_woman.setTextColor(getResources().getColor(R.color.white));
        }

        if (lookfor_couple == 0) {
            tv_lookfor_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_lookfor_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_lookfor_couple.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_lookfor_couple.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Sends the collected profile using the inherited token. A loading dialog, if the base class
     * provides one, is shown for the length of the request.
     */
    private void UpdateUserDetails() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // gender, age and lookfor come straight from the fields. The three ids were filled by
        // onClick just before this call, so it must only be reached through the confirm branch.
        ApiClient.getApiService().UpdateUserDetails(token, gender, age, country_id, state_id, city_id, lookfor).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(retrofit2.Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                GetUserInfo();
            }

            @Override
            protected void onFail(retrofit2.Call<Result<Void>> call, @Nullable Throwable t, @Nullable retrofit2.Response<Result<Void>> response) {
                Thread.currentThread().interrupt();
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Fetches the updated profile. Only onSuccess is overridden, so a failure is handled entirely
     * by BaseCallback and the user stays here.
     */
    private void GetUserInfo() {
        ApiClient.getApiService().GetUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(retrofit2.Call<Result<UserInfo>> call, UserInfo data) {
                // Stores the fresh UserInfo in the inherited preferences through MarketUtils
                // before navigating, so the next screen can read it.
                MarketUtils.SaveUserInfo(sp, data);

                Intent intent = new Intent(ActivityMoreInfo.this, ActivityMain.class);
                startActivity(intent);
                // finish removes this screen, so it cannot be reached again with Back from
                // ActivityMain.
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true, so the user cannot leave this screen with
        // Back. Every other key falls through to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Inner, non-static receiver, so it can write locationInfo and tv_location on the activity
     * directly.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the one action registered in onCreate. A delivered intent with no action
            // would make this equals call fail with a NullPointerException.
            if (intent.getAction().equals("com.ts.transer.choiselocation")) {
                // Each broadcast replaces any earlier choice entirely; values are not merged field
                // by field.
                locationInfo = (LocationInfo) intent.getSerializableExtra("locationInfo");
                String locationStr = "";
                // The label names the two most specific levels present. For example, a city with
                // its state gives "City, State", a state without a city gives "State, Country",
                // and a country alone gives just its name.
                if (locationInfo.city != null) {
                    locationStr += (locationInfo.city.name + ", ");
                    locationStr += locationInfo.state.name;
                } else if (locationInfo.state != null) {
                    locationStr += (locationInfo.state.name + ", ");
                    locationStr += locationInfo.country.name;
                } else {
                    locationStr += locationInfo.country.name;
                }
                tv_location.setText(locationStr);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Gender chips set a fixed code and repaint. Tapping the selected chip again keeps it
        // selected, so the code can only move to another value and never back to 0.
        if (view == tv_sex_man) {
            gender = 1;
            setView_sex();
        } else if (view == tv_sex_woman) {
            gender = 2;
            setView_sex();
        } else if (view == tv_sex_cdtv) {
            gender = 3;
            setView_sex();
        } else if (view == tv_sex_trans_man) {
            gender = 7;
            setView_sex();
        } else if (view == tv_sex_trans_woman) {
            gender = 8;
            setView_sex();
        } else if (view == tv_sex_couple) {
            gender = 4;
            setView_sex();
        } else if (view == tv_sex_queer) {
            gender = 9;
            setView_sex();
        } else if (view == tv_lookfor_man) {
            // Each look-for tap flips the flag between 0 and 1 and then repaints the whole group.
            if (lookfor_man == 0) {
                lookfor_man = 1;
            } else {
                lookfor_man = 0;
            }
            setView_lookfor();
        } else if (view == tv_lookfor_woman) {
            if (lookfor_woman == 0) {
                lookfor_woman = 1;
            } else {
                lookfor_woman = 0;
            }
            setView_lookfor();
        } else if (view == tv_lookfor_cdtv) {
            if (lookfor_cdtv == 0) {
                lookfor_cdtv = 1;
            } else {
                lookfor_cdtv = 0;
            }
            setView_lookfor();
        } else if (view == tv_lookfor_trans_man) {
            if (lookfor_trans_man == 0) {
                lookfor_trans_man = 1;
            } else {
                lookfor_trans_man = 0;
            }
            setView_lookfor();
        } else if (view == tv_lookfor_trans_woman) {
            if (lookfor_trans_woman == 0) {
                lookfor_trans_woman = 1;
            } else {
                lookfor_trans_woman = 0;
            }
            setView_lookfor();
        } else if (view == tv_lookfor_couple) {
            if (lookfor_couple == 0) {
                lookfor_couple = 1;
            } else {
                lookfor_couple = 0;
            }
            setView_lookfor();
        } else if (view == layout_location) {
            // Opens the area picker with the current locationInfo, which is null before the first
            // pick. setCannel(true) is passed as is. The choice returns only through the
            // broadcast, not through this method.
            Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo);
            builder.setCannel(true);
            builder.create().show();
        } else if (view == tv_ok) {
            // Without a chosen gender, confirm does nothing and shows no message.
            if (gender == 0) {
                return;
            }
            if (locationInfo == null) {
                // The location is required. The toast text comes from the reg_location_empty_tip
                // string resource.
                Toast.makeText(mContext, getResources().getString(R.string.reg_location_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // A missing state or city is sent as "0" rather than null. A missing country
                // leaves country_id unchanged.
                if (locationInfo.country != null) {
                    country_id = locationInfo.country.id;
                }
                if (locationInfo.state != null) {
                    state_id = locationInfo.state.id;
                } else {
                    state_id = "0";
                }
                if (locationInfo.city != null) {
                    city_id = locationInfo.city.id;
                } else {
                    city_id = "0";
                }
            }
            // One digit per toggle, in the filters' gender order: male, female, ts, mf, mm, ff.
            lookfor = String.valueOf(lookfor_man) + String.valueOf(lookfor_woman) + String.valueOf(lookfor_cdtv)
                    + String.valueOf(lookfor_couple) + String.valueOf(lookfor_trans_man) + String.valueOf(lookfor_trans_woman);
            // For example, with woman and couple on and everything else off, lookfor becomes
            // "010100": the digits run man, woman, cdtv, couple, trans man, trans woman.
            // Confirming while a request is still in flight sends another one, because nothing
            // here blocks repeated taps.
            UpdateUserDetails();
        }
    }
}
