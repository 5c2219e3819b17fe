/*
 * Shows the about page: the app version from MarketUtils, plus two rows that each open
 * ActivityDefaultWeb with a title and a page address passed as the "title" and "url" extras. Title
 * bar settings are recorded before super.onCreate, which applies them, and the views are looked up
 * only after that call.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

public class ActivityAboutUs extends ActivityBase implements View.OnClickListener {
    private RelativeLayout layout_user_policy,layout_privacy_terms;
    private TextView tv_version;
    private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The layout is inflated first so its root can be passed to SetContentLayout;
        // ActivityBase.onCreate then places that root in its own frame, so initView and setView
        // must run after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aboutus);
        RelativeLayout contentLayout = findViewById(R.id.layout);

        super.SetContentLayout(contentLayout);
        //true显示标题栏，false不显示标题栏
        super.showTopLayout(true);
        //0不显示，1显示标题文字，2显示标题图片
        super.showTopTextOrImage(1);
        //设置导航条-标题-文字
        super.setTopTitle(getResources().getString(R.string.about_us));
        super.SetIsShowLeftButton(true);
        //设置导航条-左-按钮的背景图
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext=this;
        MarketUtils.setStatusBarColor(this,R.color.white);
        initView();
        setView();
    }
    /**
     * 初始化组件
     */
    private void initView() {
        layout_user_policy = findViewById(R.id.layout_user_policy);
        layout_privacy_terms = findViewById(R.id.layout_privacy_terms);
        tv_version = findViewById(R.id.tv_version);

        layout_user_policy.setOnClickListener(this);
        layout_privacy_terms.setOnClickListener(this);
    }
    private void setView(){
        // If GetClientVersion returns "1.2", this shows "Version 1.2".
        tv_version.setText("Version "+ MarketUtils.GetClientVersion(this));
    }
    @Override
    public void onClick(View view) {
        // Views are compared by reference with the fields set in initView, and a click on any
        // other view does nothing.
        if(view==layout_user_policy){
            Intent intent=new Intent();
            intent.setClass(mContext,ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.trs_user_policy));
            intent.putExtra("url","https://www.app-site.example/terms.html");
            startActivity(intent);
        }else if(view==layout_privacy_terms){
            Intent intent=new Intent();
            intent.setClass(mContext,ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.trs_privacy_terms));
            intent.putExtra("url","https://www.app-site.example/privacy.html");
            startActivity(intent);
        }
    }
    @Override
    public void TopLeftButtonClick(){
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and returns true, so the default back handling does not run as
        // well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
