/*
 * Lets a signed-in user change the account password through three fields: current, new and
 * confirmation. onClick validates them in order and calls ChangePassword. That method sends the
 * current and new values through MarketUtils.encrypt with the inherited token, while the
 * confirmation is only compared locally. Each field has a clear icon that its TextWatcher keeps
 * visible only while the field holds text, plus an eye icon whose own 0/1 flag the shared
 * setView_pwd_see applies. On success the screen closes one second after a toast; on failure the
 * loading dialog is stopped before BaseCallback's own handling runs.
 */
package com.ts.transer.activity;

import android.content.Context;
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

/**
 * Screen for changing the login password. The old and new passwords are sent encrypted, and
 * neither is kept on the device.
 */
public class ActivityChangePassword extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private EditText et_pwd, et_pwd_new, et_pwd_confirm;
    private ImageView img_del_pwd, img_see_pwd, img_del_pwd_new, img_see_pwd_new, img_del_pwd_confirm, img_see_pwd_confirm;
    private TextView tv_save;
    /**
     * Filled with trimmed text when save is tapped, or set empty by the clear icons; new_password1
     * is used only for the match check.
     */
    private String old_password, new_password, new_password1;

    /**
     * One visibility flag per field, each 1 or 0; all start at 1, so the first eye tap on a field
     * sets it to 0 and masks that field.
     */
    private int pwd_can_see = 1, pwd_can_see_new = 1, pwd_can_see_confirm = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to precede setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changepassword);
        LinearLayout container = findViewById(R.id.layout);
        super.SetContentLayout(container);

        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.change_password));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        mContext = this;

        MarketUtils.setStatusBarColor(this, R.color.white);

        initView();
    }

    private void initView() {
        et_pwd = findViewById(R.id.et_pwd);
        img_del_pwd = findViewById(R.id.img_del_pwd);
        img_see_pwd = findViewById(R.id.img_see_pwd);

        et_pwd_new = findViewById(R.id.et_pwd_new);
        img_del_pwd_new = findViewById(R.id.img_del_pwd_new);
        img_see_pwd_new = findViewById(R.id.img_see_pwd_new);

        et_pwd_confirm = findViewById(R.id.et_pwd_confirm);
        img_del_pwd_confirm = findViewById(R.id.img_del_pwd_confirm);
        img_see_pwd_confirm = findViewById(R.id.img_see_pwd_confirm);

        tv_save = findViewById(R.id.tv_save);

        // All six icons and the save button share the single onClick, which tells them apart by
        // comparing view references.
        img_del_pwd.setOnClickListener(this);
        img_see_pwd.setOnClickListener(this);

        img_del_pwd_new.setOnClickListener(this);
        img_see_pwd_new.setOnClickListener(this);

        img_del_pwd_confirm.setOnClickListener(this);
        img_see_pwd_confirm.setOnClickListener(this);

        tv_save.setOnClickListener(this);

        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text set by the clear icon also arrives here and hides the icon; INVISIBLE
                // keeps the icon's space in the row.
                if (TextUtils.isEmpty(charSequence)) {
                    img_del_pwd .setVisibility(View.INVISIBLE);
                } else {
                    img_del_pwd .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_pwd_new.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule for the new-password field and its clear icon.
                if (TextUtils.isEmpty(charSequence)) {
                    img_del_pwd_new .setVisibility(View.INVISIBLE);
                } else {
                    img_del_pwd_new .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_pwd_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule for the confirmation field and its clear icon.
                if (TextUtils.isEmpty(charSequence)) {
                    img_del_pwd_confirm .setVisibility(View.INVISIBLE);
                } else {
                    img_del_pwd_confirm .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Shows the field's text while its flag is 1 and masks it while 0, with the eye to match.
     */
    private void setView_pwd_see(EditText et, ImageView img_see, int can_see) {
        img_see.setImageResource(can_see == 1 ? R.mipmap.ic_pwd_see : R.mipmap.ic_pwd_see_not);
        et.setInputType(InputType.TYPE_CLASS_TEXT | (can_see == 1 ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // setInputType can move the caret, so it is put back at the end of the current text.
        et.setSelection(et.getText().length());
    }

    private void ChangePassword() {

        // Shown only when a dialog exists; both callbacks stop it.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // Only the old and new passwords are sent, each trimmed in onClick and passed through
        // MarketUtils.encrypt; the confirmation never leaves this screen.
        ApiClient.getApiService().ChangePassword(token, MarketUtils.encrypt(old_password), MarketUtils.encrypt(new_password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                editor = sp.edit();
                // No password is kept on the device: one stored before is dropped.
                editor.remove("loginpwd");
                editor.apply();
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // The screen closes one second after the toast, via a Handler on the calling
                // thread's Looper, so the result is visible before it goes.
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
                // Error reporting is left to BaseCallback once the dialog is gone.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == img_del_pwd) {
            // Clearing the text also triggers that field's TextWatcher, which hides this icon.
            old_password = "";
            et_pwd.setText(old_password);
        } else if (view == img_del_pwd_new) {
            new_password = "";
            et_pwd_new.setText(new_password);
        } else if (view == img_del_pwd_confirm) {
            new_password1 = "";
            et_pwd_confirm.setText(new_password1);
        } else if (view == img_see_pwd) {
            // 1 - flag turns 1 into 0 and 0 into 1; example: a field at 1 becomes 0, and
            // setView_pwd_see masks it and shows the closed-eye icon.
            pwd_can_see = 1 - pwd_can_see;
            setView_pwd_see(et_pwd, img_see_pwd, pwd_can_see);
        } else if (view == img_see_pwd_new) {
            pwd_can_see_new = 1 - pwd_can_see_new;
            setView_pwd_see(et_pwd_new, img_see_pwd_new, pwd_can_see_new);
        } else if (view == img_see_pwd_confirm) {
            pwd_can_see_confirm = 1 - pwd_can_see_confirm;
            setView_pwd_see(et_pwd_confirm, img_see_pwd_confirm, pwd_can_see_confirm);
        } else if (view == tv_save) {
            // Checks run current, new, confirmation, then match; the first that fails shows its
            // toast and returns without a request. Trimming makes space-only input count as empty
            // and strips leading or trailing spaces from what is sent.
            old_password = et_pwd.getEditableText().toString().trim();
            if (old_password.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            new_password = et_pwd_new.getEditableText().toString().trim();
            if (new_password.equals("")) {
                Toast.makeText(mContext, getResources().getString(R.string.new_password_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            new_password1 = et_pwd_confirm.getEditableText().toString().trim();
            if (new_password1.equals("")) {
                Toast.makeText(mContext, getResources().getString(R.string.new_password_confire_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            // Compared after trimming and case-sensitive: "abc" typed as "abc " still matches
            // "abc", but "abc" and "ABC" do not.
            if (!new_password.equals(new_password1)) {
                Toast.makeText(mContext, getResources().getString(R.string.password_equal_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            ChangePassword();
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and closes the screen like the top-left button; other keys go to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
