/*
 * Edits the signed-in user's feed filter, which covers which kinds of profile to look for and
 * where. On create, the stored SearchFilterInfo is loaded from DbFeedFilter and mirrored two ways:
 * its location goes into a LocationInfo, and its gender string goes into seven 0/1 fields. The
 * chips and the location row are then painted from these. Taps change only this in-memory state,
 * and so does the location broadcast handled by the inner receiver. Confirm packs the fields back
 * into the record, saves it, broadcasts a feed_filter action and closes, while the back paths
 * close without saving.
 */
package com.ts.transer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoiseArea;
import com.ts.transer.dbutils.DbFeedFilter;
import com.ts.transer.model.City;
import com.ts.transer.model.Country;
import com.ts.transer.model.LocationInfo;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.model.State;
import com.ts.transer.utils.MarketUtils;

/**
 * The seven lookfor fields, is_anywhere, locationInfo and searchFilterInfo together are the
 * unsaved edit state; searchFilterInfo is the only part written back, and its gender is rebuilt
 * from the fields on confirm.
 */
public class ActivityFeedFilter extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private DbFeedFilter dbFeedFilter;
    private MyBroadcastReciver myReceiver;

    private int ScreenWidth = 0;
    private int ScreenHeight = 0;

    private TextView tv_gender_man, tv_gender_woman, tv_gender_cdtv, tv_gender_trans_man, tv_gender_trans_woman, tv_gender_couple, tv_gender_queer;
    private ImageView img_anywhere;
    private RelativeLayout layout_location;
    private TextView tv_location;
    private TextView tv_confirm;

    /**
     * True when the country id is "0", the marker that the Anywhere choice writes; setView and the
     * receiver read it to pick the switch image and to blank the location label.
     */
    private boolean is_anywhere = false;

    /**
     * Each flag is 0 or 1 and owns one character of the gender string, in the order male, female,
     * ts, mf, mm, ff, queer (positions 0 to 6); parse and pack both rely on this order.
     */
    private int lookfor_male = 0;
    private int lookfor_female = 0;
    private int lookfor_ts = 0;
    private int lookfor_mf = 0;
    private int lookfor_mm = 0;
    private int lookfor_ff = 0;
    private int lookfor_queer = 0;


    private LocationInfo locationInfo;
    private SearchFilterInfo searchFilterInfo;


    /**
     * The title-bar setup runs before super.onCreate, and initView must run before setView,
     * because setView writes to the views that initView looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedfilter);
        LinearLayout content = findViewById(R.id.layout);
        SetContentLayout(content);

        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.feed_filter));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);

        super.onCreate(savedInstanceState);

        mContext = this;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        dbFeedFilter = new DbFeedFilter(mContext);

        myReceiver = new MyBroadcastReciver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.ts.transer.choiselocation");
        // Listens for the choiselocation action, which carries a new location; the receiver is
        // unregistered in onDestroy, so each registration here is released once.
        MarketUtils.registerReceiverNotExported(this, myReceiver, myIntentFilter);

        initView();
        initData();
        setView();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView() {
        tv_gender_man = findViewById(R.id.tv_gender_man);
        tv_gender_woman = findViewById(R.id.tv_gender_woman);
        tv_gender_cdtv = findViewById(R.id.tv_gender_cdtv);
        tv_gender_trans_man = findViewById(R.id.tv_gender_trans_man);
        tv_gender_trans_woman = findViewById(R.id.tv_gender_trans_woman);
        tv_gender_couple = findViewById(R.id.tv_gender_couple);
        tv_gender_queer = findViewById(R.id.tv_gender_queer);
        img_anywhere = findViewById(R.id.img_anywhere);
        layout_location = findViewById(R.id.layout_location);
        tv_location = findViewById(R.id.tv_location);
        tv_confirm = findViewById(R.id.tv_confirm);

        tv_gender_man.setOnClickListener(this);
        tv_gender_woman.setOnClickListener(this);
        tv_gender_cdtv.setOnClickListener(this);
        tv_gender_trans_man.setOnClickListener(this);
        tv_gender_trans_woman.setOnClickListener(this);
        tv_gender_couple.setOnClickListener(this);
        tv_gender_queer.setOnClickListener(this);
        img_anywhere.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    private void initData() {
        // Falls back to user id 0 when none is stored; the returned record and its id and gender
        // strings must be non-null, because equals and length are called on them directly.
        searchFilterInfo = dbFeedFilter.selectInfoByUserId(sp.getInt("user_id", 0));
        if (searchFilterInfo.country_id.equals("0")) {
            is_anywhere = true;
        } else {
            is_anywhere = false;
        }
        locationInfo = new LocationInfo();
        Country countryModel = new Country();
        countryModel.id = searchFilterInfo.country_id;
        countryModel.name = searchFilterInfo.country_name;
        countryModel.iso = searchFilterInfo.country_iso;
        locationInfo.country = countryModel;
        // An empty id means the level is absent, so state and city stay null in locationInfo;
        // setView tests for null to choose the label format.
        if (!searchFilterInfo.state_id.equals("")) {
            State stateModel = new State();
            stateModel.id = searchFilterInfo.state_id;
            stateModel.country_id = searchFilterInfo.country_id;
            stateModel.name = searchFilterInfo.state_name;
            locationInfo.state = stateModel;
        }
        if (!searchFilterInfo.city_id.equals("")) {
            City cityModel = new City();
            cityModel.id = searchFilterInfo.city_id;
            cityModel.name = searchFilterInfo.city_name;
            cityModel.state_id = searchFilterInfo.state_id;
            locationInfo.city = cityModel;
        }
        // Older stored values lack the trailing "queer" flag
        if (searchFilterInfo.gender.length() == 6) {
            // For example "110000" becomes "1100000", so the parse loop finds a 0 at position 6
            // and the string has the seven characters the confirm check compares against.
            searchFilterInfo.gender = searchFilterInfo.gender + "0";
        }
    }

    private void setView() {
        // An empty gender string selects nothing, so every chip is painted grey.
        if (TextUtils.isEmpty(searchFilterInfo.gender)) {
            lookfor_male = 0;
            lookfor_female = 0;
            lookfor_ts = 0;
            lookfor_mf = 0;
            lookfor_mm = 0;
            lookfor_ff = 0;
            lookfor_queer = 0;
        } else {
            // Each character is parsed as one digit into the flag for its position, so "1001001"
            // sets male, mf and queer to 1. Characters past position 6 are ignored, a shorter
            // string leaves the later flags at their initial 0, and a non-digit throws
            // NumberFormatException.
            char[] lookforArr = searchFilterInfo.gender.toCharArray();
            for (int i = 0; i < lookforArr.length; i++) {
                if (i == 0) {
                    lookfor_male = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 1) {
                    lookfor_female = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 2) {
                    lookfor_ts = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 3) {
                    lookfor_mf = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 4) {
                    lookfor_mm = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 5) {
                    lookfor_ff = Integer.parseInt(String.valueOf(lookforArr[i]));
                } else if (i == 6) {
                    lookfor_queer = Integer.parseInt(String.valueOf(lookforArr[i]));
                }
            }
        }
        setView_lookfor();

        // When Anywhere is on, the label is blanked rather than showing the "Anywhere" country
        // name.
        if (is_anywhere) {
            img_anywhere.setImageResource(R.mipmap.ic_switch_on);
            tv_location.setText("");
        } else {
            img_anywhere.setImageResource(R.mipmap.ic_switch_off);
            String msg = "";
            // The label shows the most specific level plus its parent: "city, state", "state,
            // country" or just the country. A city needs a non-null state here, because its name
            // is read.
            if (locationInfo.city != null) {
                msg = msg + locationInfo.city.name + ", " + locationInfo.state.name;
            } else if (locationInfo.state != null) {
                msg = msg + locationInfo.state.name + ", " + locationInfo.country.name;
            } else {
                msg = msg + locationInfo.country.name;
            }
            tv_location.setText(msg);
        }
    }

    /**
     * A flag of 0 paints its chip with a grey outline and grey text, and any other value paints it
     * pink with white text. The chip-to-flag pairing differs from the string order: cdtv uses ts,
     * trans_man uses mm, trans_woman uses ff and couple uses mf.
     */
    private void setView_lookfor() {
        if (lookfor_male == 0) {
            tv_gender_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_man.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_female == 0) {
            tv_gender_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_woman.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_ts == 0) {
            tv_gender_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_cdtv.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_cdtv.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_mm == 0) {
            tv_gender_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_trans_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_trans_man.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_ff == 0) {
            tv_gender_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_trans_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_trans_woman.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_mf == 0) {
            tv_gender_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_couple.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_couple.setTextColor(getResources().getColor(R.color.white));
        }
        if (lookfor_queer == 0) {
            tv_gender_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
            tv_gender_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else {
            tv_gender_queer.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
            tv_gender_queer.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Closes without writing, so any toggles or location changes are discarded.
     */
    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back is consumed by returning true and also closes without saving; every other key goes
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


    /**
     * Views are matched by identity. Each gender chip flips its flag between 0 and 1 and repaints
     * all seven chips; nothing is stored until confirm.
     */
    @Override
    public void onClick(View v) {
        if (v == tv_gender_man) {
            if (lookfor_male == 0) {
                lookfor_male = 1;
            } else {
                lookfor_male = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_woman) {
            if (lookfor_female == 0) {
                lookfor_female = 1;
            } else {
                lookfor_female = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_cdtv) {
            if (lookfor_ts == 0) {
                lookfor_ts = 1;
            } else {
                lookfor_ts = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_trans_man) {
            if (lookfor_mm == 0) {
                lookfor_mm = 1;
            } else {
                lookfor_mm = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_trans_woman) {
            if (lookfor_ff == 0) {
                lookfor_ff = 1;
            } else {
                lookfor_ff = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_couple) {
            if (lookfor_mf == 0) {
                lookfor_mf = 1;
            } else {
                lookfor_mf = 0;
            }
            setView_lookfor();
        } else if (v == tv_gender_queer) {
            if (lookfor_queer == 0) {
                lookfor_queer = 1;
            } else {
                lookfor_queer = 0;
            }
            setView_lookfor();
        } else if (v == img_anywhere) {
            // Country id "0" means Anywhere is currently on, so this tap is a request to pick a
            // real place. VIP users (is_vip above 0) get the area dialog seeded with the current
            // location, and others are sent to ActivityPayVIP. The switch image is not changed
            // here; it changes only when a choiselocation broadcast reaches MyBroadcastReciver.
            if (locationInfo.country.id.equals("0")) {
                if (sp.getInt("is_vip", 0) > 0) {
                    Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo, false);
                    builder.setCannel(true);
                    builder.create().show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityPayVIP.class);
                    startActivity(intent);
                }
            } else {
                // Turning Anywhere on writes the marker country "0" and clears state and city.
                // Because both ids were just set to "", the two blocks below never run, and
                // locationInfo ends up holding only the Anywhere country.
                searchFilterInfo.country_id = "0";
                searchFilterInfo.country_name = "Anywhere";
                searchFilterInfo.country_iso = "anywhere";
                searchFilterInfo.state_id = "";
                searchFilterInfo.state_name = "";
                searchFilterInfo.city_id = "";
                searchFilterInfo.city_name = "";
                locationInfo = new LocationInfo();
                Country countryModel = new Country();
                countryModel.id = searchFilterInfo.country_id;
                countryModel.name = searchFilterInfo.country_name;
                countryModel.iso = searchFilterInfo.country_iso;
                locationInfo.country = countryModel;
                if (!searchFilterInfo.state_id.equals("")) {
                    State stateModel = new State();
                    stateModel.id = searchFilterInfo.state_id;
                    stateModel.country_id = searchFilterInfo.country_id;
                    stateModel.name = searchFilterInfo.state_name;
                    locationInfo.state = stateModel;
                }
                if (!searchFilterInfo.city_id.equals("")) {
                    City cityModel = new City();
                    cityModel.id = searchFilterInfo.city_id;
                    cityModel.name = searchFilterInfo.city_name;
                    cityModel.state_id = searchFilterInfo.state_id;
                    locationInfo.city = cityModel;
                }

                tv_location.setText("");
                img_anywhere.setImageResource(R.mipmap.ic_switch_on);
            }
        } else if (v == layout_location) {
            // Same VIP gate as the switch path, but the pay screen is opened with an index extra
            // of 2.
            if (sp.getInt("is_vip", 0) > 0) {
                Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo, false);
                builder.setCannel(true);
                builder.create().show();
            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivityPayVIP.class);
                intent.putExtra("index",2);
                startActivity(intent);
            }
        } else if (v == tv_confirm) {
            // Packs the flags in the same order that setView parses them, so male and queer
            // selected gives "1000001".
            String lookfor = String.valueOf(lookfor_male) + String.valueOf(lookfor_female) + String.valueOf(lookfor_ts)
                    + String.valueOf(lookfor_mf) + String.valueOf(lookfor_mm) + String.valueOf(lookfor_ff) + String.valueOf(lookfor_queer);
            // With nothing selected, the tap does nothing: no save, no broadcast, and the screen
            // stays open.
            if (!lookfor.equals("0000000")) {
                searchFilterInfo.gender = lookfor;
                // Writes the whole record, so any location picked or cleared during this visit is
                // saved together with the new gender string.
                dbFeedFilter.updateInfoByUserId(searchFilterInfo);
                Intent intent = new Intent();
                // Announces the saved change with the feed_filter action before closing.
                intent.setAction("com.ts.transer.feed_filter");
                sendBroadcast(intent);
                finish();
            }
        }
    }


    /**
     * Copies a chosen location from the broadcast into both locationInfo and searchFilterInfo,
     * then refreshes is_anywhere, the switch image and the label.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ts.transer.choiselocation")) {
                // Replaces locationInfo with the object deserialized from the locationInfo extra;
                // a later tap on the switch or the row passes this new object to the dialog.
                locationInfo = (LocationInfo) intent.getSerializableExtra("locationInfo");
                String msg = "";
                if (locationInfo.city != null) {
                    // A missing city or state is stored as "", which is the same
                    // empty-means-absent rule that initData relies on when rebuilding the
                    // location.
                    searchFilterInfo.city_id = locationInfo.city.id;
                    searchFilterInfo.city_name = locationInfo.city.name;
                } else {
                    searchFilterInfo.city_id = "";
                    searchFilterInfo.city_name = "";
                }
                if (locationInfo.state != null) {
                    searchFilterInfo.state_id = locationInfo.state.id;
                    searchFilterInfo.state_name = locationInfo.state.name;
                } else {
                    searchFilterInfo.state_id = "";
                    searchFilterInfo.state_name = "";
                }
                // If the broadcast has no country, the previously stored country id, name and iso
                // are kept.
                if (locationInfo.country != null) {
                    searchFilterInfo.country_id = locationInfo.country.id;
                    searchFilterInfo.country_name = locationInfo.country.name;
                    searchFilterInfo.country_iso = locationInfo.country.iso;
                }

                // The label is built as in setView, except the country name comes from
                // searchFilterInfo, which still holds a name when the incoming locationInfo has no
                // country.
                if (searchFilterInfo.country_id.equals("0")) {
                    is_anywhere = true;
                    img_anywhere.setImageResource(R.mipmap.ic_switch_on);

                    tv_location.setText("");
                } else {
                    is_anywhere = false;
                    img_anywhere.setImageResource(R.mipmap.ic_switch_off);

                    if (locationInfo.city != null) {
                        msg = msg + locationInfo.city.name + ", " + locationInfo.state.name;
                    } else if (locationInfo.state != null) {
                        msg = msg + locationInfo.state.name + ", " + searchFilterInfo.country_name;
                    } else {
                        msg = msg + searchFilterInfo.country_name;
                    }
                    tv_location.setText(msg);
                }
            }
        }
    }
}
