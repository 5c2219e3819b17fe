/*
 * Base for the app's screens. It wraps a subclass's content layout in a shared frame with a
 * configurable title bar, and gives each screen a loading dialog, the "setting" preferences with
 * the saved token and secret, analytics calls and a receiver that can start the in-app review.
 * Subclasses call the Set and show setters and then super.onCreate, which reads those stored
 * values once to lay out the bar; the Show methods change the bar afterwards. Taps on either side
 * of the bar go to TopLeftButtonClick and TopRightButtonClick, which subclasses override.
 */
package com.ts.transer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.utils.MarketUtils;
import com.umeng.analytics.MobclickAgent;

/*
ActivityBase:所有Activity的基类，用于初始化布局和导航栏
 */

public class ActivityBase extends Activity {
    //顶部布局
    private LinearLayout layout_top,layout_top_left,layout_top_right;
    //顶部的imagview
    private ImageView img_top_left,img_top_mid,img_top_right;
    //顶部的textview
    private TextView tv_top_left,tv_top_right;
    //底部布局
    protected  View layout_bottom;
    /**
     * Created in onCreate and set to null in onDestroy, so subclasses check it for null before
     * each use.
     */
    protected Dialog_Loading.Builder dialog_loading;
    private LinearLayout layout_content;
    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;
    private ViewGroup contentLayout;
    /**
     * Read once in onCreate, so a later change to the stored token is not seen until the screen is
     * created again.
     */
    protected String token,secret;
    public TextView tv_title;
    private boolean isShowTopLayout=false;
    private boolean isShowLeftButton=false,isShowRightButton=false;
    private boolean isShowLeftTextview=false,isShowRightTextview=false;
    private int topImgResource,leftButtonBG,rightButtonBG;
    private String navTitle,leftTextviewStr,rightTextviewStr;
    /**
     * A value of 1 shows the title text and 2 shows the title image; any other value changes
     * neither view.
     */
    private int isShowTextOrImage;
    //接收弹出评论的广播
    private MyBroadcastReciver myReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // contentLayout must already have been given through SetContentLayout, because it is added
        // to the base frame here.
        this.setContentView(R.layout.activity_base);
        LinearLayout ly_Content = findViewById(R.id.layout_content);
        ly_Content.addView(contentLayout);
        super.onCreate(savedInstanceState);

        //创建loading对话框
        dialog_loading = new Dialog_Loading.Builder(this);
        dialog_loading.setCannel(false);
        sp= getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A missing key gives an empty string, not null.
        token=sp.getString("token","");
        secret=sp.getString("secret","");

        //注册弹出评论广播
        myReceiver =new MyBroadcastReciver();
        IntentFilter intentFilter_1=new IntentFilter();
        intentFilter_1.addAction("com.ts.transer.start_showreviewinapp");
        // Paired with unregisterReceiver in onDestroy; every created ActivityBase registers its
        // own receiver, so each live screen gets the broadcast.
        MarketUtils.registerReceiverNotExported(this, myReceiver, intentFilter_1);

