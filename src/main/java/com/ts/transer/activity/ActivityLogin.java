/*
 * Runs the login screen: it fills the fields from the last saved login name, validates the typed
 * email and password, and sends them to the server through ApiClient. Before sending, the password
 * is replaced by a hash that mixes in a per-request nonce (the current time in seconds), and that
 * nonce goes along as a separate parameter. The fields email, password and nonce are shared
 * between onClick and the asynchronous success callback, which reads email and password again to
 * decide whether to store the login name. After a successful login it reconnects the websocket,
 * opens the next screen based on the returned age, broadcasts a close action and finishes itself.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.transer.R;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MD5;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.websocket.WsManagerNew;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityLogin extends ActivityBase implements OnClickListener {

	private Context mContext;
	private ImageView img_top_back;
	private ImageView img_del_username;
	private EditText et_username;
	private ImageView img_see_pwd;
	private ImageView img_del_pwd;
	private EditText et_pwd;
	private TextView tv_forgot_pwd,tv_login;
	/**
	 * Set from the trimmed username field when login is tapped; cleared to "" when the delete icon
	 * is pressed, which the success callback checks before storing it.
	 */
	private String email;

	/**
	 * Holds the trimmed typed password only briefly; it is overwritten with the nonce-salted hash
	 * before the request is sent.
	 */
	private String password;

	/**
	 * Login time in whole seconds, used both to salt the password hash and as the request's nonce
	 * parameter, so the two always match.
	 */
	private long nonce;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		LinearLayout layout = findViewById(R.id.layout);
		this.SetContentLayout(layout);
		super.showTopLayout(false);

		super.onCreate(savedInstanceState);
		mContext = this;
		MarketUtils.setStatusBarColor(this, R.color.white);
		initView();
		// Prefills the form only when a login name was saved; the password field gets whatever
		// "loginpwd" holds, which defaults to empty.
		String loginname = sp.getString("loginname", "");
		String loginpwd = sp.getString("loginpwd", "");
		if(!loginname.equals("")) {
			et_username.setText(loginname);
			et_pwd.setText(loginpwd);
		}
	}

	private void initView() {
		img_top_back = findViewById(R.id.img_top_back);

		img_del_username = findViewById(R.id.img_del_username);
		et_username = findViewById(R.id.et_username);

		img_see_pwd = findViewById(R.id.img_see_pwd);
		img_del_pwd = findViewById(R.id.img_del_pwd);
		et_pwd = findViewById(R.id.et_pwd);

		tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd);

		tv_login = findViewById(R.id.tv_login);

		img_top_back.setOnClickListener(this);

		img_del_username.setOnClickListener(this);

		img_see_pwd.setOnClickListener(this);
		img_del_pwd.setOnClickListener(this);

		tv_forgot_pwd.setOnClickListener(this);

		tv_login.setOnClickListener(this);

		// Each field's clear icon is hidden while the field is empty and shown as soon as it has
		// text; the other two callbacks do nothing.
		et_username.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s)) {
					img_del_username.setVisibility(View.INVISIBLE);
				} else {
					img_del_username.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		et_pwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s)) {
					img_del_pwd.setVisibility(View.INVISIBLE);
				} else {
					img_del_pwd.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * Password visibility state: 1 means shown as plain text, 0 means masked. It starts at 1, but
	 * the field keeps its layout input type until the eye icon is first tapped.
	 */
	private int pwd_can_see = 1;

	private void setView_pwd_see(){
		if(pwd_can_see == 1) {
			img_see_pwd.setImageResource(R.mipmap.ic_pwd_see);
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			// Puts the cursor back at the end of the text after the input type is switched.
			et_pwd.setSelection(et_pwd.getText().length());
		} else if(pwd_can_see == 0) {
			img_see_pwd.setImageResource(R.mipmap.ic_pwd_see_not);
			et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			et_pwd.setSelection(et_pwd.getText().length());
		}
	}


	@Override
	public void onClick(View v) {
		if (v == img_top_back) {
			finish();
		} else if (v == img_del_username) {
			email = "";
			et_username.setText("");
		} else if(v == img_del_pwd) {
			password = "";
			et_pwd.setText("");
		} else if (v == img_see_pwd) {
			// Flips the state between 1 and 0 and then applies it, so the first tap masks the
			// password (1 to 0).
			if(pwd_can_see == 1) {
				pwd_can_see = 0;
				setView_pwd_see();
			} else if(pwd_can_see == 0) {
				pwd_can_see = 1;
				setView_pwd_see();
			}
		} else if (v == tv_forgot_pwd) {
			Intent intent = new Intent(this,ActivityForgotPwd.class);
			startActivity(intent);
		} else if (v == tv_login) {
			
			
			// Reading from the field rather than the email field is required because email may
			// have been cleared; an empty value stops here with a toast before any request is
			// made.
			email = et_username.getEditableText().toString().trim();
			if(TextUtils.isEmpty(email)){
				Toast.makeText(this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}

			password = et_pwd.getEditableText().toString().trim();
			if(TextUtils.isEmpty(password)) {
				Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(new Date());
			// Milliseconds divided by 1000 gives whole seconds, e.g. 123456789 ms becomes nonce
			// 123456.
			nonce = currentCal.getTimeInMillis()/1000;
			
			
			try {
				// Hash chain: SHA of the password, then MD5 of that, then MD5 of that digest with
				// the nonce digits appended. The server receives only this result plus the nonce.
				password = MD5.getMD5(MD5.getMD5(MD5.encryptToSHA(password)) + String.valueOf(nonce));
			} catch (Exception e) {
			}

			if (dialog_loading != null)
				dialog_loading.create().show();
			// The request is asynchronous, so the loading dialog must be stopped in both onSuccess
			// and onFail.
			ApiClient.getApiService().LoginUser(email, password,String.valueOf(nonce)).enqueue((new BaseCallback<UserInfo>() {

                @Override
                protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                    if (dialog_loading != null)
						dialog_loading.DialogStop();
                    final UserInfo userInfo = data;
					MarketUtils.SaveUserInfo_Login(sp, userInfo);
					// Skips storing the login name if a delete icon emptied email or password
					// while the request was in flight.
					if(!ActivityLogin.this.email.equals("") && !ActivityLogin.this.password.equals("")) {
						editor = sp.edit();
						editor.putString("loginname",ActivityLogin.this.email);
						// the password itself is never kept on the device
						editor.remove("loginpwd");
						editor.commit();
					}
					// The websocket connection is re-established after login.
					WsManagerNew.getInstance().reconnect();
					// An age above zero opens the main screen; zero or less sends the user to fill
					// in more profile details first.
					if (userInfo.age > 0) {
						Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ActivityLogin.this, ActivityMoreInfo.class);
						startActivity(intent);
					}

					// Sent so that any receiver registered for this action can close itself along
					// with this screen.
					Intent intent = new Intent();
					intent.setAction("com.ts.transer.closelogorreg");
					sendBroadcast(intent);

					finish();
                }

                @Override
                protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                    // The base callback's failure handling runs first, then the loading dialog is
                    // dismissed.
                    super.onFail(call, t, response);
                    if (dialog_loading != null)
						dialog_loading.DialogStop();
                }
            }));

		}
	}

	/**
	 * Back closes this screen directly and is reported as handled; every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				handled = true;
				break;
			default:
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
}
