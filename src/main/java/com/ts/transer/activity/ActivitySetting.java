/*
 * Builds the settings screen: a notification switch, links to the email, password, about, contact
 * and block-list screens, and confirm dialogs for logging out and deleting the account. The switch
 * state lives in the notification field, loaded from the shared-preferences key of the same name.
 * A tap flips the field first, and UpdateNotification then sends it and writes it back to
 * preferences only after the server accepts it. Log out and delete each show a spinner, call the
 * server, clear stored user info through MarketUtils and replace this screen with
 * ActivityLogOrReg. The back key and the top-left button both just finish the screen.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.websocket.WsManagerNew;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySetting extends ActivityBase implements View.OnClickListener{
	
	private RelativeLayout layout_change_email,layout_change_password,layout_block_list,layout_about_us, layout_contact_us;
	private TextView tv_block_num,tv_log_out,tv_delete_account;
	private ImageView img_notifications;
	private Context mContext;
	
	/**
	 * Switch state: 0 means off and any other value means on, as setView_notification reads it;
	 * onClick only ever sets 0 or 1.
	 */
	private int notification;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		LinearLayout mContentView = findViewById(R.id.layout);
		SetContentLayout(mContentView);
		
		super.showTopLayout(true);
		super.showTopTextOrImage(1);
		super.setTopTitle(getResources().getString(R.string.settings));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		MarketUtils.setStatusBarColor(this, R.color.white);
		
		// A missing key reads as 0, so a fresh install shows the switch off.
		notification = sp.getInt("notification", 0);
		
		initView();
		setView_notification();
		// The blocked-user count comes from preferences, defaulting to 0 when the key is absent.
		tv_block_num.setText(String.valueOf(sp.getInt("block_num", 0)));
	}
	
	private void initView() {
		img_notifications = findViewById(R.id.img_notifications);
		
		layout_change_email = findViewById(R.id.layout_change_email);
		layout_change_password = findViewById(R.id.layout_change_password);
		layout_about_us = findViewById(R.id.layout_about_us);
		layout_contact_us = findViewById(R.id.layout_contact_us);
		layout_block_list = findViewById(R.id.layout_block_list);
		
		tv_block_num = findViewById(R.id.tv_block_num);
		tv_log_out = findViewById(R.id.tv_log_out);
		tv_delete_account = findViewById(R.id.tv_delete_account);
		
		img_notifications.setOnClickListener(this);
		layout_change_email.setOnClickListener(this);
		layout_change_password.setOnClickListener(this);
		layout_about_us.setOnClickListener(this);
		layout_contact_us.setOnClickListener(this);
		layout_block_list.setOnClickListener(this);
		tv_log_out.setOnClickListener(this);
		tv_delete_account.setOnClickListener(this);
	}
	
	/**
	 * Redraws the switch from the field only, so callers must set notification first.
	 */
	private void setView_notification() {
		if(notification==0){
			img_notifications.setImageResource(R.mipmap.ic_switch_off);
		}else{
			img_notifications.setImageResource(R.mipmap.ic_switch_on);
		}
	}
	
	/**
	 * Sends the already-flipped value. The image is redrawn only in onSuccess, so while the call
	 * runs, and after a failure, the switch still shows the old state.
	 */
	private void UpdateNotification(){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}
		
		ApiClient.getApiService().UpdateNotification(token,notification)
				.enqueue(new BaseCallback<Void>(){
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						// Persisted only after the server accepts it, so a later onCreate loads
						// the last value the server took.
						editor = sp.edit();
						editor.putInt("notification", notification);
						editor.commit();
						
						setView_notification();
					}
	
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response){
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						// 请求失败，恢复原来的开关状态
						if(notification==1){
							notification=0;
						}else{
							notification=1;
						}
						super.onFail(call, t, response);
					}
	
				});
	}
	
	/**
	 * Asks the server to end the session for the current token. onSuccess and onFail do the same
	 * local teardown, so the result of the call only changes the path taken, not where the user
	 * ends up.
	 */
	private void LogOut(){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}
		
		ApiClient.getApiService().Logout(token)
				.enqueue(new BaseCallback<Void>(){
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						MarketUtils.ClearUserInfo(sp);
						
						Intent intent = new Intent();
						// Sent as an implicit broadcast, so any receiver registered for this
						// action hears it before the socket closes.
						intent.setAction("com.ts.transer.logout");
						sendBroadcast(intent);
						
						WsManagerNew.getInstance().disconnect();
						
						Intent intent1 = new Intent();
						intent1.setClass(ActivitySetting.this, ActivityLogOrReg.class);
						startActivity(intent1);
						// Finishing drops this screen, so back from the login screen cannot return
						// here.
						finish();
					}
	
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response){
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						// The local session is dropped even when the server call fails, so
						// choosing log out always ends with no stored user info, no socket and
						// no screen of the old session.
						MarketUtils.ClearUserInfo(sp);
						
						sendBroadcast(new Intent("com.ts.transer.logout"));
						WsManagerNew.getInstance().disconnect();
						
						Intent intent = new Intent();
						intent.setClass(ActivitySetting.this, ActivityLogOrReg.class);
						startActivity(intent);
						finish();
					}
	
				});
	}
	
	/**
	 * Deletes the account on the server. Stored user info is cleared and the login screen opened
	 * only on success; on failure nothing local is cleared, the user stays here and BaseCallback's
	 * own onFail runs.
	 */
	private void DisableAccount(){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}
		
		ApiClient.getApiService().DeleteAccount(token)
				.enqueue(new BaseCallback<Void>(){
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						MarketUtils.ClearUserInfo(sp);
						
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityLogOrReg.class);
						startActivity(intent);
						
						finish();
					}
	
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response){
						if (dialog_loading != null){
							dialog_loading.DialogStop();
						}
						
						super.onFail(call, t, response);
					}
	
				});
	}
	
	@Override
	public void onClick(View view) {
		// The field is flipped before the request so UpdateNotification sends the new value; its
		// onFail flips it back.
		if(view == img_notifications){
			if(notification==0){
				notification = 1;
				UpdateNotification();
			}else{
				notification = 0;
				UpdateNotification();
			}
		}else if(view == layout_change_email){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityChangeEmail.class);
			mContext.startActivity(intent);
		}else if(view == layout_change_password){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityChangePassword.class);
			mContext.startActivity(intent);
		}else if(view == layout_about_us){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityAboutUs.class);
			mContext.startActivity(intent);
		}else if(view == layout_contact_us){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityContactUs.class);
			mContext.startActivity(intent);
		}else if(view == layout_block_list){
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityBlockList.class);
			mContext.startActivity(intent);
		}else if(view == tv_log_out){
			// In both confirm dialogs the negative button carries the destructive action and the
			// positive button is cancel.
			Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
			builder.setCannel(true);
			builder.setIcon(R.mipmap.ic_dialog_cry);
			builder.setMessage(getResources().getString(R.string.log_out_tip));

			builder.setNegativeButton(getResources().getString(R.string.log_out),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// LogOut only queues the request, so the dialog closes right away
							// while the call runs in the background.
							LogOut();
							
							dialog.dismiss();
						}
					});

			builder.setPositiveButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}
					});
			builder.create().show();
		}else if(view == tv_delete_account){
			Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
			builder.setCannel(true);
			builder.setIcon(R.mipmap.ic_dialog_cry);
			builder.setMessage(getResources().getString(R.string.delete_account_tip));

			builder.setNegativeButton(getResources().getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same pattern as log out: the request is queued, then the dialog
							// closes.
							DisableAccount();
							
							dialog.dismiss();
						}
					});

			builder.setPositiveButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		// The top-left button was given the back icon in onCreate and closes the screen the same
		// way.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// 按下返回键---关闭当前页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

}
