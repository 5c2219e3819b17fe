/*
 * Lets a signed-in user replace the account email with a new address, confirmed by the current
 * password. onClick checks both inputs. ChangeEmail then sends the inherited token, the old
 * address read in onCreate, the new address and the password passed through MarketUtils.encrypt.
 * On success the new address is written under both "email" and "loginname", and the screen closes
 * one second later. TextWatchers show each field's clear icon only while it holds text, and an eye
 * icon toggles whether the password is shown. The fields new_email and password carry the checked
 * input from onClick into the request and its success callback.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class ActivityChangeEmail extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private EditText et_email, et_pwd;
    private ImageView img_del_email, img_del_pwd, img_see_pwd;
    private TextView tv_forgot_pwd, tv_save;
    /**
     * new_email and password hold the trimmed input taken when save is tapped, and onSuccess
     * stores new_email. old_email is filled once at the end of onCreate and is sent as the address
     * to replace.
     */
    private String new_email, password, old_email;

    /**
     * 1 means the next eye tap masks the password and 0 means it unmasks it; onClick only ever
     * switches between these two values.
     */
    private int pwd_can_see = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changeemail);
        LinearLayout container = findViewById(R.id.layout);
        super.SetContentLayout(container);

        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.change_email));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        mContext = this;

        MarketUtils.setStatusBarColor(this, R.color.white);

        initView();

        // Read after initView; if the key is absent the empty default is what ChangeEmail later
        // sends as the old address.
        old_email = sp.getString("email", "");
    }

    private void initView() {
        et_email = findViewById(R.id.et_email);
        img_del_email = findViewById(R.id.img_del_email);

        et_pwd = findViewById(R.id.et_pwd);
        img_del_pwd = findViewById(R.id.img_del_pwd);
        img_see_pwd = findViewById(R.id.img_see_pwd);

        tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd);
        tv_save = findViewById(R.id.tv_save);

        img_del_email.setOnClickListener(this);
        img_del_pwd.setOnClickListener(this);
        img_see_pwd.setOnClickListener(this);

        tv_forgot_pwd.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the field, including through the delete icon in onClick, lands here and
                // hides the icon; INVISIBLE keeps its space so the row does not shift.
                if (TextUtils.isEmpty(charSequence)) {
                    img_del_email.setVisibility(View.INVISIBLE);
                } else {
                    img_del_email.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence)) {
                    img_del_pwd.setVisibility(View.INVISIBLE);
                } else {
                    img_del_pwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Applies pwd_can_see: 1 shows the text with the open-eye icon, 0 masks it with the closed-eye
     * icon, and any other value changes nothing.
     */
    private void setView_pwd_see() {
        if (pwd_can_see == 1) {
            img_see_pwd.setImageResource(R.mipmap.ic_pwd_see);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Changing the input type can move the caret, so it is put back at the end of the
            // current text.
            et_pwd.setSelection(et_pwd.getText().length());
        } else if (pwd_can_see == 0) {
            img_see_pwd.setImageResource(R.mipmap.ic_pwd_see_not);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et_pwd.setSelection(et_pwd.getText().length());
        }
    }

    private void ChangeEmail() {

        // The loading dialog is shown only when one exists, and both onSuccess and onFail stop it.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // The password was trimmed in onClick before MarketUtils.encrypt; old_email is the value
        // read in onCreate, not anything typed on this screen.
        ApiClient.getApiService().ChangeEmail(token, old_email, new_email, MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                editor = sp.edit();
                // Both keys get the new address, so the stored login name follows the email.
                editor.putString("email", new_email);
                editor.putString("loginname", new_email);
                editor.apply();
                Toast.makeText(ActivityChangeEmail.this, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                // finish runs one second later on a Handler tied to the calling thread's Looper,
                // so the toast appears while the screen is still open.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        finish();
                    }
                }, 1000);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Once the dialog is stopped, error handling is left to BaseCallback.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == img_del_email) {
            // Setting the empty text fires the TextWatcher above, which hides this icon again.
            new_email = "";
            et_email.setText(new_email);
        } else if (view == img_del_pwd) {
            password = "";
            et_pwd.setText(password);
        } else if (view == img_see_pwd) {
            // Example: starting from 1, the first tap sets 0 and masks the field; the next sets 1
            // and shows it.
            if (pwd_can_see == 1) {
                pwd_can_see = 0;
                setView_pwd_see();
            } else if (pwd_can_see == 0) {
                pwd_can_see = 1;
                setView_pwd_see();
            }
        } else if (view == tv_save) {
            // Checks run email first, then password; the first empty one shows its toast and
            // returns, so no request is sent. Trimming makes a field of only spaces count as
            // empty.
            new_email = et_email.getEditableText().toString().trim();
            if (new_email.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            password = et_pwd.getEditableText().toString().trim();
            if (password.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            ChangeEmail();
        } else if (view == tv_forgot_pwd) {
            // Opens the password reset screen on top of this one without finishing it.
            Intent intent = new Intent(mContext, ActivityForgotPwd.class);
            startActivity(intent);
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and closes the screen just like the top-left button; other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
