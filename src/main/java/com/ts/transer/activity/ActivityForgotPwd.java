/*
 * Runs the password-reset screen. Tapping the code button checks the email field and asks the
 * server to email a verification code. On success, a background thread counts 60 seconds down and
 * posts each tick to a main-thread Handler, which relabels the button. Confirm checks the code and
 * password fields and sends them with the password encrypted; the screen closes on success.
 * ResetPassword sends the email stored at the last code request, not the current field text.
 */
package com.ts.transer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ts.transer.R;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("HandlerLeak")
public class ActivityForgotPwd extends ActivityBase implements View.OnClickListener{

	private Context mContext;
	private TextView tv_code;
	private EditText et_email,et_code,et_password;
	private TextView tv_confirm;
	/**
	 * Seconds left before another code can be requested. The countdown thread decrements it and
	 * the handler reads it, and the thread puts it back to 60 once it reaches 0.
	 */
	private int backtime=60;
	private ImageView img_del_email,img_del_pwd,img_see_pwd;
	/**
	 * Only 0 and 1 are used. It starts at 1, so the first tap on the eye icon switches the field
	 * to masked.
	 */
	private int pwd_can_see=1;//1是明文
	/**
	 * Built on the main thread, so messages from the countdown thread are handled where views may
	 * be touched. 301 means the countdown has finished and 302 is one tick.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 301:
				// SendCode made the button unclickable on success, so this lets the user request a
				// code again.
				tv_code.setClickable(true);
				tv_code.setText(getResources().getString(R.string.get_code));
				tv_code.setEnabled(true);
				super.handleMessage(msg);
				break;
				
			case 302:
				// For example, after the first second this shows "59s".
				tv_code.setText(backtime+"s");
				super.handleMessage(msg);
				break;

			default:
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requesting no title has to happen before setContentView. The base-class layout and
		// top-bar setup are done before super.onCreate.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_forgotpwd);
		LinearLayout layout = super.findViewById(R.id.layout);
		super.SetContentLayout(layout);	
		super.showTopLayout(true);
		super.showTopTextOrImage(1);
		super.setTopTitle(getResources().getString(R.string.forgot_pwd_title));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		super.onCreate(savedInstanceState);
		mContext = this;	
		MarketUtils.setStatusBarColor(this, R.color.white);
		initView();
	}
	private void initView() {
		et_email = findViewById(R.id.et_email);
		tv_code = findViewById(R.id.tv_code);
		et_code = findViewById(R.id.et_code);
		et_password = findViewById(R.id.et_password);
		tv_confirm = findViewById(R.id.tv_confirm);
		img_del_email = findViewById(R.id.img_del_email);		
		img_see_pwd = findViewById(R.id.img_see_pwd);
		img_del_pwd = findViewById(R.id.img_del_pwd);	
		
		
		tv_code.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		img_del_email.setOnClickListener(this);
		img_see_pwd.setOnClickListener(this);
		img_del_pwd.setOnClickListener(this);
		et_email.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// INVISIBLE hides the clear icon but keeps its space, so the field does not shift
				// as text appears.
				if (TextUtils.isEmpty(s)) {
					img_del_email.setVisibility(View.INVISIBLE);
				}else {
					img_del_email.setVisibility(View.VISIBLE);
				}

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s)) {
					img_del_pwd.setVisibility(View.INVISIBLE);
				}else {
					img_del_pwd.setVisibility(View.VISIBLE);
				}

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	/**
	 * Applies pwd_can_see to the field and icon. setSelection puts the cursor back at the end
	 * after the input type changes.
	 */
	private void setView_pwd_see() {
		if (pwd_can_see==1) {
			img_see_pwd.setImageResource(R.mipmap.ic_pwd_see);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); 
    		et_password.setSelection(et_password.getText().length());
		}else if (pwd_can_see==0) {
			img_see_pwd.setImageResource(R.mipmap.ic_pwd_see_not);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		et_password.setSelection(et_password.getText().length());
		}
	}
	private String email;
	private String code;
	private String password;
	/**
	 * Shows the loading dialog and requests a code for the stored email. Both callbacks close the
	 * dialog, and failure handling is left to BaseCallback.
	 */
	private void SendCode() {
		if (dialog_loading!=null) {
			dialog_loading.create().show();
		}
		 ApiClient.getApiService().ResetPwdSendCode(email).enqueue(new BaseCallback<Void>() {
			 
			    @Override
			    protected void onSuccess(Call<Result<Void>> call, Void data) {
			    	if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
			    	Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.sendcode_tip),Toast.LENGTH_SHORT).show();
			    	tv_code.setClickable(false);
			    	// Started only after the server accepts the request, so a failed send leaves
			    	// the button usable.
			    	Daojishi();
			    }
			    @Override
		        protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
		        	if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
		            super.onFail(call, t, response);

		        }

			});
	}
	private void ResetPassword() {
		if (dialog_loading!=null) {
			dialog_loading.create().show();
		}
		 // Sends the email captured in onClick when the code was requested. After the clear icon
		 // is tapped, that value is an empty string.
		 ApiClient.getApiService().ResetPwd(email, code, MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
			 
			    @Override
			    protected void onSuccess(Call<Result<Void>> call, Void data) {
			    	if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
			    	Toast.makeText(mContext, getResources().getString(R.string.resetpwd_success),Toast.LENGTH_SHORT).show();
			    	// Closes the screen after a successful reset.
			    	finish();
			    }
			    @Override
		        protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
		        	if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
		            super.onFail(call, t, response);
		        	

		        }

			});
	
	}
	// Counts the resend timer down once per second on a background thread
	private void Daojishi() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Example: 60 becomes 59 after one second and posts 302, and so on until 0, which
				// posts 301. The next pass sees 0, resets the counter to 60 and exits.
				while(true) {
			        if(backtime > 0) {
			        	 try {
			                 Thread.sleep(1000);
			                 backtime--;
			                 if(backtime == 0){
			               	   	Message message=new Message();
			                  	message.what=301;
			                  	handler.sendMessage(message);
			                     	
			                 } else {
			                	 Message message=new Message();
			                  	message.what=302;
			                  	handler.sendMessage(message);
			                 }
			            } catch (InterruptedException e) {
			                 e.printStackTrace();
			            }
			        } else {
		            	backtime=60;
			            break;
			        }
				}
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		if (v == tv_code) {
			// The email is trimmed, so input of only spaces counts as empty and no request is
			// sent.
			email = et_email.getEditableText().toString().trim();
			if (email.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
				return;
			}else {
				SendCode();
			}
			
		}else if(v == tv_confirm){
			// The code is checked before the password, so only the first empty field gets its
			// toast.
			code = et_code.getEditableText().toString().trim();
			if (code.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.sendcode_empty_tip),Toast.LENGTH_SHORT).show();
				return;
			}else {
				password = et_password.getEditableText().toString().trim();
				if (password.equals("")) {
					Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
					return;
				}else {
					ResetPassword();
				}				
			}
			
		}else if (v==img_del_email) {
			// Clears the stored field as well as the text.
			email = "";
			et_email.setText(email);
		}else if (v==img_del_pwd) {
			password = "";
			et_password.setText(password);
		}else if (v==img_see_pwd) {
			// Flips between the two states and reapplies the view.
			if (pwd_can_see==1) {
				pwd_can_see = 0;
				setView_pwd_see();
			}else if (pwd_can_see==0) {
				pwd_can_see = 1;
				setView_pwd_see();
			}
		}
		
	}
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen just like the top-left button, and every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
