/*
 * Lets the user edit their profile bio. The saved bio from preferences fills the text box, and
 * Save sends the trimmed text to the server through ApiClient. On success the bio is stored
 * locally, a refresh broadcast goes out, and the screen closes after one second. A failed request
 * only hides the loading dialog and leaves the screen open with the text as typed.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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

public class ActivityAboutMe extends ActivityBase  implements View.OnClickListener {
    private EditText et_bio;
    private TextView tv_save;
    private String bio;
    private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState){
        // Every step up to super.onCreate only records settings that ActivityBase.onCreate then
        // applies, so these calls must stay before it; the layout is set first so that its root
        // can be found and handed over.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about_me);
        LinearLayout contentLayout = findViewById(R.id.layout);

        super.SetContentLayout(contentLayout);
        //true显示标题栏，false不显示标题栏
        super.showTopLayout(true);
        //0不显示，1显示标题文字，2显示标题图片
        super.showTopTextOrImage(1);
        //设置导航条-标题-文字
        super.setTopTitle(getResources().getString(R.string.about_me));
        super.SetIsShowLeftButton(true);
        //设置导航条-左-按钮的背景图
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext=this;
        MarketUtils.setStatusBarColor(this,R.color.white);
        initView();
        // sp is created in ActivityBase.onCreate, so this read must come after it; an absent or
        // empty bio leaves the box as the layout defines it.
        bio =sp.getString("bio","");
        if(!TextUtils.isEmpty(bio)){
            et_bio.setText(bio);
        }
    }
    /**
     * 初始化组件
     */
    private void initView() {
        et_bio = findViewById(R.id.et_bio);
        tv_save = findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
    }
    /**
     * Sends the token ActivityBase read at creation together with the bio field set by onClick;
     * onSuccess stores that same field, so the saved value matches the one sent.
     */
    private void UpdateBio(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        Call<Result<Void>> call = ApiClient.getApiService().UpdateAboutMe(token,bio);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void result) {
                // ActivityBase.onDestroy sets dialog_loading to null, so this check also covers a
                // response that arrives after the screen has closed.
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                //把信息存到本地
                editor =  sp.edit();
                editor.putString("bio", bio);
                editor.commit();

                //发送刷新信息广播
                Intent intent_user=new Intent();
                intent_user.setAction("com.ts.transer.refresh_userinfo");
                sendBroadcast(intent_user);
                // new Handler() binds to the calling thread's looper, so finish runs on that
                // thread 1000 ms later.
                final Handler handler = new Handler();
                Runnable runnable = new Runnable () {
                    @Override
                    public void run () {
                        finish();
                    }
                };
                handler.postDelayed(runnable, 1000);//一秒后关闭页面
            }
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        if(view==tv_save){
            bio= et_bio.getEditableText().toString().trim();
            // Text that is empty after trimming sends no request, so this screen cannot clear a
            // bio.
            if(!TextUtils.isEmpty(bio)){
                UpdateBio();
            }
        }
    }
    @Override
    public void TopLeftButtonClick(){
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once and does not save what was typed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
