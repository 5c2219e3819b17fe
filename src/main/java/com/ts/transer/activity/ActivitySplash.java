/*
 * Runs the launch screen: it plays the splash GIF once, fetches the password encryption key and IV
 * in the background, and after a short pause decides where to go. With no stored token or secret
 * it heads to ActivityLogOrReg. Otherwise it loads the user from the server and picks ActivityMain
 * or ActivityMoreInfo by age, clearing stored info and falling back to login on failure. Each
 * choice is a delayed message to mHandler, whose handler starts the target screen and finishes
 * this one, and onDestroy drops any message still pending.
 */
package com.ts.transer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.ts.transer.R;
import com.ts.transer.model.EncodeInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySplash extends ActivityBase{
	
	private ImageView img_splash;
	private static final long SPLASH_DELAY_MILLIS = 1000;
	private Context mContext;
	
	private static final int GO_LogOrReg = 1001;
    	private static final int GO_MoreInfo = 1002;
    	private static final int GO_HOME = 1000;
    	/**
    	 * Taken from the launching intent (0 when absent) and passed on to ActivityMain only when
    	 * positive.
    	 */
    	private int no_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		RelativeLayout mContentView = findViewById(R.id.layout);
		SetContentLayout(mContentView);
		
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		mContext = ActivitySplash.this;
		
		img_splash = findViewById(R.id.img_splash);
		
		// Nothing waits for this call: navigation does not depend on it, so the next screen can
		// open before the key arrives, and a failure leaves the stored key and IV as they were.
		GetPwdEncodeInfo();
		
		initParam();
		loadGif();
		
		// mHandler is a field initializer, so it already exists here. With this 500 ms wait and
		// the 1000 ms message delay, the next screen opens no sooner than about 1.5 s after
		// launch, and later if GetUserInfo is slow.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, 500);
	}
	
	@Override
	protected void onDestroy() {
		// left before its delay ran out: no screen opens after it
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void initParam(){
		no_id = getIntent().getIntExtra("no_id", 0);
	}
	
	private void loadGif(){
		RequestOptions requestOptions = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
		
		Glide.with(mContext)
				.asGif()
				.load(R.drawable.icon_splash)
				.apply(requestOptions)
				.listener(new RequestListener<GifDrawable>(){
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
						// 动画只播放一次
						resource.setLoopCount(1);
						return false;
					}
				}).into(img_splash);
	}
	
	private void init(){
		token = sp.getString("token", "");
		secret = sp.getString("secret", "");
		
		// getString returns the "" default for a missing key, so absent and empty values both send
		// the user to login.
		if (token.equals("") || secret.equals("")) {
			mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
		} else {
			GetUserInfo();
		}
	}
	
	private void goHome() {
		Intent intent = new Intent(this, ActivityMain.class);
		if (no_id > 0) {
			intent.putExtra("no_id", no_id);
		}
		startActivity(intent);
		finish();
	}
	
	private void goLogOrReg() {
		Intent intent = new Intent(this, ActivityLogOrReg.class);
		startActivity(intent);
		finish();
	}
	
	private void goMoreInfo() {
		Intent intent = new Intent(this, ActivityMoreInfo.class);
		startActivity(intent);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Unknown message codes fall through to the base handler without navigating.
			switch (msg.what) {
				case GO_LogOrReg:
					goLogOrReg();
					break;
	
				case GO_MoreInfo:
					goMoreInfo();
					break;
	
				case GO_HOME:
					goHome();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void GetUserInfo(){
		ApiClient.getApiService().GetUserInfo(token)
				.enqueue(new BaseCallback<UserInfo>(){
					@Override
					protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
						
						// Saved before the route is chosen, so the user info is stored whichever
						// screen comes next.
						MarketUtils.SaveUserInfo(sp, data);
						
						// 未填写年龄的用户需先补充资料
						if(data.age>0){
							mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
						}else{
							mHandler.sendEmptyMessageDelayed(GO_MoreInfo, SPLASH_DELAY_MILLIS);
						}
					}

					@Override
					protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response){
						// A failed fetch clears stored user info before the login route is queued.
						MarketUtils.ClearUserInfo(sp);
						
						mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);
					}

				});
	}
	
	private void GetPwdEncodeInfo() {

		ApiClient.getApiService().GetPwdEncodeInfo()
				.enqueue(new BaseCallback<EncodeInfo>(){
					@Override
					protected void onSuccess(Call<Result<EncodeInfo>> call, EncodeInfo data) {

						// A null payload leaves any earlier key and IV in place.
						if (data != null) {
							editor = sp.edit();
							editor.putString("encrypt_key", data.key);
							editor.putString("encrypt_iv", data.iv);
							editor.commit();
						}
					}

					@Override
					protected void onFail(Call<Result<EncodeInfo>> call, @Nullable Throwable t, @Nullable Response<Result<EncodeInfo>> response){

					}
				});
	}

}
