/*
 * Runs the app's main screen: a five-page pager switched by a custom bottom bar, plus an overlay
 * on the middle page for composing a feed post with up to four pictures. onCreate reads the
 * "setting" preferences and token, registers a receiver, checks the app version, builds the views
 * and pages, starts the WebSocket, may show a verification reminder and an avatar dialog, and
 * starts a 30-second countdown that ends in an in-app review request. The bottom bar, the pager
 * adapter and the overlay share currenttab_main, is_click_mid, is_show_add_feed and pictureList.
 * Pictures chosen in the picker come back through onActivityResult, either into pictureList for
 * the post or into an avatar upload.
 */
package com.ts.transer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_UserHead;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.common.MyGridView1;
import com.ts.transer.common.NoScrollViewPager;
import com.ts.transer.dbutils.DbNotification;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.fragment.Fragment_Main_3;
import com.ts.transer.fragment.Fragment_Main_4;
import com.ts.transer.fragment.Fragment_Main_5;
import com.ts.transer.model.AppVersion;
import com.ts.transer.model.NotificationInfo_1;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.websocket.WsManagerNew;
import com.umeng.analytics.MobclickAgent;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityMain extends FragmentActivity implements OnClickListener{

	/**
	 * Request codes for feed pictures. onActivityResult uses them to tell a camera result (one
	 * path) from a list result (several paths), so they must differ from the avatar codes below.
	 */
	private static final int REQUEST_CAMERA_CODE = 1;
	private static final int REQUEST_LIST_CODE = 0;
	// 头像选择使用独立的请求码，以便在onActivityResult中与动态图片区分
	private static final int REQUEST_CAMERA_CODE_HEAD = 3;
	private static final int REQUEST_LIST_CODE_HEAD = 2;
	private RelativeLayout layout_bottom_item1,layout_bottom_item2,layout_bottom_item3,layout_bottom_item4,layout_bottom_item5;
	private LinearLayout layout_bottom,layout_add_feed;
	private ImageView img_bottom_1,img_bottom_2,img_bottom_3,img_bottom_4,img_bottom_5;
	private NoScrollViewPager viewpager_main;
	private Context mContext;
	/**
	 * Permission request codes. In onRequestPermissionsResult, 123 reopens the feed picture
	 * chooser and 100 resumes the avatar pick that type_head selects.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private final int REQUEST_CODE_ASK_PERMISSIONS_HEAD = 100;
	private List<Fragment> fragmentList_main;
	private Fragment_Main_1 fragment_main_1;
	private Fragment_Main_2 fragment_main_2;
	private Fragment_Main_3 fragment_main_3;
	private Fragment_Main_4 fragment_main_4;
	private Fragment_Main_5 fragment_main_5;
	/**
	 * Index of the page shown, from 0 to 4. onClick and the adapter's finishUpdate keep it equal
	 * to the pager's current item, and setView_main draws the bottom bar from it.
	 */
	private int currenttab_main= 0;
	private AddFeedPictureAdapter feedAdapter;
	private MyGridView1 gridview_add_feed;
	/**
	 * True while the compose overlay is open. Only a second tap on the middle item while page 2 is
	 * shown sets it; taps on any other item clear it.
	 */
	private boolean is_show_add_feed = false;
	/**
	 * Local paths of the pictures chosen for the post, in order. The grid and PostNewFeed read it.
	 * It stays at four or fewer because the grid has four cells and the list picker's maxNum is
	 * four minus its size.
	 */
	private ArrayList<String> pictureList;
	private TextView tv_post_feed;
	private EditText et_add_feed;
	/**
	 * Base64 text of the post's pictures, one per slot, rebuilt on every post.
	 */
	private String photo_1 = "",photo_2 = "",photo_3 = "",photo_4 = "";
	private String feed_content = "";
	private int ScreenWidth;
	protected Dialog_Loading.Builder dialog_loading;
	private Dialog_UserHead.Builder dialog_userHead;
	private DbNotification dbNotification;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private String token;
	/**
	 * Taken from the "type" extra of the avatar broadcast, default 1. A value of 1 opens the
	 * camera; any other value opens the list picker limited to one picture.
	 */
	private int type_head;
	private NetStatusReceiver netStatusReceiver;
	private Thread thread;
	/**
	 * True only when page 2 was reached by tapping the middle item. setView_main then lets
	 * setView_add_feed redraw the overlay and the middle icon; on other paths to page 2 they are
	 * left alone.
	 */
	private boolean is_click_mid = false;
	/**
	 * Seconds left in the countdown. The thread lowers it once per second and posts message 401
	 * when it reaches 0.
	 */
	private int backtime = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this call comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MarketUtils.setStatusBarColor(ActivityMain.this, R.color.white);
		// The token is read only here, and every API call in this class sends this value.
		sp = getSharedPreferences("setting",Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		// The receiver handles four actions. A connectivity change reconnects the WebSocket,
		// logout finishes the activity, dialog_userhead starts an avatar pick, and
		// start_showreviewinapp asks for an in-app review.
		netStatusReceiver = new NetStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.ts.transer.logout");
		filter.addAction("com.ts.transer.dialog_userhead");
		filter.addAction("com.ts.transer.start_showreviewinapp");
		// the system's connectivity broadcast still comes, other apps' do not
		MarketUtils.registerReceiverNotExported(this, netStatusReceiver, filter);
		mContext = ActivityMain.this;
		dbNotification = new DbNotification(ActivityMain.this);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    // Display width in pixels, read once. AddFeedPictureAdapter sizes its cells from it.
	    ScreenWidth = wm.getDefaultDisplay().getWidth();
	    // One loading dialog builder is shared by the feed post and the avatar upload. Each calls
	    // create().show() before it starts and DialogStop when the request ends.
	    dialog_loading = new Dialog_Loading.Builder(mContext);
		dialog_loading.setCannel(false);
		// The version check is asynchronous, so its dialog can appear over the dialogs opened
		// later in this method.
		CheckAppVersion();
		// The list exists before initView wires the grid click handler, which reads its size.
		pictureList = new ArrayList<String>();
		initView();
		// The WebSocket is started here, reconnected by the receiver when a network becomes
		// available, and disconnected in onDestroy.
		WsManagerNew.getInstance().init();
		setView_main_content();
		// The current time is saved before the reminder is shown, so the next
		// CheckShowVerifyDialog call compares against this showing. It is skipped when the stored
		// "verified" value is 1 or 3.
		if(sp.getInt("verified", 0)!=1 && sp.getInt("verified", 0)!=3 && MarketUtils.CheckShowVerifyDialog(sp.getString("show_verified_dialog", ""))){//判断是否需要弹出提醒用户提交验证信息的弹窗
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			editor = sp.edit();
			editor.putString("show_verified_dialog", sdf.format(new Date()));
			editor.apply();
			Dialog_Verified.Builder builder_verified = new Dialog_Verified.Builder(mContext);
			builder_verified.setCannel(false);
			builder_verified.setPositiveButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent actIntent = new Intent();
					actIntent.setClass(mContext, ActivityUserVerify.class);
					startActivity(actIntent);
					dialog.dismiss();
				}
			});
			builder_verified.setNegativeButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder_verified.create().show();
		}
		// With no stored photo_url, a non-cancelable avatar dialog opens. Its builder is kept in
		// dialog_userHead so UpdateUserPhoto can close it after a successful upload.
		if(TextUtils.isEmpty(sp.getString("photo_url", ""))){
			dialog_userHead = new Dialog_UserHead.Builder(mContext);
			dialog_userHead.setCannel(false);
			dialog_userHead.create().show();
		}
		// Starts the countdown to the review prompt; StartThread does nothing when the token is
		// empty.
		StartThread();
		// Sets Glide as the picker's image loader before any picker screen can open.
		ISNav.getInstance().init(new ImageLoader() {

			@Override
			public void displayImage(Context context, String path, ImageView imageView) {

				Glide.with(context).load(path).into(imageView);
			}
		});
		// Runs last because processExtraData may change the page, which needs the pager and its
		// adapter.
		processExtraData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(netStatusReceiver);
		WsManagerNew.getInstance().disconnect();
	}

	@Override
	public void onResume() {
		// "inMain" is true only between onResume and onPause. The receiver checks it so the review
		// flow starts only while this screen is in front.
		editor = sp.edit();
		editor.putBoolean("inMain", true);
		editor.apply();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		editor = sp.edit();
		editor.putBoolean("inMain", false);
		editor.apply();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Without setIntent, getIntent in processExtraData would still return the intent that
    	// created the activity, and the new no_id would be missed.
    	setIntent(intent);
    	processExtraData();
    }

	/**
	 * onCreate and onNewIntent call this, so a no_id extra is handled on the intent that creates
	 * the activity and on a later one. Only the first matching row is used, and push types not
	 * listed here are ignored.
	 */
	private void processExtraData(){
    	Intent intent = getIntent();
    	// The default 0 means no notification, so only positive ids are looked up.
    	int no_id = intent.getIntExtra("no_id", 0);
    	if(no_id>0){
    		Vector<NotificationInfo_1> tempVec = dbNotification.selectNotificationInfoById(no_id);
    		if(tempVec!=null && tempVec.size()>0){
    			NotificationInfo_1 model = tempVec.get(0);
    			if(model.push_type.equals("like_you")){
    				Intent intent1 = new Intent(mContext, ActivityLikeMe.class);
					mContext.startActivity(intent1);
    			}else if(model.push_type.equals("message")){
    				// Page 3 holds fragment_main_3, because the pages are added in the order 1, 5,
    				// 2, 3, 4.
    				viewpager_main.setCurrentItem(3);
    			}else if(model.push_type.equals("match")){
					viewpager_main.setCurrentItem(3);
					String photo_me = sp.getString("photo_url", "");
					// The match dialog gets the other user's id, nickname and photo along with
					// this user's stored photo_url.
					Dialog_Match.Builder builder = new Dialog_Match.Builder(mContext, model.match_user_id, model.nickname, model.photo_url, photo_me);
					builder.setCannel(true);
					builder.create().show();
				}else if(model.push_type.equals("avatar_fail")){
					Dialog_Verified.Builder builder_verified = new Dialog_Verified.Builder(mContext);
					builder_verified.setCannel(false);
					builder_verified.setPositiveButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent actIntent = new Intent();
							actIntent.setClass(mContext, ActivityUserVerify.class);
							startActivity(actIntent);
							dialog.dismiss();
						}
					});
					builder_verified.setNegativeButton(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder_verified.create().show();
				}else if(model.push_type.equals("feed_comment")){
					// Page 2 holds fragment_main_2, the page under the middle bottom item.
					viewpager_main.setCurrentItem(2);
				}
    		}
    	}
    }
	
	private void initView() {
		viewpager_main = findViewById(R.id.viewpager_main);
		viewpager_main.setNoScroll(true);
		layout_bottom = findViewById(R.id.layout_bottom);
		layout_bottom_item1 = findViewById(R.id.layout_bottom_item1);
		layout_bottom_item2 = findViewById(R.id.layout_bottom_item2);
		layout_bottom_item3 = findViewById(R.id.layout_bottom_item3);
		layout_bottom_item4 = findViewById(R.id.layout_bottom_item4);
		layout_bottom_item5 = findViewById(R.id.layout_bottom_item5);
		img_bottom_1 = findViewById(R.id.img_bottom_1);
		img_bottom_2 = findViewById(R.id.img_bottom_2);
		img_bottom_3 = findViewById(R.id.img_bottom_3);
		img_bottom_4 = findViewById(R.id.img_bottom_4);
		img_bottom_5 = findViewById(R.id.img_bottom_5);
		layout_bottom_item1.setOnClickListener(this);
		layout_bottom_item2.setOnClickListener(this);
		layout_bottom_item3.setOnClickListener(this);
		layout_bottom_item4.setOnClickListener(this);
		layout_bottom_item5.setOnClickListener(this);
		layout_add_feed = findViewById(R.id.layout_add_feed);
		gridview_add_feed = findViewById(R.id.gridview_add_feed);
		et_add_feed = findViewById(R.id.et_add_feed);
		tv_post_feed = findViewById(R.id.tv_post_feed);
		tv_post_feed.setOnClickListener(this);
		// Only cells past the last picture open the picker. With two pictures, positions 2 and 3
		// open it; cells 0 and 1 ignore the tap and are removed through their own delete icon.
		gridview_add_feed.setOnItemClickListener(new OnItemClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position >= pictureList.size()){
					checkAndRequestPermission();
				}
			}
		});
	}
	
	/**
	 * Collects whichever of the three permissions are missing. With none missing, it opens the
	 * chooser at once. Otherwise it requests them with code 123, and onRequestPermissionsResult
	 * opens the chooser only if all are granted. Below Android M there are no runtime permissions,
	 * so the chooser opens directly.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();
            if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
            if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // 权限都已经有了，直接选择图片
            if (lackedPermission.size() == 0) {
            	choisePicture();
            } else {
                // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限
		        String[] requestPermissions = new String[lackedPermission.size()];
		        lackedPermission.toArray(requestPermissions);
		        requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
        	choisePicture();
        }

    }

	/**
	 * Offers camera or gallery. The camera returns one path under REQUEST_CAMERA_CODE, and the
	 * gallery returns several under REQUEST_LIST_CODE; onActivityResult appends both to
	 * pictureList.
	 */
	private void choisePicture() {
		Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
		builder.setCannel(true);
		builder.setCameraButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				ISCameraConfig config = new ISCameraConfig.Builder()
						.needCrop(false)
						.build();
				ISNav.getInstance().toCameraActivity(ActivityMain.this, config, REQUEST_CAMERA_CODE);
				dialog.dismiss();
			}
		});
		builder.setListButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				ISListConfig config = new ISListConfig.Builder()
						.multiSelect(true)
						.rememberSelected(false)
						.statusBarColor(Color.parseColor("#5BCEF9"))
						.titleBgColor(Color.parseColor("#5BCEF9"))
						.needCamera(false)
						.maxNum(4 - pictureList.size())
						.build();
				ISNav.getInstance().toListActivity(ActivityMain.this, config, REQUEST_LIST_CODE);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The order of pages sets the page indices: 0 is fragment_main_1 (item1), 1 is fragment_main_5
	 * (item2), 2 is fragment_main_2 (item5, the middle), 3 is fragment_main_3 (item3) and 4 is
	 * fragment_main_4 (item4). onClick and processExtraData depend on this mapping.
	 */
	private void setView_main_content(){
		fragmentList_main = new ArrayList<>();  
		fragment_main_1 = new Fragment_Main_1();
		fragmentList_main.add(fragment_main_1);
		fragment_main_5 = new Fragment_Main_5();
		fragmentList_main.add(fragment_main_5);
		fragment_main_2 = new Fragment_Main_2();
		fragmentList_main.add(fragment_main_2);
		fragment_main_3 = new Fragment_Main_3();
		fragmentList_main.add(fragment_main_3);
		fragment_main_4 = new Fragment_Main_4();
		fragmentList_main.add(fragment_main_4);
		viewpager_main.setAdapter(new MyFrageStatePagerAdapter(this.getSupportFragmentManager()));
		// The limit equals the page count, so the pager keeps all five fragments alive and
		// switching tabs does not rebuild them.
		viewpager_main.setOffscreenPageLimit(fragmentList_main.size());
	}
	
	/**
	 * Redraws the bottom bar from currenttab_main. The active item gets its resource ending in 1
	 * and the others get the one ending in 2. Off page 2 the middle icon is main_bottom_72; on
	 * page 2 it is set by setView_add_feed, and only when is_click_mid is true.
	 */
	private void setView_main(){
		if(currenttab_main==0){
			img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_62);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_72);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
		}else if(currenttab_main==1){
			img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_61);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_72);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
		}else if(currenttab_main==2){
			img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_62);
			if(is_click_mid){
				setView_add_feed();
			}
			img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
		}else if(currenttab_main==3){
			img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_62);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_72);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_31);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
		}else if(currenttab_main==4){
			img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_62);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_72);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_32);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
		}
		// On page 2 the middle item gets 10dp of bottom padding and the bar gets a background
		// image. On other pages it gets 13dp and no background. In both cases it keeps a weight-1
		// share of the width.
		if(currenttab_main==2){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layout_bottom_item5.setLayoutParams(params);
			layout_bottom_item5.setPadding(0, 0, 0, MarketUtils.dip2px(mContext, 10));
			layout_bottom.setBackgroundResource(R.mipmap.bg_main_bottom_1);
		}else{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layout_bottom_item5.setLayoutParams(params);
			layout_bottom_item5.setPadding(0, 0, 0, MarketUtils.dip2px(mContext, 13));
			layout_bottom.setBackgroundDrawable(null);
		}
	}
	
	
	
	/**
	 * Opening the overlay starts with a fresh pictureList, adapter and empty text, so earlier
	 * picks are discarded. Closing only hides it and restores the white status bar; the list keeps
	 * its pictures until the next opening.
	 */
	private void setView_add_feed(){
		if(is_show_add_feed){
			pictureList = new ArrayList<String>();
			// onActivityResult and the delete icon notify the adapter held in feedAdapter, so this
			// field is what they refresh.
			feedAdapter = new AddFeedPictureAdapter();
			gridview_add_feed.setAdapter(feedAdapter);
			et_add_feed.setText("");
			MarketUtils.setStatusBarColor(ActivityMain.this, R.color.bantouming);
			layout_add_feed.setVisibility(View.VISIBLE);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_52);
		}else{
			MarketUtils.setStatusBarColor(ActivityMain.this, R.color.white);
			layout_add_feed.setVisibility(View.GONE);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_51);
		}
	}
	
	/**
	 * When the server reports can_use as 0, a non-cancelable dialog offers two actions. Exit ends
	 * the process with System.exit(0). Done opens the store page without dismissing, so the dialog
	 * stays up. Failures use BaseCallback's default onFail, since it is not overridden here.
	 */
	private void CheckAppVersion(){
		ApiClient.getApiService().checkAppversion(token).enqueue(new BaseCallback<AppVersion>() {
			@Override
			protected void onSuccess(Call<Result<AppVersion>> call, AppVersion data) {
				AppVersion model = data;
				if(model.can_use==0){
					Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMain.this);
					builder.setCannel(false);
					builder.setTitle(getResources().getString(R
							.string.update_app_notice));
					builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							System.exit(0);
						}
					});
					builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MarketUtils.launchAppDetail(ActivityMain.this, "com.ts.transer");
						}
					});
					builder.create().show();
				}
			}
		});
	}
		
	/**
	 * Shows the loading dialog, then encodes the pictures and sends the post from a new thread, so
	 * the file reads happen off the UI thread. The text comes from feed_content, which onClick set
	 * before calling this method.
	 */
	private void PostNewFeed(){
		if(dialog_loading!=null){
			dialog_loading.create().show();
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// a post with fewer pictures than the last one must not resend the old ones
				photo_1 = photo_2 = photo_3 = photo_4 = "";
				// The list index picks the slot: index 0 goes to photo_1 and index 3 to photo_4.
				// Any index above 3 would be skipped.
				for(int i = 0;i<pictureList.size();i++){
					if(i==0){
						photo_1 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);
					}else if(i==1){
						photo_2 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);
					}else if(i==2){
						photo_3 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);
					}else if(i==3){
						photo_4 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);
					}
				}
				ApiClient.getApiService().AddFeed(token,feed_content,photo_1,photo_2,photo_3,photo_4).enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						// The loading dialog is closed in both outcomes, so it never stays up
						// after the request ends.
						if(dialog_loading!=null){
							dialog_loading.DialogStop();
						}
						Intent intent = new Intent();
						intent.setAction("com.ts.transer.feed_filter");
						sendBroadcast(intent);
						// The overlay opens only on page 2, so this call takes the "already on
						// page 2" branch of onClick. It turns is_show_add_feed from true to false
						// and hides the overlay.
						onClick(layout_bottom_item5);
					}
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if(dialog_loading!=null){
							dialog_loading.DialogStop();
						}
						// After closing the loading dialog, BaseCallback's own failure handling
						// still runs.
						super.onFail(call, t, response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Encodes the chosen image on a new thread and uploads it. On success it closes the loading
	 * dialog and the avatar dialog, then calls GetUserInfo so the stored profile and other screens
	 * pick up the new photo.
	 */
	private void UpdateUserPhoto(final String photo_url){
		if(dialog_loading!=null){
			dialog_loading.create().show();
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String photo = MarketUtils.GetBase64ByImagePath(photo_url, 0);
				ApiClient.getApiService().UpdateUserPhoto(token,photo).enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if(dialog_loading!=null){
							dialog_loading.DialogStop();
						}
						dialog_userHead.DialogStop();
						GetUserInfo();
					}
					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if(dialog_loading!=null){
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
			}
		}).start();
	}

	/**
	 * Saves the returned profile through MarketUtils.SaveUserInfo and broadcasts refresh_userinfo.
	 * The empty onFail replaces BaseCallback's default, so a failure here shows nothing.
	 */
	private void GetUserInfo(){
		ApiClient.getApiService().GetUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				MarketUtils.SaveUserInfo(sp, data);
				Intent intentRefresh_1 = new Intent();
				intentRefresh_1.setAction("com.ts.transer.refresh_userinfo");
				sendBroadcast(intentRefresh_1);
			}
			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {

			}
		});
	}

	/**
	 * Counts backtime down once per second, starting at 30. At 0 it sends message 401 to the
	 * handler, and the next loop pass exits. An interrupt during sleep is printed, and that second
	 * is not counted.
	 */
	public void StartThread() {
		if(!TextUtils.isEmpty(token)){
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						if (backtime > 0) {

							try {
								Thread.sleep(1000);
								backtime--;
								if (backtime == 0) {
									Message message = new Message();
									message.what = 401;
									handler.sendMessage(message);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							break;
						}
					}
				}
			});
			thread.start();
		}
	}



	/**
	 * Runs on the thread that created the activity. For 401 it drops the countdown thread and
	 * broadcasts start_showreviewinapp; the receiver turns that into ShowReviewInApp only while
	 * "inMain" is true.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 401:
					if (thread != null) {
						thread.interrupt();
						thread = null;
					}

					Intent intent = new Intent();
					intent.setAction("com.ts.transer.start_showreviewinapp");
					sendBroadcast(intent);
					super.handleMessage(msg);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Asks Play for a ReviewInfo and, only when that request succeeds, launches the review flow
	 * over this activity. A failed request does nothing.
	 */
	private void ShowReviewInApp(){
		ReviewManager manager = ReviewManagerFactory.create(mContext);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(@NonNull Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					// We can get the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();
					Task<Void> flow = manager.launchReviewFlow(ActivityMain.this, reviewInfo);
					flow.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							// The flow has finished; the result is ignored.
						}
					});
				}
			}
		});
	}
	
	/**
	 * Serves the five fragments already built in fragmentList_main instead of creating them on
	 * demand. Its saveState returns null, so the adapter saves no page state.
	 */
	public class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			return fragmentList_main.get(position);
		}

		@Override
		public int getCount() {
			// Fixed at 5, matching the size of fragmentList_main, because getItem indexes that
			// list directly.
			return 5;
		}

		/**
		 * Brings currenttab_main and the bottom bar up to date when the page changes without
		 * onClick, for example through processExtraData. After an onClick the two already match,
		 * so nothing is redrawn twice.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			int currentItem = viewpager_main.getCurrentItem();
			if (currentItem != currenttab_main) {
				currenttab_main = viewpager_main.getCurrentItem();
				setView_main();
			}
		}

		public Parcelable saveState() {  
            return null;  
        }
	}
	/**
	 * Back sends the whole task to the background instead of finishing, so the activity and its
	 * WebSocket stay alive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			moveTaskToBack(true);
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		if(v==layout_bottom_item1){
			if(currenttab_main!=0){
				currenttab_main = 0;
				is_click_mid = false;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
			if(is_show_add_feed){
				is_show_add_feed = false;
				setView_add_feed();
			}
		}else if(v==layout_bottom_item2){
			if(currenttab_main!=1){
				currenttab_main = 1;
				is_click_mid = false;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
			if(is_show_add_feed){
				is_show_add_feed = false;
				setView_add_feed();
			}
		}else if(v==layout_bottom_item5){
			if(currenttab_main!=2){
				currenttab_main = 2;
				is_click_mid = true;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}else{
				if(is_show_add_feed){
					is_show_add_feed = false;
				}else{
					is_show_add_feed = true;
				}
				setView_add_feed();
			}
		}else if(v==layout_bottom_item3){
			if(currenttab_main!=3){
				currenttab_main = 3;
				is_click_mid = false;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
			if(is_show_add_feed){
				is_show_add_feed = false;
				setView_add_feed();
			}
		}else if(v==layout_bottom_item4){
			if(currenttab_main!=4){
				currenttab_main = 4;
				is_click_mid = false;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
			if(is_show_add_feed){
				is_show_add_feed = false;
				setView_add_feed();
			}
		}else if(v==tv_post_feed){
			// A post needs at least one picture; with an empty list the tap does nothing. The text
			// is trimmed before it is stored.
			if(pictureList.size()==0){
			}else{
				feed_content = et_add_feed.getEditableText().toString().trim();
				PostNewFeed();
			}
			
		}
	}

	/**
	 * Gallery paths are appended to pictureList, so one picture plus three picked makes four, and
	 * a camera shot adds one. For the avatar codes, the first path, or the single camera path,
	 * goes to UpdateUserPhoto.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
			List<String> pathList = data.getStringArrayListExtra("result");
			for(int i = 0;i<pathList.size();i++){
				pictureList.add(pathList.get(i));
			}	
			feedAdapter.notifyDataSetChanged();
		}else if(requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null){
			String path = data.getStringExtra("result");
			pictureList.add(path);
			feedAdapter.notifyDataSetChanged();
		}else if(requestCode == REQUEST_LIST_CODE_HEAD && resultCode == RESULT_OK && data != null){
			List<String> pathList = data.getStringArrayListExtra("result");
			if(pathList != null && pathList.size()>0){
				UpdateUserPhoto(pathList.get(0));
			}
		}else if(requestCode == REQUEST_CAMERA_CODE_HEAD && resultCode == RESULT_OK && data != null){
			String path = data.getStringExtra("result");
			UpdateUserPhoto(path); 
		}
	}

	/**
	 * Both cases go on only if every requested permission was granted. A partial grant does
	 * nothing, and the user must tap again to be asked once more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			if(grantResults != null && grantResults.length>0){
				boolean is_all = true;
				for(int i = 0;i<grantResults.length;i++){
					if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
						is_all = false;
						break;
					}
				}
				if(is_all){
					choisePicture();
				}
			}
			break;
		case REQUEST_CODE_ASK_PERMISSIONS_HEAD:
			if(grantResults != null && grantResults.length>0) {
                boolean is_all = true;
                for(int i = 0;i<grantResults.length;i++){
                    if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                        is_all = false;
                        break;
                    }
                }
                if(is_all){
					// Uses the same type_head dispatch as the receiver: 1 opens the camera,
					// anything else opens the list picker limited to one picture.
					if(type_head==1){
						ISCameraConfig config = new ISCameraConfig.Builder()
								.needCrop(false)
								.build();
						ISNav.getInstance().toCameraActivity(ActivityMain.this, config, REQUEST_CAMERA_CODE_HEAD);
					}else{
						ISListConfig config = new ISListConfig.Builder()
								.multiSelect(true)
								.rememberSelected(false)
								.statusBarColor(Color.parseColor("#5BCEF9"))
								.titleBgColor(Color.parseColor("#5BCEF9"))
								.needCamera(false)
								.maxNum(1)
								.build();
						ISNav.getInstance().toListActivity(ActivityMain.this, config, REQUEST_LIST_CODE_HEAD);
					}
                }
			}
            break;
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it acts only while this activity
	 * exists.
	 */
	public class NetStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	            // Only an available active network triggers a reconnect; losing the network is not
	            // handled here.
	            if (info != null && info.isAvailable()) {
	            	WsManagerNew.getInstance().reconnect();
	            }
			}else if(action.equals("com.ts.transer.logout")){
				finish();
			}else if(action.equals("com.ts.transer.dialog_userhead")){
				type_head = intent.getIntExtra("type", 1);
				// Same permission check as checkAndRequestPermission, but a request uses code 100,
				// so the result goes on to the avatar pick instead of the feed chooser.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					List<String> lackedPermission = new ArrayList<String>();
					if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
						lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
						lackedPermission.add(Manifest.permission.CAMERA);
					}
					if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
						lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					// 权限都已经有了，直接选择头像
					if (lackedPermission.size() == 0) {
						if(type_head==1){
							ISCameraConfig config = new ISCameraConfig.Builder()
									.needCrop(false)
									.build();
							ISNav.getInstance().toCameraActivity(ActivityMain.this, config, REQUEST_CAMERA_CODE_HEAD);
						}else{
							ISListConfig config = new ISListConfig.Builder()
									.multiSelect(true)
									.rememberSelected(false)
									.statusBarColor(Color.parseColor("#5BCEF9"))
									.titleBgColor(Color.parseColor("#5BCEF9"))
									.needCamera(false)
									.maxNum(1)
									.build();
							ISNav.getInstance().toListActivity(ActivityMain.this, config, REQUEST_LIST_CODE_HEAD);
						}
					} else {
						// 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限
						String[] requestPermissions = new String[lackedPermission.size()];
						lackedPermission.toArray(requestPermissions);
						requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS_HEAD);
					}
				} else {
					if(type_head==1){
						ISCameraConfig config = new ISCameraConfig.Builder()
								.needCrop(false)
								.build();
						ISNav.getInstance().toCameraActivity(ActivityMain.this, config, REQUEST_CAMERA_CODE_HEAD);
					}else{
						ISListConfig config = new ISListConfig.Builder()
								.multiSelect(true)
								.rememberSelected(false)
								.statusBarColor(Color.parseColor("#5BCEF9"))
								.titleBgColor(Color.parseColor("#5BCEF9"))
								.needCamera(false)
								.maxNum(1)
								.build();
						ISNav.getInstance().toListActivity(ActivityMain.this, config, REQUEST_LIST_CODE_HEAD);
					}
				}
			}else if(action.equals("com.ts.transer.start_showreviewinapp")){
				// Defaults to true when "inMain" was never written.
				if(sp.getBoolean("inMain", true)){
					ShowReviewInApp();
				}
			}

	    }
	}

	/**
	 * Always shows four cells. Each is (ScreenWidth minus 42dp) / 2 wide and 0.75 of that high.
	 * With ScreenWidth 1080 and 42dp giving 126px, the width is (1080 − 126) / 2 = 477 and the
	 * height is (int) 357.75 = 357.
	 */
	public class AddFeedPictureAdapter extends BaseAdapter {
		private int tempW = 0;
		private int tempH = 0;
		/**
		 * Reassigned on every getView call, so it holds only the row being bound, not state for
		 * each row.
		 */
		private myHolder holder = new myHolder();
		private LayoutInflater _mInflater = LayoutInflater.from(mContext);

		public AddFeedPictureAdapter() {


			tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 42)) / 2;
			tempH = (int) (tempW * 0.75);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _mInflater.inflate(R.layout.item_add_feed, null);
				holder = new myHolder();
				holder.img_pic = convertView
						.findViewById(R.id.img_pic);
				holder.img_pic_del = convertView
						.findViewById(R.id.img_pic_del);
				holder.layout_item = convertView.findViewById(R.id.layout_item);
				convertView.setTag(holder);
			}else{
				holder = (myHolder) convertView.getTag();
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempW, tempH);
			holder.layout_item.setLayoutParams(params);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempH);
			holder.img_pic.setLayoutParams(params1);
			// The same as position < pictureList.size(). Cells with no picture hide both images
			// but keep the cell's layout, which stays tappable for the grid's picker handler.
			if(position<=(pictureList.size()-1)){
				holder.img_pic_del.setVisibility(View.VISIBLE);
				holder.img_pic.setVisibility(View.VISIBLE);
				String path = pictureList.get(position);
				File file = new File(path);
				Glide.with(mContext).load(file).into(holder.img_pic);
				// The listener keeps this cell's position. Removing it shifts later pictures down,
				// so deleting index 1 from [a, b, c] leaves [a, c], and notifying the adapter
				// rebinds the cells.
				holder.img_pic_del.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pictureList.remove(position);
						feedAdapter.notifyDataSetChanged();
					}
				});
			}else{
				holder.img_pic_del.setVisibility(View.GONE);
				holder.img_pic.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		/**
		 * Holds the views found once per inflated cell and is kept as the view's tag, so recycled
		 * cells skip findViewById.
		 */
		public class myHolder {
			public ImageView img_pic,img_pic_del;
			public RelativeLayout layout_item;
		}
	}
}
