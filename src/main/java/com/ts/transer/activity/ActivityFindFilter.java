/*
 * Edits the signed-in user's search filter: which genders to look for, an age range, a location or
 * "Anywhere", and an online-only switch. onCreate must run initView, initData and setView in that
 * order: widgets first, then the stored filter is loaded into searchFilterInfo and locationInfo,
 * then the widgets are painted from them. Clicks change the filter in memory, and the receiver
 * updates it when a location arrives by broadcast. Tapping confirm writes the filter back through
 * DbFindFilter and sends a broadcast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoiseArea;
import com.ts.transer.common.DoubleSlideSeekBar;
import com.ts.transer.dbutils.DbFindFilter;
import com.ts.transer.model.City;
import com.ts.transer.model.Country;
import com.ts.transer.model.LocationInfo;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.model.State;
import com.ts.transer.utils.MarketUtils;

public class ActivityFindFilter extends ActivityBase implements View.OnClickListener {

	private Context mContext;
	private TextView tv_gender_man, tv_gender_woman, tv_gender_cdtv, tv_gender_trans_man, tv_gender_trans_woman,
			tv_gender_couple, tv_gender_queer, tv_location;// 感兴趣的性别，选中后按钮亮(pink),未选中按钮暗(gray)
	private ImageView img_anywhere, img_online;// 开关，on为开状态，off为关状态
	private RelativeLayout layout_location;
	private DoubleSlideSeekBar seekbar_age;
	private TextView tv_confirm;// 确认按钮
	/**
	 * Registered in onCreate and unregistered in onDestroy, so its life matches this activity's.
	 */
	private MyBroadcastReciver myReceiver;

	/**
	 * Kept equal to whether the country id is "0", which is how the stored filter means
	 * "Anywhere".
	 */
	private boolean is_anywhere = false;
	/**
	 * Working copy of the stored filter, edited in place by clicks, the age bar and the receiver,
	 * and saved only when confirm is tapped.
	 */
	private SearchFilterInfo searchFilterInfo;
	/**
	 * Country, optional state and optional city, built from searchFilterInfo or replaced by a
	 * received LocationInfo; its country is never set to null here.
	 */
	private LocationInfo locationInfo;
	private DbFindFilter dbFindFilter;

	/**
	 * String positions map to these fields in this order: male, female, ts, mf, mm, ff, queer.
	 */
	private int lookfor_male = 0, lookfor_female = 0, lookfor_ts = 0, lookfor_mf = 0, lookfor_mm = 0, lookfor_ff = 0,
			lookfor_queer = 0;// 感兴趣的性别,性别对应位置数字0-不感兴趣,1-感兴趣

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_findfilter);
		LinearLayout linearLayout = findViewById(R.id.layout);
		// The layout is set up before super.onCreate runs; the base class's setup methods are
		// called on that order.
		SetContentLayout(linearLayout);

		super.showTopLayout(true);
		super.showTopTextOrImage(1);
		super.setTopTitle(getResources().getString(R.string.find_filter));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);

		super.onCreate(savedInstanceState);

		mContext = this;
		dbFindFilter = new DbFindFilter(mContext);

		// 注册广播接收器
		myReceiver = new MyBroadcastReciver();
		IntentFilter myIntentFilter = new IntentFilter();
		// Location choices come back on this action and are handled by MyBroadcastReciver.
		myIntentFilter.addAction("com.ts.transer.choiselocation");
		// 注册广播接收器
		MarketUtils.registerReceiverNotExported(this, myReceiver, myIntentFilter);

		// setView reads both the views and the loaded data, so these three calls must keep this
		// order.
		initView();
		initData();
		setView();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);// 销毁广播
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
		img_online = findViewById(R.id.img_online);
		tv_confirm = findViewById(R.id.tv_confirm);
		seekbar_age = findViewById(R.id.seekbar_age);

		tv_gender_man.setOnClickListener(this);
		tv_gender_woman.setOnClickListener(this);
		tv_gender_cdtv.setOnClickListener(this);
		tv_gender_trans_man.setOnClickListener(this);
		tv_gender_trans_woman.setOnClickListener(this);
		tv_gender_couple.setOnClickListener(this);
		tv_gender_queer.setOnClickListener(this);
		img_anywhere.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		img_online.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);

		// Age limits go straight into searchFilterInfo, truncated toward zero (25.8 becomes 25),
		// and are stored only on confirm.
		seekbar_age.setOnRangeListener(new DoubleSlideSeekBar.onRangeListener() {

			@Override
			public void onRange(float small, float big) {
				searchFilterInfo.filter_min_age = (int) small;
				searchFilterInfo.filter_max_age = (int) big;
			}
		});
	}

	private void initData() {
		// The key falls back to 0 when no user_id is saved; the lookup is expected to return a
		// non-null record.
		searchFilterInfo = dbFindFilter.selectInfoByUserId(sp.getInt("user_id", 0));

		if (searchFilterInfo.country_id.equals("0")) {
			is_anywhere = true;
		} else {
			is_anywhere = false;
		}

		locationInfo = new LocationInfo();
		Country country = new Country();
		// The country is always filled, even for "Anywhere", where its id is "0".
		country.id = searchFilterInfo.country_id;
		country.name = searchFilterInfo.country_name;
		country.iso = searchFilterInfo.country_iso;
		locationInfo.country = country;

		// An empty id means no state or city was chosen, so that level stays null in locationInfo.
		if (!searchFilterInfo.state_id.equals("")) {
			State state = new State();
			state.id = searchFilterInfo.state_id;
			state.country_id = searchFilterInfo.country_id;
			state.name = searchFilterInfo.state_name;
			locationInfo.state = state;
		}
		if (!searchFilterInfo.city_id.equals("")) {
			City city = new City();
			city.id = searchFilterInfo.city_id;
			city.name = searchFilterInfo.city_name;
			city.state_id = searchFilterInfo.state_id;
			locationInfo.city = city;
		}
		// 如果没有第7项(queer),则补0
		if (searchFilterInfo.gender.length() == 6) {
			// Records that were saved with six flags get a queer flag of 0, so the string always
			// has seven positions before setView parses it.
			searchFilterInfo.gender += "0";
		}
	}

	private void setView() {
		// 读取"感兴趣的性别"gender对应位置数字0-不感兴趣,1-感兴趣
		if (TextUtils.isEmpty(searchFilterInfo.gender)) {
			lookfor_male = 0;
			lookfor_female = 0;
			lookfor_ts = 0;
			lookfor_mf = 0;
			lookfor_mm = 0;
			lookfor_ff = 0;
			lookfor_queer = 0;
		} else {
			// Each character is parsed as one digit, so a non-digit throws NumberFormatException.
			// Characters after the seventh are ignored. For example, "1001000" turns on male and
			// mf, which lights the man and couple buttons.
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

		seekbar_age.setCurrentSmall(searchFilterInfo.filter_min_age);
		seekbar_age.setCurrentBig(searchFilterInfo.filter_max_age);

		if (is_anywhere) {
			img_anywhere.setImageResource(R.mipmap.ic_switch_on);
			tv_location.setText("");
		} else {
			img_anywhere.setImageResource(R.mipmap.ic_switch_off);
			String msg = "";
			// The label names the two lowest levels present: "city, state", "state, country", or
			// the country alone.
			if (locationInfo.city != null)
				msg += locationInfo.city.name + ", " + locationInfo.state.name;
			else if (locationInfo.state != null)
				msg += locationInfo.state.name + ", " + locationInfo.country.name;
			else
				msg += locationInfo.country.name;
			tv_location.setText(msg);
		}

		if (searchFilterInfo.is_online == 1) {
			img_online.setImageResource(R.mipmap.ic_switch_on);
		} else {
			img_online.setImageResource(R.mipmap.ic_switch_off);
		}
	}

	/**
	 * Paints each gender button pink with white text when its flag is non-zero and grey otherwise.
	 * mm, ff and mf drive the trans man, trans woman and couple buttons, which does not follow the
	 * string order.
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

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	// 返回键关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes the page without saving, the same as the top-left button; other keys go to
		// the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// Each gender button flips its flag between 0 and 1 and repaints all seven; nothing is
		// stored until confirm.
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
			// Already "Anywhere": the switch does not turn off here. A VIP user gets the area
			// chooser, and anyone else is sent to ActivityPayVIP with index 2.
			if (locationInfo.country.id.equals("0")) {
				// VIP status is any is_vip value above 0 in the shared preferences, with 0 as the
				// default.
				if (sp.getInt("is_vip", 0) > 0) {
					Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo, false);
					builder.setCannel(true);
					builder.create().show();
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityPayVIP.class);
					intent.putExtra("index", 2);
					startActivity(intent);
				}
			} else {
				// Otherwise the filter switches to "Anywhere": country id "0", with state and city
				// cleared so no old region stays in the saved filter.
				searchFilterInfo.country_id = "0";
				searchFilterInfo.country_name = "Anywhere";
				searchFilterInfo.country_iso = "anywhere";
				searchFilterInfo.state_id = "";
				searchFilterInfo.state_name = "";
				searchFilterInfo.city_id = "";
				searchFilterInfo.city_name = "";

				// locationInfo is rebuilt so a later chooser opens from the "Anywhere" country and
				// not the old region.
				locationInfo = new LocationInfo();
				Country country = new Country();
				country.id = searchFilterInfo.country_id;
				country.name = searchFilterInfo.country_name;
				country.iso = searchFilterInfo.country_iso;
				locationInfo.country = country;

				if (!searchFilterInfo.state_id.equals("")) {
					State state = new State();
					state.id = searchFilterInfo.state_id;
					state.country_id = searchFilterInfo.country_id;
					state.name = searchFilterInfo.state_name;
					locationInfo.state = state;
				}
				if (!searchFilterInfo.city_id.equals("")) {
					City city = new City();
					city.id = searchFilterInfo.city_id;
					city.name = searchFilterInfo.city_name;
					city.state_id = searchFilterInfo.state_id;
					locationInfo.city = city;
				}
				tv_location.setText("");
				is_anywhere = true;
				img_anywhere.setImageResource(R.mipmap.ic_switch_on);
			}
		} else if (v == layout_location) {
			// Changing the location needs VIP; other users go to the payment screen at index 2.
			if (sp.getInt("is_vip", 0) > 0) {
				Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo, false);
				builder.setCannel(true);
				builder.create().show();
			} else {
				Intent intent = new Intent();
				intent.setClass(mContext, ActivityPayVIP.class);
				intent.putExtra("index", 2);
				startActivity(intent);
			}
		} else if (v == img_online) {
			// The online-only switch flips between 1 and 0 for VIP users only, and the new value
			// is kept in searchFilterInfo until confirm.
			if (sp.getInt("is_vip", 0) > 0) {
				if (searchFilterInfo.is_online == 1) {
					searchFilterInfo.is_online = 0;
					img_online.setImageResource(R.mipmap.ic_switch_off);
				} else {
					searchFilterInfo.is_online = 1;
					img_online.setImageResource(R.mipmap.ic_switch_on);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(mContext, ActivityPayVIP.class);
				intent.putExtra("index", 2);
				startActivity(intent);
			}
		} else if (v == tv_confirm) {
			// Joins the seven flags in stored position order, for example male and queer give
			// "1000001".
			String lookfor = String.valueOf(lookfor_male) + String.valueOf(lookfor_female) + String.valueOf(lookfor_ts)
					+ String.valueOf(lookfor_mf) + String.valueOf(lookfor_mm) + String.valueOf(lookfor_ff)
					+ String.valueOf(lookfor_queer);
			// When no gender is selected the tap does nothing and the page stays open, so a filter
			// with no gender is never saved.
			if (!lookfor.equals("0000000")) {
				searchFilterInfo.gender = lookfor;
				dbFindFilter.updateInfoByUserId(searchFilterInfo);
				Intent intent = new Intent();
				// Tells listeners the filter changed; the page closes only after the update call
				// returns.
				intent.setAction("com.ts.transer.find_filter");
				sendBroadcast(intent);
				finish();
			}
		}
	}

	/**
	 * Applies a LocationInfo delivered on the choiselocation action to both locationInfo and
	 * searchFilterInfo, then repaints the switch and label.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		public MyBroadcastReciver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ts.transer.choiselocation")) {
				Object extra = intent.getSerializableExtra("locationInfo");
				// Intents without a LocationInfo extra are ignored, so the current location is
				// kept.
				if (!(extra instanceof LocationInfo)) {
					return;
				}
				locationInfo = (LocationInfo) extra;

				String msg = "";
				// A missing city or state clears the matching fields, so a coarser choice does not
				// keep a finer old one.
				if (locationInfo.city != null) {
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
				// A missing country leaves the previous country fields unchanged, unlike city and
				// state.
				if (locationInfo.country != null) {
					searchFilterInfo.country_id = locationInfo.country.id;
					searchFilterInfo.country_name = locationInfo.country.name;
					searchFilterInfo.country_iso = locationInfo.country.iso;
				}
				// A country id of "0" means the received choice is "Anywhere", so the switch turns
				// on and the label is emptied.
				if (searchFilterInfo.country_id.equals("0")) {
					is_anywhere = true;
					img_anywhere.setImageResource(R.mipmap.ic_switch_on);
					tv_location.setText("");
				} else {
					is_anywhere = false;
					img_anywhere.setImageResource(R.mipmap.ic_switch_off);
					// The country label uses searchFilterInfo's name, so when no country is
					// received the previous country name still appears.
					if (locationInfo.city != null)
						msg += locationInfo.city.name + ", " + locationInfo.state.name;
					else if (locationInfo.state != null)
						msg += locationInfo.state.name + ", " + searchFilterInfo.country_name;
					else
						msg += searchFilterInfo.country_name;
					tv_location.setText(msg);
				}
			}
		}
	}

}
