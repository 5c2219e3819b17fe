/*
 * Shows one user's profile, loads it from the server using the id in the launching intent, and
 * lets the viewer like, unlike, pass, message, report, block or unblock that user. onCreate
 * registers a receiver for the block and report actions, reads the intent, binds the views and
 * then fetches the profile. Each successful fetch replaces userInfo and rebuilds the page through
 * setView. Most click, dialog and receiver handlers read userInfo, so they depend on a fetch
 * having succeeded. Pass, like, block and report send a "com.ts.transer.block_user" broadcast with
 * the user id and a type before the page closes, and the feeds appear in a grid or list adapter
 * chosen by the "feed_type" preference.
 */
package com.ts.transer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnScrollChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.common.ListViewForScrollView;
import com.ts.transer.common.MyGridView;
import com.ts.transer.common.MyViewPager;
import com.ts.transer.model.ChatNumLeft;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.MatchInfo;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.PicassoRoundTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUserPage extends ActivityBase implements
        OnClickListener {
	private ScrollView scrollView_info;
	private RelativeLayout layout_picture, layout_picture_noifo;
	private ViewPager viewpager;
	private ImageView img_top_close, img_top_more, img_profile_pass, img_profile_like, img_profile_message, img_user_unbolcked;
	private ImageView img_feed_list, img_feed_grid, img_to_top, img_online, img_refresh, img_message_not_meet;
	private LinearLayout layout_pic_index, layout_relationship, layout_sexuality,
			layout_about_me, layout_feed, layout_user_unbolcked, layout_noinfo;
	
	/**
	 * Display width in pixels, read once in onCreate. It sizes the photo pager, the no-photo
	 * placeholder and the cells of both feed adapters.
	 */
	private int ScreenWidth;
	
	private TextView tv_name_age, tv_location, tv_relationship, tv_sexuality, tv_about_me;

	private MyGridView gridview_feed;
	private ListViewForScrollView listview_feed;
	
	/**
	 * Profile from the last successful GetUserInfoById. It is null until then and is replaced as a
	 * whole on each refresh.
	 */
	private UserInfo userInfo;
	
	private Context mContext;
	
	/**
	 * Both come from the launching intent and default to 0. When is_from_meet is 1, setView shows
	 * the pass/like/message row for users who are not blocked.
	 */
	private int user_id, is_from_meet;
	private ImageView img_verified, img_vip;
	/**
	 * True only for the first load. The refresh button clears it, so later fetches show the
	 * spinning refresh icon instead of the loading dialog.
	 */
	private boolean is_show_loading = true;
	
	/**
	 * setView builds only the adapter for the current feed_type. The other stays null until the
	 * user switches layout in onClick.
	 */
	private FeedGridViewAdapter gridAdapter;
	private FeedListViewAdapter listAdapter;
	
	/**
	 * Index of the selected profile photo. The pager's onPageSelected sets it, and setView_poing
	 * uses it to pick the highlighted dot.
	 */
	private int currentIndex = 0;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only while
	 * this activity exists.
	 */
	private MyBroadcastReciver myReceiver;
	
	@RequiresApi(api = Build.VERSION_CODES.M)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds content, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userpage);
		RelativeLayout container = findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		mContext = this;
		MarketUtils.setStatusBarColor(this, R.color.white);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		// Display.getWidth is deprecated, which is why the method carries the deprecation
		// suppression.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		// Listens for the two page actions handled in MyBroadcastReciver. It is registered through
		// the not-exported helper in MarketUtils.
		myReceiver = new MyBroadcastReciver();  
	    IntentFilter intentFilter=new IntentFilter();  
	    intentFilter.addAction("com.ts.transer.userpage_block");
	    intentFilter.addAction("com.ts.transer.userpage_report");
	    MarketUtils.registerReceiverNotExported(this, myReceiver, intentFilter);
		// initParam must run before GetUserInfoById because the request sends user_id. initView
		// must also run first, because the callbacks write to the bound views.
		initParam();
		initView();
		GetUserInfoById();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. Without it, the receiver would stay registered
		// after the page is gone.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initParam() {
		// A missing extra gives 0, and that value is then sent to the server as the user id.
		user_id = getIntent().getIntExtra("user_id", 0);
		is_from_meet = getIntent().getIntExtra("is_from_meet", 0);
	}
	
	private void initView() {
		scrollView_info = findViewById(R.id.scrollView_info);
		layout_picture = findViewById(R.id.layout_picture);
		layout_picture_noifo = findViewById(R.id.layout_picture_noifo);
		viewpager = findViewById(R.id.viewpager);
		img_top_close = findViewById(R.id.img_top_close);
		img_top_more = findViewById(R.id.img_top_more);
		layout_pic_index = findViewById(R.id.layout_pic_index);
		tv_name_age = findViewById(R.id.tv_name_age);
		img_verified = findViewById(R.id.img_verified);
		img_vip = findViewById(R.id.img_vip);
		tv_location = findViewById(R.id.tv_location);
		layout_relationship = findViewById(R.id.layout_relationship);
		tv_relationship = findViewById(R.id.tv_relationship);
		layout_sexuality = findViewById(R.id.layout_sexuality);
		tv_sexuality = findViewById(R.id.tv_sexuality);
		layout_user_unbolcked = findViewById(R.id.layout_user_unbolcked);
		img_profile_pass = findViewById(R.id.img_profile_pass);
		img_profile_like = findViewById(R.id.img_profile_like);
		img_profile_message = findViewById(R.id.img_profile_message);
		img_user_unbolcked = findViewById(R.id.img_user_unbolcked);
		img_message_not_meet = findViewById(R.id.img_message_not_meet);
		layout_about_me = findViewById(R.id.layout_about_me);
		tv_about_me = findViewById(R.id.tv_about_me);
		layout_feed = findViewById(R.id.layout_feed);
		img_feed_list = findViewById(R.id.img_feed_list);
		img_feed_grid = findViewById(R.id.img_feed_grid);
		gridview_feed = findViewById(R.id.gridview_feed);
		listview_feed = findViewById(R.id.listview_feed);
		img_to_top = findViewById(R.id.img_to_top);
		img_online = findViewById(R.id.img_online);
		layout_noinfo = findViewById(R.id.layout_noinfo);
		img_refresh = findViewById(R.id.img_refresh);
		img_top_close.setOnClickListener(this);
		img_top_more.setOnClickListener(this);
		img_profile_pass.setOnClickListener(this);
		img_profile_like.setOnClickListener(this);
		img_profile_message.setOnClickListener(this);
		img_user_unbolcked.setOnClickListener(this);
		img_feed_list.setOnClickListener(this);
		img_feed_grid.setOnClickListener(this);
		img_refresh.setOnClickListener(this);
		img_to_top.setOnClickListener(this);
		img_message_not_meet.setOnClickListener(this);
		// setOnScrollChangeListener exists only from API 23. On older devices, scrolling does not
		// toggle the back-to-top button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			scrollView_info.setOnScrollChangeListener(new OnScrollChangeListener() {
				
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY,
						int oldScrollX, int oldScrollY) {
					// Reads the view's current scroll rather than the scrollY argument. The button
					// hides exactly at the top and shows at any other offset.
					if (scrollView_info.getScrollY() == 0)
						img_to_top.setVisibility(View.GONE);
					else
						img_to_top.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Spins the refresh icon while a manual reload runs. Both GetUserInfoById callbacks stop it
	 * through EndTurnRound.
	 */
	private void StartTurnRound() {
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);  
		// A linear interpolator keeps the rotation at constant speed instead of easing in and out.
		LinearInterpolator lin = new LinearInterpolator();  
		operatingAnim.setInterpolator(lin);  
		img_refresh.startAnimation(operatingAnim);
	}
	
	private void EndTurnRound() {
		img_refresh.clearAnimation();
	}
	
	/**
	 * Rebuilds every section of the page from userInfo. It runs after each successful fetch, so
	 * every check sets visibility in both branches instead of relying on the previous state.
	 */
	private void setView() {
		if (userInfo.photos != null && userInfo.photos.size() > 0) {
			layout_picture.setVisibility(View.VISIBLE);
			layout_picture_noifo.setVisibility(View.GONE);
			// The photo area is 1.47 times the screen width. A 1080 px screen gives (int)1587.6 =
			// 1587 px.
			int tmpH = (int) (ScreenWidth * 1.47);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenWidth, tmpH);
			viewpager.setLayoutParams(params);
			// Builds one ImageView per photo. Picasso shows the placeholder until each image
			// arrives.
			List<ImageView> mListViews = new ArrayList<ImageView>();
			for (int i = 0; i < userInfo.photos.size(); i ++) {
				PhotoInfo model = userInfo.photos.get(i);
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				Picasso.with(mContext).load(model.url)
						.placeholder(R.drawable.main_pic_default).into(imageView);
				mListViews.add(imageView);
			}
			MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
			viewpager.setAdapter(adapter);
			// Setting the offscreen limit to the photo count keeps every photo page alive, so
			// swiping never destroys and reloads a photo.
			viewpager.setOffscreenPageLimit(userInfo.photos.size());
			// A single photo gets no dot row. With two or more photos, the row is drawn here and
			// redrawn on every page change.
			if (userInfo.photos.size() > 1)
				setView_poing(userInfo.photos.size());
			// The legacy setOnPageChangeListener replaces the single listener, so a refresh does
			// not stack listeners on this pager.
			viewpager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(final int position) {
					currentIndex = position;
					setView_poing(userInfo.photos.size());
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		} else {
			layout_picture.setVisibility(View.GONE);
			layout_picture_noifo.setVisibility(View.VISIBLE);
			// Uses the same 1.47 ratio as the pager, so the placeholder is as tall as the photo
			// area would be.
			int tmpH = (int) (ScreenWidth * 1.47);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenWidth, tmpH);
			layout_picture_noifo.setLayoutParams(params);
		}
		// The online badge shows only when is_online is exactly 1.
		if (userInfo.is_online == 1)
			img_online.setVisibility(View.VISIBLE);
		else
			img_online.setVisibility(View.GONE);
		String name_age = userInfo.nickname + ", " + userInfo.age;
		tv_name_age.setText(name_age);
		// Any positive is_vip shows the VIP badge, while verified must equal exactly 1.
		if (userInfo.is_vip > 0)
			img_vip.setVisibility(View.VISIBLE);
		else 
			img_vip.setVisibility(View.GONE);
		if (userInfo.verified == 1)
			img_verified.setVisibility(View.VISIBLE);
		else 
			img_verified.setVisibility(View.GONE);
		// Both parts default to empty strings, so a missing country or state still yields a
		// location line.
		String country_iso = "";
		String state_name = "";
		if (userInfo.country != null)
			country_iso = userInfo.country.iso;
		if (userInfo.state != null)
			state_name = userInfo.state.name;
		// The line reads gender, a middle dot, then the location that MarketUtils builds from the
		// ISO code and the state name.
		tv_location.setText(MarketUtils.GetUserGenderByInt(mContext, userInfo.gender) + " · " + 
				MarketUtils.GetUserInfoByCondition(mContext, country_iso, state_name));
		// A value of 0 hides the whole row. Orientation below follows the same rule.
		if (userInfo.relationship == 0)
			layout_relationship.setVisibility(View.GONE);
		else {
			layout_relationship.setVisibility(View.VISIBLE);
			tv_relationship.setText(MarketUtils
					.GetUserRelationshipByInt(mContext, userInfo.relationship));
		}
		if (userInfo.orientation == 0)
			layout_sexuality.setVisibility(View.GONE);
		else {
			layout_sexuality.setVisibility(View.VISIBLE);
			tv_sexuality.setText(MarketUtils
					.GetUserSexualityByInt(mContext, userInfo.orientation));
		}
		// There are three button states. A user who is not blocked and was opened from meet gets
		// the pass/like/message row. A user who is not blocked and came from elsewhere gets only
		// the message button. A blocked user gets only the unblock button.
		if (userInfo.is_blocked == 0) {
			if (is_from_meet == 1) {
				layout_user_unbolcked.setVisibility(View.VISIBLE);
				img_user_unbolcked.setVisibility(View.GONE);
				img_message_not_meet.setVisibility(View.GONE);
				setView_like();
			} else {
				layout_user_unbolcked.setVisibility(View.GONE);
				img_message_not_meet.setVisibility(View.VISIBLE);
				img_user_unbolcked.setVisibility(View.GONE);
			}
		} else {
			layout_user_unbolcked.setVisibility(View.GONE);
			img_message_not_meet.setVisibility(View.GONE);
			img_user_unbolcked.setVisibility(View.VISIBLE);
		}
		// bio is rendered as HTML, and a null or empty bio hides the section.
		if (TextUtils.isEmpty(userInfo.bio))
			layout_about_me.setVisibility(View.GONE);
		else {
			layout_about_me.setVisibility(View.VISIBLE);
			tv_about_me.setText(Html.fromHtml(userInfo.bio));
		}
		// A null or empty feed list hides the section. Otherwise feed_type 1 (also the default)
		// picks the grid, and any other value picks the list.
		if (userInfo.feeds == null || userInfo.feeds.size() == 0)
			layout_feed.setVisibility(View.GONE);
		else {
			layout_feed.setVisibility(View.VISIBLE);
			setView_feed_type();
			if (sp.getInt("feed_type", 1) == 1) {
				gridview_feed.setVisibility(View.VISIBLE);
				listview_feed.setVisibility(View.GONE);
				gridAdapter = new FeedGridViewAdapter();
				gridview_feed.setAdapter(gridAdapter);
			} else {
				gridview_feed.setVisibility(View.GONE);
				listview_feed.setVisibility(View.VISIBLE);
				listAdapter = new FeedListViewAdapter();
				listview_feed.setAdapter(listAdapter);
			}
		}
	}

	/**
	 * Rebuilds the dot row from scratch on each call: one dot per photo, the dot at currentIndex
	 * drawn as on, each with a 10 dp right margin. With size 3 and currentIndex 1, the row reads
	 * off, on, off.
	 */
	private void setView_poing(int size) {
		// removeAllViewsInLayout clears the old dots without requesting a layout. The addView
		// calls that follow request one.
		layout_pic_index.removeAllViewsInLayout();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every dot shares this params object, which is not changed later, so all dots get the
		// same spacing.
		params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(mContext);
			if (i == currentIndex)
				imageView
						.setImageResource(R.mipmap.ic_userpage_dian_on);
			else
				imageView
						.setImageResource(R.mipmap.ic_userpage_dian_off);
			imageView.setLayoutParams(params);
			layout_pic_index.addView(imageView);
		}
	}

	/**
	 * Marks the active layout's icon as selected. feed_type 1 (or unset) highlights grid, and any
	 * other value highlights list.
	 */
	private void setView_feed_type() {
		if (sp.getInt("feed_type", 1) == 1) {
			img_feed_grid.setImageResource(R.mipmap.ic_profile_feedtype_11);
			img_feed_list.setImageResource(R.mipmap.ic_profile_feedtype_22);
		} else {
			img_feed_grid.setImageResource(R.mipmap.ic_profile_feedtype_12);
			img_feed_list.setImageResource(R.mipmap.ic_profile_feedtype_21);
		}
	}
	
	/**
	 * The like icon has three states: liked and matched, liked only, and not liked. is_match is
	 * consulted only when is_like is 1.
	 */
	private void setView_like() {
		if (userInfo.is_like == 1) {
			if (userInfo.is_match == 1)
				img_profile_like.setImageResource(R.mipmap.ic_profile_like_match);
			else
				img_profile_like.setImageResource(R.mipmap.ic_profile_like_on);
		} else
			img_profile_like.setImageResource(R.mipmap.ic_profile_like_off);
	}
	
	/**
	 * Fetches the profile for user_id using the stored token. On success it stores the result,
	 * reveals the page and top buttons, and calls setView. On failure it hides them and shows the
	 * no-info layout.
	 */
	private void GetUserInfoById() {
		// The dialog appears only on the first load. Refreshes clear is_show_loading and rely on
		// the spinning icon instead.
		if (is_show_loading && dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService()
		.GetUserInfoById(token, user_id)
		.enqueue(new BaseCallback<UserInfo>() {

			@Override
			protected void onSuccess(Call<Result<UserInfo>> call,
					UserInfo data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				// Both callbacks call this without checking, since clearing the animation has no
				// effect when none was started.
				EndTurnRound();
				userInfo = data;
				scrollView_info.setVisibility(View.VISIBLE);
				layout_noinfo.setVisibility(View.GONE);
				img_top_close.setVisibility(View.VISIBLE);
				img_top_more.setVisibility(View.VISIBLE);
				setView();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t,
					@Nullable Response<Result<UserInfo>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				EndTurnRound();
				scrollView_info.setVisibility(View.GONE);
				layout_noinfo.setVisibility(View.VISIBLE);
				// Hiding close and more keeps the operations menu, which reads userInfo, out of
				// reach while no profile is shown.
				img_top_close.setVisibility(View.GONE);
				img_top_more.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Likes one feed on the server. On success, the first local feed with that id is marked liked
	 * and its count goes up by one. Only the list adapter is refreshed, because only list rows
	 * show the like state.
	 */
	private void FeedLike(final int feed_id) {
		ApiClient.getApiService()
				.FeedLike(token, feed_id)
				.enqueue(new BaseCallback<Void>() {
					
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						// Linear scan by id. The break stops at the first match, so only the first
						// of any duplicate ids would be updated.
						for (int i = 0 ; i < userInfo.feeds.size(); i++) {
							FeedInfo model = userInfo.feeds.get(i);
							if (model.id == feed_id) {
								model.is_like = 1;
								model.like_num++;
								break;
							}
						}
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
				});
	}
	
	/**
	 * Mirror of FeedLike: clears is_like and lowers like_num by one for the matching feed, so 3
	 * likes become 2.
	 */
	private void FeedUnLike(final int feed_id) {
		ApiClient.getApiService()
				.FeedUnLike(token, feed_id)
				.enqueue(new BaseCallback<Void>() {
					
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						for (int i = 0 ; i < userInfo.feeds.size(); i++) {
							FeedInfo model = userInfo.feeds.get(i);
							if (model.id == feed_id) {
								model.is_like = 0;
								model.like_num--;
								break;
							}
						}
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged();
					}
				});
	}
	
	/**
	 * Likes the profile's user. On success the like icon updates at once. A match opens
	 * Dialog_Match; otherwise the page closes right after the broadcast.
	 */
	private void LikeUser() {
		ApiClient.getApiService()
				.LikeUser(token, user_id)
				.enqueue(new BaseCallback<MatchInfo>() {
					
					@Override
					protected void onSuccess(Call<Result<MatchInfo>> call, MatchInfo data) {
						// setView_like runs before is_match is set below, so the icon shown here
						// is the plain liked one even when the server reports a match.
						userInfo.is_like = 1;
						setView_like();
						if (data.is_match == 1) {
							userInfo.is_match = 1;
							// The viewer's own photo URL comes from preferences, or an empty
							// string if none was stored. It goes to the match dialog along with
							// the other user's id, nickname and photo.
							String photo_me = sp.getString("photo_url", "");
							Dialog_Match.Builder builder = new Dialog_Match.Builder(
									mContext,userInfo.user_id, 
									userInfo.nickname, 
									userInfo.photo_url, 
									photo_me);
							builder.setCannel(true);
							// a match closes the page once its dialog is dismissed
							Dialog_Match dialog = builder.create();
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface d) {
									finish();
								}
							});
							dialog.show();
						}
						// Sent in both cases. A like carries type 2, while pass, block and report
						// carry type 1.
						Intent intent = new Intent();
						intent.setAction("com.ts.transer.block_user");
						intent.putExtra("user_id", user_id);
						intent.putExtra("type", 2);
						sendBroadcast(intent);
						// On a match, closing the page is left to the dialog's dismiss listener
						// above.
						if (data.is_match != 1) {
							finish();
						}
					}
					
					@Override
                	protected void onFail(Call<Result<MatchInfo>> call, @Nullable Throwable t,
							@Nullable Response<Result<MatchInfo>> response) {
						// response may be null. Only a reply body whose error equals
						// "LEFT_LIKE_NUM_ZERO" gets the quota dialog; every other failure goes to
						// BaseCallback's default handling.
						Result<MatchInfo> result = response != null ? response.body() : null;
						if (result != null && "LEFT_LIKE_NUM_ZERO".equals(result.error)) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setCannel(false);
							builder.setTitle(getResources().getString(R.string.left_like_num_tip));
							builder.setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							// The positive button sends the viewer to ActivityUserVerify.
							builder.setPositiveButton(getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.setClass(mContext, ActivityUserVerify.class);
											mContext.startActivity(intent);
											dialog.dismiss();
										}
									});
							builder.create().show();
						} else
							super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * Removes the like. On success it resets is_like to 0 and redraws the icon, leaves is_match
	 * unchanged and keeps the page open.
	 */
	private void UnLikeUser() {
		ApiClient.getApiService()
				.UnLikeUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {
					
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						userInfo.is_like = 0;
						setView_like();
					}
					
					@Override
                	protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * Reports the user. The server call happens first, and the confirmation dialog appears only
	 * after it succeeds.
	 */
	private void ReportUser() {
		ApiClient.getApiService().ReportUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						Dialog_Model.Builder builder = new Dialog_Model.Builder(
								mContext);
						builder.setCannel(true);// 允许取消
						builder.setIcon(R.mipmap.ic_dialog_smile);
						builder.setTitle(getResources().getString(R.string.report_title));
						builder.setMessage(getResources().getString(R.string.report_content));
						builder.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Marks the user blocked locally and switches to the
										// unblock-only button state, matching the blocked branch
										// of setView.
										userInfo.is_blocked = 1;
										layout_user_unbolcked.setVisibility(View.GONE);
										img_message_not_meet.setVisibility(View.GONE);
										img_user_unbolcked.setVisibility(View.VISIBLE);
										dialog.dismiss();
										// The click runs on the main thread, so this Handler posts
										// there. The task runs 500 ms after the dialog is
										// dismissed, then broadcasts type 1 and closes the page.
										Handler handler = new Handler();
										Runnable runnable = new Runnable() {
											
											@Override
											public void run() {
												Intent intent = new Intent();
												intent.setAction("com.ts.transer.block_user");
												intent.putExtra("user_id", user_id);
												intent.putExtra("type", 1);
												sendBroadcast(intent);
												finish();
											}
										};
										handler.postDelayed(runnable, 500);
									}
								});
						builder.create().show();
					}
					
					@Override
                	protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * Same flow as ReportUser, but for blocking: after the server call succeeds, a non-cancelable
	 * dialog names the user. Its OK button applies the blocked state, broadcasts type 1 after 500
	 * ms and finishes.
	 */
	private void BlockUser() {
		ApiClient.getApiService().BlockUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						Dialog_Model.Builder builder = new Dialog_Model.Builder(
								mContext);
						builder.setCannel(false);
						builder.setIcon(R.mipmap.ic_dialog_smile);
						builder.setTitle(getResources().getString(R.string.block_title));
						// block_content is a format string that takes the nickname as its only
						// argument.
						builder.setMessage(String.format(getResources().getString(R.string.block_content), userInfo.nickname));
						builder.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										userInfo.is_blocked = 1;
										layout_user_unbolcked.setVisibility(View.GONE);
										img_message_not_meet.setVisibility(View.GONE);
										img_user_unbolcked.setVisibility(View.VISIBLE);
										dialog.dismiss();
										Handler handler = new Handler();
										Runnable runnable = new Runnable() {
											
											@Override
											public void run() {
												Intent intent = new Intent();
												intent.setAction("com.ts.transer.block_user");
												intent.putExtra("user_id", user_id);
												intent.putExtra("type", 1);
												sendBroadcast(intent);
												finish();
											}
										};
										handler.postDelayed(runnable, 500);
									}
								});
						builder.create().show();
					}
					
					@Override
                	protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * Unblocks on the server. After success, the OK button clears is_blocked and shows the
	 * pass/like/message row. The page stays open and no broadcast is sent.
	 */
	private void UnBlockUser() {
		ApiClient.getApiService().UnBlockUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						 Dialog_Model.Builder builder = new Dialog_Model.Builder(
								mContext);
						builder.setCannel(false);
						builder.setIcon(R.mipmap.ic_dialog_smile);
						builder.setTitle(getResources().getString(R.string.block_title));
						builder.setMessage(String.format(getResources().getString(R.string.unblock_content),userInfo.nickname));
						builder.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										userInfo.is_blocked = 0;
										// This shows the meet button row regardless of
										// is_from_meet, and the like icon is not redrawn here.
										layout_user_unbolcked.setVisibility(View.VISIBLE);
										img_user_unbolcked.setVisibility(View.GONE);
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
					
					@Override
                	protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * The parameter shadows the user_id field, and onClick passes the field's value. With at least
	 * one free chat left it opens ActivityMessage with can_message 1; otherwise it offers
	 * ActivityPayVIP.
	 */
	private void QueryLeftChatNum(final int user_id) {
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService()
				.QueryLeftChatNum(token)
				.enqueue(new BaseCallback<ChatNumLeft>() {
					
					@Override
					protected void onSuccess(Call<Result<ChatNumLeft>> call,
							ChatNumLeft data) {
						if (dialog_loading != null)
							dialog_loading.DialogStop();
						// A null body only dismisses the loading dialog; nothing else happens.
						if (data != null) {
							if (data.free_chat_num > 0) {
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityMessage.class);
								intent.putExtra("user_id", user_id);
								intent.putExtra("can_message", 1);
								startActivity(intent);
							} else {
								Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
								builder.setCannel(false);
								// The tip is formatted with the allowance stored in preferences (5
								// if never stored), not with a number from this response.
								builder.setTitle(String.format(getResources().getString(
										R.string.left_chat_num_tip),
										sp.getInt("free_chat_num", 5)));
								builder.setNegativeButton(getResources().getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.setPositiveButton(getResources().getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent();
												intent.setClass(mContext, ActivityPayVIP.class);
												mContext.startActivity(intent);
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						}
					}
					
					@Override 
                	protected void onFail(Call<Result<ChatNumLeft>> call, @Nullable Throwable t,
							@Nullable Response<Result<ChatNumLeft>> response) {
						if (dialog_loading != null)
							dialog_loading.DialogStop();
						super.onFail(call, t, response);
					}
		          
				});
	}
	
	/**
	 * Dispatches by comparing the clicked view with the stored fields, since initView sets this
	 * activity as the listener for every button.
	 */
	@Override
	public void onClick(View v) {
		if (v == img_top_close) {
			finish();
		} else if (v == img_profile_pass) {
			Intent intent = new Intent();
			intent.setAction("com.ts.transer.block_user");
			intent.putExtra("user_id", user_id);
			intent.putExtra("type", 1);
			sendBroadcast(intent);
			finish();
		} else if (v == img_top_more) {
			// Hands the operations dialog the current blocked flag.
			Dialog_OperateUser.Builder builder = new Dialog_OperateUser.Builder(mContext, userInfo.is_blocked);
			builder.setCannel(true);
			builder.create().show();
		} else if (v == img_profile_like) {
			// Toggles: a liked user is unliked, and anyone else is liked.
			if (userInfo.is_like == 1)
				UnLikeUser();
			else
				LikeUser();
		} else if (v == img_profile_message || v == img_message_not_meet) {
			// VIP viewers open the chat directly, without can_message. Verified non-VIPs go
			// through the free-chat check, and unverified viewers get a prompt to verify.
			if (sp.getInt("is_vip", 0) == 1) {
				Intent intent = new Intent();
				intent.setClass(mContext, ActivityMessage.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
			} else {
				if (sp.getInt("verified", 0) == 1)
					QueryLeftChatNum(user_id);
				else {
					Dialog_Verified.Builder builder = new Dialog_Verified.Builder(
							mContext);
					builder.setCannel(false);
					builder.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityUserVerify.class);
								startActivity(intent);
								dialog.dismiss();
							}
						});
					builder.setNegativeButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					builder.create().show();
				}
			}
		} else if (v == img_user_unbolcked) {
			UnBlockUser();
		} else if (v == img_feed_grid) { 
			// Acts only when switching away from the list: it saves feed_type 1, updates the icons
			// and swaps visibility. The grid adapter is created on first use and then kept for
			// later switches.
			if (sp.getInt("feed_type", 1) != 1) {
				editor = sp.edit();
				editor.putInt("feed_type", 1);
				editor.apply();
				setView_feed_type();
				gridview_feed.setVisibility(View.VISIBLE);
				listview_feed.setVisibility(View.GONE);
				if (gridAdapter == null) {
					gridAdapter = new FeedGridViewAdapter();
					gridview_feed.setAdapter(gridAdapter);
				}
			}
		} else if (v == img_feed_list) {
			// Same as the grid branch, but saves feed_type 2 and shows the list, creating its
			// adapter on first use.
			if (sp.getInt("feed_type", 1) != 2) {
				editor = sp.edit();
				editor.putInt("feed_type", 2);
				editor.apply();
				setView_feed_type();
				gridview_feed.setVisibility(View.GONE);
				listview_feed.setVisibility(View.VISIBLE);
				if (listAdapter == null) {
					listAdapter = new FeedListViewAdapter();
					listview_feed.setAdapter(listAdapter);
				}
			}
		} else if (v == img_to_top) {
			// Hides the button immediately instead of waiting for the scroll listener, which on
			// API 23+ also hides it once scrollY reaches 0.
			scrollView_info.smoothScrollTo(0, 0);
			img_to_top.setVisibility(View.GONE);
		} else if (v == img_refresh) {
			// After this, GetUserInfoById skips the loading dialog, and either callback stops the
			// spinning icon.
			is_show_loading = false;
			StartTurnRound();
			GetUserInfoById();
		}
	}

	/**
	 * Pager adapter over a fixed list of prebuilt ImageViews. Each page's key object is the view
	 * itself, which is why isViewFromObject compares by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<ImageView> mListViews;

		public MyViewPagerAdapter(List<ImageView> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
		 * same view back later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the prebuilt view instead of creating one, then returns it as the page key.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Overridden with an empty body, so no saved pager state is restored.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}

	/**
	 * Grid cells that show each feed's first photo. The count and the row data come straight from
	 * userInfo.feeds.
	 */
	public class FeedGridViewAdapter extends BaseAdapter {
		private LayoutInflater _mInflater;
		private int tempW = 0, tempH = 0;
		private myHolder holder;
		
		public FeedGridViewAdapter() {
            holder = new myHolder();
            _mInflater = LayoutInflater.from(mContext);
            // Three columns share the screen width minus 40 dp, and the height is 1.33 times the
            // width. If dip2px turns 40 dp into 120 px on a 1080 px screen, each cell is 960 / 3 =
            // 320 px wide and (int)425.6 = 425 px tall.
            tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 40)) / 3;
            tempH = (int) (tempW * 1.33);
		}
		
		@Override
		public int getCount() {
			return userInfo.feeds.size();
		}

		/**
		 * Returns the position, not the feed, so callers that need the feed must index
		 * userInfo.feeds themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View holder reuse: a new cell inflates the layout and stores its views in the tag,
			// and a recycled cell reads them back. The holder field only carries the current
			// cell's views during this call.
			if (convertView == null) {
				convertView = _mInflater.inflate(
						R.layout.item_userpage_feed_grid, null);
				holder = new myHolder();
				holder.img_pic = convertView.findViewById(R.id.img_pic);
				holder.img_pic_more = convertView.findViewById(R.id.img_pic_more);
				convertView.setTag(holder);
			} else {
				holder = (myHolder) convertView.getTag();
			}
			final FeedInfo model = userInfo.feeds.get(position);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					tempW, tempH);
			holder.img_pic.setLayoutParams(params1);
			// Only the first photo is drawn, with rounding. The more icon marks feeds with two or
			// more photos, and feeds without photos get the rounded default image.
			if (model.photos != null && model.photos.size() > 0) {
				String path = model.photos.get(0).url;
				Picasso.with(mContext).load(path)
						.placeholder(R.drawable.main_pic_default)
						.transform(new PicassoRoundTransform(mContext))
						.into(holder.img_pic);
				if (model.photos.size() > 1)
					holder.img_pic_more.setVisibility(View.VISIBLE);
				else
					holder.img_pic_more.setVisibility(View.GONE);
			} else {
				Picasso.with(mContext).load(R.drawable.main_pic_default)
				.transform(new PicassoRoundTransform(mContext))
				.into(holder.img_pic);
				holder.img_pic_more.setVisibility(View.GONE);
			}
			// The listener is replaced on every bind, so a recycled cell opens the feed it
			// currently shows.
			holder.img_pic.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityFeedDetail.class);
					intent.putExtra("feed_id", model.id);
					startActivity(intent);	
				}
			});
			return convertView;
		}
		
		public class myHolder {
			public ImageView img_pic, img_pic_more;
		}
	}
	
	/**
	 * Full-width feed rows, each with its own photo pager, dots, date, text, location and like and
	 * comment counts. Like taps go through FeedLike and FeedUnLike, whose success callbacks
	 * refresh this adapter.
	 */
	public class FeedListViewAdapter extends BaseAdapter {
		private LayoutInflater _mInflater;
		private int tempW = 0, tempH = 0;
		private myHolder holder;
		
		public FeedListViewAdapter() {
            holder = new myHolder();
            _mInflater = LayoutInflater.from(mContext);
            tempW = ScreenWidth;
            // Row photos use a 4:3 area, so a 1080 px wide screen gives 810 px tall.
            tempH = (int) (tempW * 0.75);
		}
		
		@Override
		public int getCount() {
			return userInfo.feeds.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Same dot row as setView_poing, but for a given container and highlighted index, so each
		 * row tracks its own pager.
		 */
		private void setView_poing_list(LinearLayout layout_dian, int size,
				int index) {
			layout_dian.removeAllViewsInLayout();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
			for (int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(mContext);
				if (i == index)
					imageView
							.setImageResource(R.mipmap.ic_userpage_dian_on);
				else
					imageView
							.setImageResource(R.mipmap.ic_userpage_dian_off);
				imageView.setLayoutParams(params);
				layout_dian.addView(imageView);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _mInflater.inflate(
						R.layout.item_userpage_feed_list, null);
				holder = new myHolder();
				holder.layout_item = convertView.findViewById(R.id.layout_item);
				holder.tv_time = convertView.findViewById(R.id.tv_time);
				holder.layout_viewpager = convertView.findViewById(R.id.layout_viewpager);
				holder.viewpager = convertView.findViewById(R.id.viewpager);
				holder.layout_pic_index = convertView.findViewById(R.id.layout_pic_index);
				holder.tv_content = convertView.findViewById(R.id.tv_content);
				holder.tv_location = convertView.findViewById(R.id.tv_location);
				holder.tv_zan = convertView.findViewById(R.id.tv_zan);
				holder.tv_comment = convertView.findViewById(R.id.tv_comment);
				holder.img_zan = convertView.findViewById(R.id.img_zan);
				convertView.setTag(holder);
			} else {
				holder = (myHolder) convertView.getTag();
			}
			final FeedInfo model = userInfo.feeds.get(position);
			holder.layout_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityFeedDetail.class);
					intent.putExtra("feed_id", model.id);
					startActivity(intent);
				}
			});
			// created_at holds seconds. Multiplying by a long avoids int overflow when converting
			// to milliseconds.
			Date date = new Date(model.created_at * 1000L);   
			// The pattern gives an abbreviated month, the day and a four-digit year.
			// Locale.ENGLISH keeps the month names in English whatever the device language.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);   
			String time = dateFormat.format(date); 
			holder.tv_time.setText(getResources().getString(R.string.on) + " " + time);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					tempW, tempH);
			holder.viewpager.setLayoutParams(params);
			// Photo views and a pager adapter are built fresh on every bind, so a recycled row
			// never shows another feed's photos.
			final List<ImageView> mListViews = new ArrayList<ImageView>();
			// The null check sits in the loop condition, so a feed without photos gets an empty
			// pager.
			for (int i = 0; model.photos != null && i < model.photos.size(); i ++) {
				PhotoInfo photoInfo = model.photos.get(i);
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				Picasso.with(mContext).load(photoInfo.url)
				.placeholder(R.drawable.main_pic_default).into(imageView);
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityFeedDetail.class);
						intent.putExtra("feed_id", model.id);
						startActivity(intent);
					}
				});
				mListViews.add(imageView);
			}
			MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
			holder.viewpager.setAdapter(adapter);
			// Dots appear only for two or more photos; otherwise dots left over from a recycled
			// row are cleared. The initial highlight is 0, since the new adapter starts at the
			// first page.
			if (mListViews.size() > 1)
				setView_poing_list(holder.layout_pic_index, mListViews.size(), 0);
			else
				holder.layout_pic_index.removeAllViews();
			// keep this row's dot layout; the holder field moves on to other rows
			final LinearLayout layout_pic_index = holder.layout_pic_index;
			holder.viewpager.addOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int arg0) {
					setView_poing_list(layout_pic_index, mListViews.size(), arg0);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
			if (TextUtils.isEmpty(model.content))
				holder.tv_content.setVisibility(View.GONE);
			else {
				holder.tv_content.setVisibility(View.VISIBLE);
				holder.tv_content.setText(Html.fromHtml(model.content));
			}
			String country_iso = "";
			String state_name = "";
			// The location comes from the profile owner, not from the feed, so every row shows the
			// same place.
			if (userInfo.country != null)
				country_iso = userInfo.country.iso;
			if (userInfo.state != null)
				state_name = userInfo.state.name;
			holder.tv_location.setText(MarketUtils.GetUserInfoByCondition(mContext, country_iso, state_name));
			// Labels: 0 shows just the word, 1 shows "1" with the singular, and anything higher
			// uses the plural, as in "5 likes". Comment counts follow the same rule.
			if (model.like_num == 0)
				holder.tv_zan.setText(getResources().getString(R.string.like));
			else if (model.like_num == 1)
				holder.tv_zan.setText(model.like_num + " " + getResources().getString(R.string.like));
			else
				holder.tv_zan.setText(model.like_num + " " + getResources().getString(R.string.likes));
			if (model.comment_num == 0)
				holder.tv_comment.setText(getResources().getString(R.string.comment));
			else if (model.comment_num == 1)
				holder.tv_comment
						.setText(model.comment_num + " " + getResources().getString(R.string.comment));
			else
				holder.tv_comment
						.setText(model.comment_num + " " + getResources().getString(R.string.comments));
			if (model.is_like == 0)
				holder.img_zan.setImageResource(R.mipmap.ic_feed_zan_off);
			else
				holder.img_zan.setImageResource(R.mipmap.ic_feed_zan_on);
			
			// model.is_like is read at tap time. After FeedLike or FeedUnLike updates the model,
			// the next tap performs the opposite action.
			holder.img_zan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (model.is_like == 0)
						FeedLike(model.id);
					else
						FeedUnLike(model.id);
				}
			});
			return convertView;
		}
		
		public class myHolder {
			public LinearLayout layout_item;
			public RelativeLayout layout_viewpager;
			public MyViewPager viewpager;
			public LinearLayout layout_pic_index;
			public TextView tv_time, tv_content, tv_location, tv_zan, tv_comment;
			public ImageView img_zan;
		}
	}
	
	/**
	 * Handles the two actions registered in onCreate for this page.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();   
	        // Block asks for confirmation only when the user is not yet blocked. For a blocked
	        // user, the same action unblocks straight away, and report runs without any
	        // confirmation.
	        if (action.equals("com.ts.transer.userpage_block")) {
	        	if (userInfo.is_blocked == 0) {
					Dialog_Model.Builder builder = new Dialog_Model.Builder(
							mContext);
					builder.setCannel(true);// 允许取消
					builder.setIcon(R.mipmap.ic_dialog_cry);
					builder.setMessage(getResources().getString(R.string.block_tip_1));
					// Block sits in the negative button slot and Cancel in the positive one.
					builder.setNegativeButton(getResources().getString(R.string.block),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									BlockUser();
									dialog.dismiss();
								}
							});
					builder.setPositiveButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else
					UnBlockUser();
	        } else if (action.equals("com.ts.transer.userpage_report"))
	        	ReportUser();
	    }  
	}  
}
