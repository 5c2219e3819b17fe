/*
 * Shows and edits the current user's search filter. initData loads the stored SearchFilterInfo
 * from DbSearchFilter and rebuilds a LocationInfo from its flat country, state and city fields.
 * setView unpacks the gender string into seven 0/1 flags and paints the chips, age slider and
 * switches. Taps change the flags and fields in memory. A location chosen elsewhere arrives
 * through a non-exported "choiselocation" broadcast. Confirm packs the flags back into a string,
 * saves the record and broadcasts "com.ts.transer.search"; back and the top-left button finish
 * without saving.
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
import com.ts.transer.common.DoubleSlideSeekBar;
import com.ts.transer.dbutils.DbSearchFilter;
import com.ts.transer.model.City;
import com.ts.transer.model.Country;
import com.ts.transer.model.LocationInfo;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.model.State;
import com.ts.transer.utils.MarketUtils;

public class ActivitySearchFilter extends ActivityBase implements View.OnClickListener {

	private Context mContext;
	private TextView tv_gender_man,tv_gender_woman,tv_gender_cdtv,tv_gender_trans_man;
	private TextView tv_gender_trans_woman,tv_gender_couple,tv_gender_queer;
	private ImageView img_anywhere;
	private TextView tv_location;
	private RelativeLayout layout_location;
	private ImageView img_verified;
	private TextView tv_confirm;
	private int ScreenWidth,ScreenHeight;

	/**
	 * True when the filter's country id is "0", which this screen treats as "anywhere"; it drives
	 * the anywhere switch image and whether tv_location is blanked.
	 */
	private boolean is_anywhere=false;
	/**
	 * Each lookfor flag mirrors one digit of searchFilterInfo.gender, in string order male,
	 * female, ts, mf, mm, ff, queer (indices 0 to 6); any nonzero value counts as selected.
	 */
	private int lookfor_male=0;
	private int lookfor_female=0;
	private int lookfor_ts=0;
	private int lookfor_mf=0;
	private int lookfor_mm=0;
	private int lookfor_ff=0;
	private int lookfor_queer=0;

	private DoubleSlideSeekBar seekbar_age;

	private DbSearchFilter dbSearchFilter;
	private SearchFilterInfo searchFilterInfo;
	private LocationInfo locationInfo;

	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private MyBroadcastReciver myReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_searchfilter);
		LinearLayout layout=this.findViewById(R.id.layout);
		SetContentLayout(layout);

		super.showTopLayout(true);
		super.showTopTextOrImage(1);
		super.setTopTitle(getResources().getString(R.string.search_filter));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);

		super.onCreate(savedInstanceState);

		mContext=this;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();

		dbSearchFilter=new DbSearchFilter(mContext);
		myReceiver=new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ts.transer.choiselocation");
		// The receiver picks up location choices for as long as this activity lives.
		MarketUtils.registerReceiverNotExported(this, myReceiver, intentFilter);

		// Order matters: initView binds the views, initData loads searchFilterInfo and
		// locationInfo, and setView reads both of them to paint the screen.
		initView();
		initData();
		setView();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initView(){
		tv_gender_man=findViewById(R.id.tv_gender_man);
		tv_gender_woman=findViewById(R.id.tv_gender_woman);
		tv_gender_cdtv=findViewById(R.id.tv_gender_cdtv);
		tv_gender_trans_man=findViewById(R.id.tv_gender_trans_man);
		tv_gender_trans_woman=findViewById(R.id.tv_gender_trans_woman);
		tv_gender_couple=findViewById(R.id.tv_gender_couple);
		tv_gender_queer=findViewById(R.id.tv_gender_queer);
		img_anywhere=findViewById(R.id.img_anywhere);
		layout_location=findViewById(R.id.layout_location);
		tv_location=findViewById(R.id.tv_location);
		img_verified=findViewById(R.id.img_verified);
		tv_confirm=findViewById(R.id.tv_confirm);
		seekbar_age=findViewById(R.id.seekbar_age);

		tv_gender_man.setOnClickListener(this);
		tv_gender_woman.setOnClickListener(this);
		tv_gender_cdtv.setOnClickListener(this);
		tv_gender_trans_man.setOnClickListener(this);
		tv_gender_trans_woman.setOnClickListener(this);
		tv_gender_couple.setOnClickListener(this);
		tv_gender_queer.setOnClickListener(this);
		img_anywhere.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		img_verified.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		
		// searchFilterInfo is only assigned in initData, which runs after this listener is
		// registered.
		seekbar_age.setOnRangeListener(new DoubleSlideSeekBar.onRangeListener() {
			
			@Override
			public void onRange(float min, float max) {
				// The float cast truncates toward zero, e.g. 24.8 becomes 24; the change stays in
				// memory until confirm saves it.
				searchFilterInfo.filter_min_age=(int) min;
				searchFilterInfo.filter_max_age=(int) max;
			}
		});
	}

	private void initData(){
		// The user id defaults to 0 when absent; the returned record is used without a null check,
		// and its country_id, state_id, city_id and gender are dereferenced below.
		searchFilterInfo=dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));

		if(searchFilterInfo.country_id.equals("0")){
			is_anywhere=true;
		}else{
			is_anywhere=false;
		}

		// State and city objects are attached only when their ids are non-empty, so a null state
		// or city here means "not set", which setView relies on when building the location text.
		locationInfo=new LocationInfo();
		Country countryModel=new Country();
		countryModel.id=searchFilterInfo.country_id;
		countryModel.name=searchFilterInfo.country_name;
		countryModel.iso=searchFilterInfo.country_iso;
		locationInfo.country=countryModel;

		if(!searchFilterInfo.state_id.equals("")){
			State stateModel=new State();
			stateModel.id=searchFilterInfo.state_id;
			stateModel.country_id=searchFilterInfo.country_id;
			stateModel.name=searchFilterInfo.state_name;
			locationInfo.state=stateModel;
		}

		if(!searchFilterInfo.city_id.equals("")){
			City cityModel=new City();
			cityModel.id=searchFilterInfo.city_id;
			cityModel.name=searchFilterInfo.city_name;
			cityModel.state_id=searchFilterInfo.state_id;
			locationInfo.city=cityModel;
		}

		// A six-digit gender string gets a "0" appended for the seventh (queer) flag, e.g.
		// "101000" becomes "1010000"; other lengths are left as they are.
		if(searchFilterInfo.gender.length()==6){
			searchFilterInfo.gender+="0";
		}
	}

	private void setView(){
		// A null or empty gender string clears every flag.
		if(TextUtils.isEmpty(searchFilterInfo.gender)){
			lookfor_male=0;
			lookfor_female=0;
			lookfor_ts=0;
			lookfor_mf=0;
			lookfor_mm=0;
			lookfor_ff=0;
			lookfor_queer=0;
		}else{
			// Index i of the string sets the i-th flag; characters past index 6 are ignored, a
			// shorter string leaves the remaining flags at their current values, and a non-digit
			// character makes parseInt throw NumberFormatException.
			char[] lookforArr=searchFilterInfo.gender.toCharArray();
			for(int i=0;i<lookforArr.length;i++){
				if(i==0){
					lookfor_male=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==1){
					lookfor_female=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==2){
					lookfor_ts=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==3){
					lookfor_mf=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==4){
					lookfor_mm=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==5){
					lookfor_ff=Integer.parseInt(String.valueOf(lookforArr[i]));
				}else if(i==6){
					lookfor_queer=Integer.parseInt(String.valueOf(lookforArr[i]));
				}
			}
		}

		setView_lookfor();

		seekbar_age.setCurrentSmall(searchFilterInfo.filter_min_age);
		seekbar_age.setCurrentBig(searchFilterInfo.filter_max_age);

		if(is_anywhere){
			img_anywhere.setImageResource(R.mipmap.ic_switch_on);
			tv_location.setText("");
		}else{
			img_anywhere.setImageResource(R.mipmap.ic_switch_off);
			
			// Shows the most specific place: "city, state" when a city is set (this reads
			// state.name, so a city needs a state), "state, country" when only a state is set,
			// otherwise the country name alone.
			String msg="";
			if(locationInfo.city!=null){
				msg+=locationInfo.city.name+", "+locationInfo.state.name;
			}else if(locationInfo.state!=null){
				msg+=locationInfo.state.name+", "+locationInfo.country.name;
			}else{
				msg+=locationInfo.country.name;
			}
			tv_location.setText(msg);
		}

		// Only the value 1 counts as on; any other value shows the switch off.
		if(searchFilterInfo.verified==1){
			img_verified.setImageResource(R.mipmap.ic_switch_on);
		}else{
			img_verified.setImageResource(R.mipmap.ic_switch_off);
		}
	}

	/**
	 * A flag of zero paints its chip with the gray background and gray text; any other value uses
	 * the pink background and white text. The pairings are ts to cdtv, mm to trans_man, ff to
	 * trans_woman and mf to couple.
	 */
	private void setView_lookfor(){
		if(lookfor_male==0){
			tv_gender_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_man.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_female==0){
			tv_gender_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_woman.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_ts==0){
			tv_gender_cdtv.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_cdtv.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_cdtv.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_cdtv.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_mm==0){
			tv_gender_trans_man.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_trans_man.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_trans_man.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_trans_man.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_ff==0){
			tv_gender_trans_woman.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_trans_woman.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_trans_woman.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_trans_woman.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_mf==0){
			tv_gender_couple.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_couple.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_couple.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_couple.setTextColor(getResources().getColor(R.color.white));
		}

		if(lookfor_queer==0){
			tv_gender_queer.setBackgroundResource(R.drawable.bg_yuanjiao_bk_gray);
			tv_gender_queer.setTextColor(getResources().getColor(R.color.textcolor_gray));
		}else{
			tv_gender_queer.setBackgroundResource(R.drawable.btn_yuanjiao_pink);
			tv_gender_queer.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	@Override
	public void TopLeftButtonClick(){
		finish();
	}

	/**
	 * Back finishes exactly like the top-left button, so any edits that were not confirmed are
	 * discarded.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			result=true;
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Each gender chip flips its flag between 0 and 1, then all seven chips are repainted.
		if(v==tv_gender_man){
			if(lookfor_male==0){
				lookfor_male=1;
			}else{
				lookfor_male=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_woman){
			if(lookfor_female==0){
				lookfor_female=1;
			}else{
				lookfor_female=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_cdtv){
			if(lookfor_ts==0){
				lookfor_ts=1;
			}else{
				lookfor_ts=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_trans_man){
			if(lookfor_mm==0){
				lookfor_mm=1;
			}else{
				lookfor_mm=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_trans_woman){
			if(lookfor_ff==0){
				lookfor_ff=1;
			}else{
				lookfor_ff=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_couple){
			if(lookfor_mf==0){
				lookfor_mf=1;
			}else{
				lookfor_mf=0;
			}
			setView_lookfor();
		}else if(v==tv_gender_queer){
			if(lookfor_queer==0){
				lookfor_queer=1;
			}else{
				lookfor_queer=0;
			}
			setView_lookfor();
		}else if(v==img_anywhere){
			// The switch is currently on: turning it off means choosing a real place, which is
			// limited to VIP users. A VIP user gets the area dialog; anyone else is sent to
			// ActivityPayVIP with index 2. is_anywhere stays true until the receiver gets a
			// location.
			if(locationInfo.country.id.equals("0")){
				if(sp.getInt("is_vip", 0)>0){
					Dialog_ChoiseArea.Builder builder=new Dialog_ChoiseArea.Builder(mContext, locationInfo,false);
					builder.setCannel(true);
					builder.create().show();
				}else{
					Intent goIntent=new Intent();
					goIntent.setClass(mContext, ActivityPayVIP.class);
					goIntent.putExtra("index", 2);
					startActivity(goIntent);
				}
			}else{
				// Turning the switch on resets the filter to country "0" ("Anywhere") and clears
				// state and city. Because both ids were just emptied, the state and city blocks
				// below never run, and locationInfo holds the country only.
				searchFilterInfo.country_id="0";
				searchFilterInfo.country_name="Anywhere";
				searchFilterInfo.country_iso="anywhere";
				searchFilterInfo.state_id="";
				searchFilterInfo.state_name="";
				searchFilterInfo.city_id="";
				searchFilterInfo.city_name="";
				
				locationInfo=new LocationInfo();
				Country countryModel=new Country();
				countryModel.id=searchFilterInfo.country_id;
				countryModel.name=searchFilterInfo.country_name;
				countryModel.iso=searchFilterInfo.country_iso;
				locationInfo.country=countryModel;

				if(!searchFilterInfo.state_id.equals("")){
					State stateModel=new State();
					stateModel.id=searchFilterInfo.state_id;
					stateModel.country_id=searchFilterInfo.country_id;
					stateModel.name=searchFilterInfo.state_name;
					locationInfo.state=stateModel;
				}

				if(!searchFilterInfo.city_id.equals("")){
					City cityModel=new City();
					cityModel.id=searchFilterInfo.city_id;
					cityModel.name=searchFilterInfo.city_name;
					cityModel.state_id=searchFilterInfo.state_id;
					locationInfo.city=cityModel;
				}
				
				tv_location.setText("");
				is_anywhere=true;
				img_anywhere.setImageResource(R.mipmap.ic_switch_on);
			}
		}else if(v==layout_location){
			// The location row uses the same VIP gate, and passes the current locationInfo to the
			// dialog.
			if(sp.getInt("is_vip", 0)>0){
				Dialog_ChoiseArea.Builder builder=new Dialog_ChoiseArea.Builder(mContext, locationInfo,false);
				builder.setCannel(true);
				builder.create().show();
			}else{
				Intent goIntent=new Intent();
				goIntent.setClass(mContext, ActivityPayVIP.class);
				goIntent.putExtra("index", 2);
				startActivity(goIntent);
			}
		}else if(v==img_verified){
			// Only VIP users can flip the verified flag; any value other than 1 becomes 1. Non-VIP
			// users are sent to the VIP payment screen instead.
			if(sp.getInt("is_vip", 0)>0){
				if(searchFilterInfo.verified==1){
					searchFilterInfo.verified=0;
					img_verified.setImageResource(R.mipmap.ic_switch_off);
				}else{
					searchFilterInfo.verified=1;
					img_verified.setImageResource(R.mipmap.ic_switch_on);
				}
			}else{
				Intent goIntent=new Intent();
				goIntent.setClass(mContext, ActivityPayVIP.class);
				goIntent.putExtra("index", 2);
				startActivity(goIntent);
			}
		}else if(v==tv_confirm){
			// Packs the flags in the same order setView parses them, e.g. male and queer selected
			// gives "1000001". Age, location and verified edits are already in searchFilterInfo,
			// so one update saves everything.
			String lookfor=String.valueOf(lookfor_male)+String.valueOf(lookfor_female)+String.valueOf(lookfor_ts)+
					String.valueOf(lookfor_mf)+String.valueOf(lookfor_mm)+String.valueOf(lookfor_ff)+String.valueOf(lookfor_queer);
			searchFilterInfo.gender=lookfor;
			dbSearchFilter.updateInfoByUserId(searchFilterInfo);
			
			Intent intent=new Intent();
			// Sent only after the database update, so anything reacting to it reads the saved
			// filter.
			intent.setAction("com.ts.transer.search");
			sendBroadcast(intent);
			
			finish();
		}
	}

	/**
	 * Replaces locationInfo with the serialized extra, copies it into searchFilterInfo and updates
	 * the anywhere switch and location text.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.ts.transer.choiselocation")){
				locationInfo=(LocationInfo) intent.getSerializableExtra("locationInfo");

				// A missing city or state is stored as empty ids, so initData will not rebuild it
				// on the next load; a missing country leaves the previous country fields
				// unchanged.
				if(locationInfo.city!=null){
					searchFilterInfo.city_id=locationInfo.city.id;
					searchFilterInfo.city_name=locationInfo.city.name;
				}else{
					searchFilterInfo.city_id="";
					searchFilterInfo.city_name="";
				}

				if(locationInfo.state!=null){
					searchFilterInfo.state_id=locationInfo.state.id;
					searchFilterInfo.state_name=locationInfo.state.name;
				}else{
					searchFilterInfo.state_id="";
					searchFilterInfo.state_name="";
				}

				if(locationInfo.country!=null){
					searchFilterInfo.country_id=locationInfo.country.id;
					searchFilterInfo.country_name=locationInfo.country.name;
					searchFilterInfo.country_iso=locationInfo.country.iso;
				}
				
				String msg="";

				// Uses the same display rule as setView, but takes the country name from
				// searchFilterInfo, so the previous country still shows when the incoming location
				// has none.
				if(searchFilterInfo.country_id.equals("0")){
					is_anywhere=true;
					img_anywhere.setImageResource(R.mipmap.ic_switch_on);
					tv_location.setText("");
				}else{
					is_anywhere=false;
					img_anywhere.setImageResource(R.mipmap.ic_switch_off);
					if(locationInfo.city!=null){
						msg+=locationInfo.city.name+", "+locationInfo.state.name;
					}else if(locationInfo.state!=null){
						msg+=locationInfo.state.name+", "+searchFilterInfo.country_name;
					}else{
						msg+=searchFilterInfo.country_name;
					}
					tv_location.setText(msg);
				}
			}
		}
	}
}