        //初始化标题
        initView();
        //是否显示标题栏
        if(isShowTopLayout){
            // The bar is built from the values the subclass stored before calling super.onCreate;
            // setters called later do not change it.
            layout_top.setVisibility(View.VISIBLE);
            //设置标题
            if(isShowTextOrImage==1){
                tv_title.setVisibility(View.VISIBLE);
                img_top_mid.setVisibility(View.GONE);
                tv_title.setText(navTitle);
            }else if(isShowTextOrImage==2){
                tv_title.setVisibility(View.GONE);
                img_top_mid.setVisibility(View.VISIBLE);
                img_top_mid.setImageResource(topImgResource);
            }
            //设置左部按钮或者文字
            if(!isShowLeftButton&&!isShowLeftTextview){
                // INVISIBLE rather than GONE hides this side while keeping its space in the bar.
                layout_top_left.setVisibility(View.INVISIBLE);
            }else{
                layout_top_left.setVisibility(View.VISIBLE);
                // Each side can show the image, the text or both, and a flag left false hides that
                // view with GONE.
                if(isShowLeftButton){
                    img_top_left.setVisibility(View.VISIBLE);
                    img_top_left.setImageResource(leftButtonBG);
                }else{
                    img_top_left.setVisibility(View.GONE);
                }
                if(isShowLeftTextview){
                    tv_top_left.setVisibility(View.VISIBLE);
                    tv_top_left.setText(leftTextviewStr);
                }else{
                    tv_top_left.setVisibility(View.GONE);
                }
            }
            // The listener is attached however visibility was set, and an invisible side receives
            // no taps.
            layout_top_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopLeftButtonClick();
                }
            });
            //设置右部按钮或者文字
            if(!isShowRightButton&&!isShowRightTextview){
                layout_top_right.setVisibility(View.INVISIBLE);
            }else{
                layout_top_right.setVisibility(View.VISIBLE);
                if(isShowRightButton){
                    img_top_right.setVisibility(View.VISIBLE);
                    img_top_right.setImageResource(rightButtonBG);
                }else{
                    img_top_right.setVisibility(View.GONE);
                }
                if(isShowRightTextview){
                    tv_top_right.setVisibility(View.VISIBLE);
                    tv_top_right.setText(rightTextviewStr);
                }else{
                    tv_top_right.setVisibility(View.GONE);
                }
            }
            layout_top_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopRightButtonClick();
                }
            });
        }else{
            // With the bar turned off, neither side gets a click listener.
            layout_top.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterReceiver(myReceiver);
        if (dialog_loading != null){
            // Stopping the dialog and dropping the reference lets callbacks that arrive after
            // destruction skip it.
            dialog_loading.DialogStop();
            dialog_loading = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reports each resume and pause to MobclickAgent; subclasses that override these methods
        // must call super to keep the calls paired.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * 初始化titleBar里面的控件
     */
    private void initView() {
        // Finds the bar's views inside activity_base, so this must run after setContentView in
        // onCreate.
        layout_top = findViewById(R.id.layout_top);

        layout_top_left = findViewById(R.id.layout_top_left);
        layout_top_right = findViewById(R.id.layout_top_right);
        img_top_left = findViewById(R.id.img_top_left);
        img_top_right = findViewById(R.id.img_top_right);
        tv_top_left = findViewById(R.id.tv_top_left);
        tv_top_right = findViewById(R.id.tv_top_right);
        tv_title = findViewById(R.id.tv_title);
        img_top_mid = findViewById(R.id.img_top_mid);
        // layout_bottom is only looked up here, for subclasses to use.
        layout_bottom = findViewById(R.id.layout_bottom);
    }
    /**
     * 用于设置每个Activity放入ActivityBase中的主内容的layout(界面布局)
     */
    public void SetContentLayout(ViewGroup contentLayout) {
        // Only stores the layout; onCreate adds it to the frame, so this must be called before
        // super.onCreate.
        this.contentLayout = contentLayout;
    }
    /**
     * 是否显示标题
     * isShow 是否显示
     */
    public void showTopLayout(boolean isShow) {
        isShowTopLayout = isShow;
    }
    /**
     * showTopTextOrImage
     * 只用于是否显示标题  1显示标题文字 2显示图片
     */
    public void showTopTextOrImage(int type) {
        isShowTextOrImage = type;
    }
    /**
     * setTopTitle
     * 设置标题文字，用于showTopTextOrImage为1时
     */
    public void setTopTitle(String title) {
        navTitle = title;
    }
    /**
     * SetTopImage
     * 设置标题图片，用于showTopTextOrImage为2时
     */
    public void SetTopImage(int img) {
        topImgResource = img;
    }
    /**
     *
     * 是否显示左边图片
     *
     */
    public void SetIsShowLeftButton(Boolean isShow) {
        isShowLeftButton=isShow;
    }
    /**
     *
     * 是否显示右边图片
     *
     */
    public void SetIsShowRightButton(Boolean isShow) {
        isShowRightButton=isShow;
    }
    /**
     *
     * 是否显示左边文字
     *
     */
    public void SetIsShowLeftTextview(Boolean isShow) {
        isShowLeftTextview=isShow;
    }
    /**
     *
     * 是否显示右边文字
     *
     */
    public void SetIsShowRightTextview(Boolean isShow) {
        isShowRightTextview=isShow;
    }
    /**
     * SetLeftButtonBG
     * 左部按钮的背景
     */
    public void SetLeftButtonBG(int leftButtonBG) {
        this.leftButtonBG = leftButtonBG;
    }
    /**
     * SetRightButtonBG
     * 右部按钮的背景
     */
    public void SetRightButtonBG(int rightButtonBG) {
        this.rightButtonBG = rightButtonBG;
    }
    /**
     * SetLeftTextviewStr
     * 左边文字显示的内容
     */
    public void SetLeftTextviewStr(String leftStr) {
        leftTextviewStr = leftStr;
    }
    /**
     * SetRightTextviewStr
     * 右边文字显示的内容
     */
    public void SetRightTextviewStr(String rightStr) {
        rightTextviewStr = rightStr;
    }
    //修改标题显示内容
    public void ShowTopTitle(String title) {
        // Changes the title after creation; tv_title is null until onCreate has run initView.
        this.tv_title.setText(title);
    }
    // 修改标题栏的颜色
    public void SetTopLayoutBGColor(int bg_color){
        // bg_color is a color resource ID, resolved here through getResources.
        this.layout_top.setBackgroundColor(getResources().getColor(bg_color));
    }
    /**
     * ShowLeftButtonSetBG
     * 显示左部按钮
     * leftbuttonIsVisiableBool为true时显示左部按钮，为false时隐藏左部按钮
     */
    public void ShowLeftButtonSetBG(Boolean leftbuttonIsVisiableBool,int leftButtonBG) {
        // Passing false hides only the image: the left side stays visible, and any text on it
        // stays as it was.
        if(leftbuttonIsVisiableBool){
            layout_top_left.setVisibility(View.VISIBLE);
            img_top_left.setVisibility(View.VISIBLE);
            img_top_left.setImageResource(leftButtonBG);
        }else{
            img_top_left.setVisibility(View.GONE);
        }
    }
    /**
     * ShowRightButtonSetBG
     * 显示右部按钮
     * rightbuttonIsVisiableBool为true时显示右部按钮，为false时隐藏右部按钮
     */
    public void ShowRightButtonSetBG(Boolean rightbuttonIsVisiableBool,int rightButtonBG) {
        // Same rule as the left side: false hides only the image.
        if(rightbuttonIsVisiableBool){
            layout_top_right.setVisibility(View.VISIBLE);
            img_top_right.setVisibility(View.VISIBLE);
            img_top_right.setImageResource(rightButtonBG);
        }else{
            img_top_right.setVisibility(View.GONE);
        }
    }
    /**
     * ShowLeftTextviewSetStr
     * 显示左部文字
     * isShow true(显示)，false(隐藏)
     */
    public void ShowLeftTextviewSetStr(Boolean isShow,String textStr) {
        // Passing false hides only the text, and the side itself stays visible.
        if(isShow){
            layout_top_left.setVisibility(View.VISIBLE);
            tv_top_left.setVisibility(View.VISIBLE);
            tv_top_left.setText(textStr);
        }else{
            tv_top_left.setVisibility(View.GONE);
        }
    }
    /**
     * ShowRightTextviewSetStr
     * 显示右部文字
     * isShow true(显示)，false(隐藏)
     */
    public void ShowRightTextviewSetStr(Boolean isShow,String textStr) {
        // Passing false hides only the text, and the side itself stays visible.
        if(isShow){
            layout_top_right.setVisibility(View.VISIBLE);
            tv_top_right.setVisibility(View.VISIBLE);
            tv_top_right.setText(textStr);
        }else{
            tv_top_right.setVisibility(View.GONE);
        }
    }
    //左边按钮点击，由子类实现
    public void TopLeftButtonClick(){
    }
    //右边按钮点击，由子类实现
    public void TopRightButtonClick(){
    }
    //弹出评论
    private void ShowReviewInApp(){
        // Requests review information first and launches the review flow with this activity only
        // if that request succeeds; a failed request ends here without any message.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(ActivityBase.this, reviewInfo);
                    // The flow's completion is observed, but nothing follows from it whether or
                    // not a review was shown.
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
                }
            }
        });
    }
    //广播接收com.ts.transer.start_showreviewinapp
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As an inner class, the receiver reads the enclosing activity's sp and starts the
            // review from that activity.
            if(intent.getAction().equals("com.ts.transer.start_showreviewinapp")){
                // A missing inMain key counts as true, so a review is requested only after
                // something has stored false there.
                boolean inMain=sp.getBoolean("inMain",true);
                if(!inMain){
                    ShowReviewInApp();
                }
            }
        }
    }
}
