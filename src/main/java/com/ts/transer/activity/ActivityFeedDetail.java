/*
 * Shows one feed post with its photos, like state, likers and paged comments, and lets the viewer
 * like or unlike it, comment on it, report, block or delete it. onCreate reads feed_id from the
 * intent, wires the views and fetches the post. A single request method serves the first load,
 * pull-to-refresh and load-more; flash_type selects which one, and page selects the comment page.
 * Replies land in shared fields (feedInfo, commentInfoList, likeUserList, total) that the nested
 * RecyclerView adapter reads when it binds: position 0 is the post header and the later rows are
 * comments. Like, unlike and delete announce their results by broadcast, while report, block and
 * delete are started by broadcasts this activity receives while it is alive.
 */
package com.ts.transer.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_DeleteFeed;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.common.MyGridView1;
import com.ts.transer.common.MyViewPager;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.model.CommentInfo;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This activity is both the list's refresh and load listener and the click listener for its
 * buttons. Its fields hold the page state that the adapters read while binding.
 */
@SuppressWarnings("deprecation")
public class ActivityFeedDetail extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener,View.OnClickListener{
	
	private Context mContext;
	
	/**
	 * Users who liked the feed. The list is taken from the reply, then edited in place by FeedLike
	 * and FeedUnLike. It is checked for null before each use.
	 */
	private List<UserInfo> likeUserList;
	
	/**
	 * Display width in pixels. It is the base for both the photo pager size and the size of the
	 * likers grid cells.
	 */
	private int ScreenWidth;
	
	private ImageView img_top_close,img_top_more,img_to_top;
	
	private EditText et_content;
	private ImageView img_send;
	
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SwipeRecyclerView listview;
	private WrapContentLinearLayoutManager mLayoutManager;
	private FeedDetailInfoAdapter feeddetailAdapter;
	/**
	 * Comments shown under the header. A first load or refresh replaces the whole list, and
	 * load-more appends to it, so the adapter must be notified after each append.
	 */
	private List<CommentInfo> commentInfoList;
	
	/**
	 * page counts from 1. per_page fixes how many comments each request asks for.
	 */
	private int page = 1,per_page = 20;
	
	private RelativeLayout container;
	
	/**
	 * Request mode read by QueryFeedInfoDetail: 1 is the first load with a loading dialog, 3 is
	 * load-more that appends a page, and 4 is pull-to-refresh, which rebuilds everything without
	 * the dialog.
	 */
	private int flash_type = 1;
	//是否正在刷新数据
	private boolean mIsRefreshing = false;
	
	/**
	 * Whether the likers grid lists everyone or is capped at seven faces. The header's arrow
	 * toggles it.
	 */
	private boolean is_show_all = false;
	
	/**
	 * Set only when a first load or refresh succeeds. The header binding and the more button both
	 * read it.
	 */
	private FeedInfo feedInfo;
	
	private MyBroadcastReciver myReceiver;
	
	/**
	 * feed_id comes from the intent. total is the server's comment count; the footer compares it
	 * with the number of loaded comments to decide whether its spinner shows.
	 */
	private int feed_id,total;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, because the platform throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feeddetail);
		container = findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		mContext = this;
		MarketUtils.setStatusBarColor(this, R.color.white);
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
        // getDefaultDisplay().getWidth() gives the width in pixels for the current orientation.
        ScreenWidth = wm.getDefaultDisplay().getWidth();//屏幕宽度
        
		// The receiver registered here is unregistered in onDestroy. The two calls must stay
		// paired: unregistering a receiver that was never registered throws.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ts.transer.feed_report_detail");
		intentFilter.addAction("com.ts.transer.feed_block_detail");
		intentFilter.addAction("com.ts.transer.feed_delete");
		MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);
        
		// The order matters: feed_id must be read before the first request is sent, and the views
		// must exist before any callback touches them.
		initParam();
		initView();
		QueryFeedInfoDetail();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the receiver before the activity is torn down, so a report, block or delete
		// broadcast no longer reaches this screen.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	//初始化参数
	private void initParam(){
		// When the extra is missing, this gives 0, and 0 is then sent as the feed id.
		feed_id = this.getIntent().getIntExtra("feed_id", 0);
	}
	
	/**
	 * Finds the views and hooks them up. The list drives both pull-to-refresh and load-more
	 * through this activity's onRefresh and onUpLoad.
	 */
	private void initView(){
		et_content = findViewById(R.id.et_content);
		img_send = findViewById(R.id.img_send);
		img_send.setOnClickListener(this);
		mSwipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
		listview = findViewById(R.id.listview);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
		// The spinner starts 50 px above the top and travels down to 50 dp, which is converted to
		// pixels for this display.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		//优化，提高效率
		listview.setHasFixedSize(true);
		mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview.setLayoutManager(mLayoutManager);
		listview.setItemAnimator(new DefaultItemAnimator());//设置默认的动画
		// Returning true consumes the touch. While onRefresh or onUpLoad has set mIsRefreshing,
		// the list ignores touches until the request's callback clears the flag.
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing;
			}
		});
		listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// The check runs only once scrolling settles. canScrollVertically(-1) is true when
				// there is content above, so the back-to-top button shows whenever the list is not
				// at its top.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (listview.canScrollVertically(-1)) {
						img_to_top.setVisibility(View.VISIBLE);
					} else {
						img_to_top.setVisibility(View.GONE);
					}
				}
		        super.onScrollStateChanged(recyclerView, newState);
		    }
		});
		img_top_close = findViewById(R.id.img_top_close);
		img_top_more = findViewById(R.id.img_top_more);
		img_to_top = findViewById(R.id.img_to_top);
		img_top_close.setOnClickListener(this);
		img_top_more.setOnClickListener(this);
		img_to_top.setOnClickListener(this);
	}
	
	/**
	 * Sends one request for the current page and handles the reply according to flash_type. Modes
	 * 1 and 4 replace all state and set a new adapter, mode 3 appends the page to commentInfoList,
	 * and any other value sends nothing.
	 */
	private void QueryFeedInfoDetail(){
		if (flash_type == 1 || flash_type == 4) {
			// Only the first load shows the loading dialog; a refresh relies on the swipe spinner
			// instead.
			if (flash_type == 1) {
				if (dialog_loading != null) {
					dialog_loading.create().show();
				}
			}
			ApiClient.getApiService().QueryFeedInfoDetail(token, feed_id, page, per_page).enqueue(new BaseCallback<FeedInfo>() {
				@Override
				protected void onSuccess(Call<Result<FeedInfo>> call, FeedInfo data) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					// The container is made visible here, on a successful reply.
					container.setVisibility(View.VISIBLE);
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					if (data != null) {
						feedInfo = data;
						// The response's own list is kept, so later load-more pages are added to
						// it. Example: with total 45 and per_page 20, the pages hold 20, 20 and 5
						// comments; after the third, the loaded size reaches 45 and the footer
						// spinner is hidden.
						commentInfoList = data.comments.comments;
						total = data.comments.total;
						likeUserList = data.likes;
						// A new adapter is created on each load, so the header rebinds against the
						// fresh feedInfo and likers.
						feeddetailAdapter = new FeedDetailInfoAdapter();
						listview.setAdapter(feeddetailAdapter);
					}
				}
				@Override
				protected void onFail(Call<Result<FeedInfo>> call, @Nullable Throwable t, @Nullable Response<Result<FeedInfo>> response) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					super.onFail(call, t, response);
				}
			});
		} else if (flash_type == 3) {
			// Load-more branch: it shows no dialog and keeps the existing adapter.
			ApiClient.getApiService().QueryFeedInfoDetail(token, feed_id, page, per_page).enqueue(new BaseCallback<FeedInfo>() {
				@Override
				protected void onSuccess(Call<Result<FeedInfo>> call, FeedInfo data) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					// completeLoad ends the load-more state whether or not the page had any rows.
					listview.completeLoad();
					if (data != null && data.comments.comments != null && data.comments.comments.size() > 0) {
						for(int i=0;i<data.comments.comments.size();i++){
							commentInfoList.add(data.comments.comments.get(i));
						}
						feeddetailAdapter.notifyDataSetChanged();
					} else {
						// A reply with an empty or missing page goes to completeAllLoad instead of
						// appending anything.
						listview.completeAllLoad("");
					}
				}
				@Override
				protected void onFail(Call<Result<FeedInfo>> call, @Nullable Throwable t, @Nullable Response<Result<FeedInfo>> response) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					// the failed page is asked for again by the next load-more
					listview.completeLoad();
					page--;
					super.onFail(call, t, response);
				}
			});
		}
	}
	
	//点赞
	private void FeedLike(final ImageView imageView){
		// On success, the local like state is updated rather than refetched, and feed_like is
		// broadcast with the feed id and 1. The image stays unclickable until either callback
		// runs, so a second tap cannot send a duplicate request.
		ApiClient.getApiService().FeedLike(token, feed_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				feedInfo.is_like = 1;
				feedInfo.like_num++;
				// If the reply had no likers, the list is null and the first like creates it.
				// Either way, the added entry carries the user_id and photo_url values read
				// through sp.
				if (likeUserList != null) {
					UserInfo model = new UserInfo();
					model.user_id = sp.getInt("user_id", 0);
					model.photo_url = sp.getString("photo_url", "");
					likeUserList.add(model);
				} else {
					likeUserList = new ArrayList<UserInfo>();
					UserInfo model = new UserInfo();
					model.user_id = sp.getInt("user_id", 0);
					model.photo_url = sp.getString("photo_url", "");
					likeUserList.add(model);
				}
				// The adapter exists only after a first load has succeeded.
				if (feeddetailAdapter != null) {
					feeddetailAdapter.notifyDataSetChanged();
				}
				Intent intent = new Intent();
				intent.setAction("com.ts.transer.feed_like");
				intent.putExtra("feed_id", feed_id);
				intent.putExtra("feed_like", 1);
				sendBroadcast(intent);
				imageView.setClickable(true);
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				// A failure only re-enables the button; this path does not call super.onFail.
				imageView.setClickable(true);
			}
		});
	}
	//取消点赞
	private void FeedUnLike(final ImageView imageView){
		// Mirrors FeedLike. On success it sets is_like to 0, lowers like_num, removes the first
		// liker whose user_id matches, and broadcasts feed_like with 0.
		ApiClient.getApiService().FeedUnLike(token, feed_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				feedInfo.is_like = 0;
				feedInfo.like_num --;
				if (likeUserList != null && likeUserList.size() > 0) {
					for(int i=0;i<likeUserList.size();i++){
						UserInfo model = likeUserList.get(i);
						if (model.user_id == sp.getInt("user_id", 0)) {
							// The break stops the loop right after the removal, so the shifted
							// list is not indexed any further.
							likeUserList.remove(model);
							break;
						}
					}
				}
				if (feeddetailAdapter != null) {
					feeddetailAdapter.notifyDataSetChanged();
				}
				Intent intent = new Intent();
				intent.setAction("com.ts.transer.feed_like");
				intent.putExtra("feed_id", feed_id);
				intent.putExtra("feed_like", 0);
				sendBroadcast(intent);
				imageView.setClickable(true);
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				imageView.setClickable(true);
			}
		});
	}
	
	//向动态发起评论
	private void PostFeedComment(String content){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// A successful post clears the input, moves focus away from the text field, and calls
		// onRefresh to reload from page 1, which now includes the new comment.
		ApiClient.getApiService().FeedComment(token, feed_id, content).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				et_content.setText("");
				// tv_title has to be made focusable before requestFocus can take focus from
				// et_content.
				tv_title.setFocusable(true);
				tv_title.setFocusableInTouchMode(true);
				tv_title.requestFocus();
				onRefresh();
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	//屏蔽动态
	private void BlockFeed(int feed_id){
		// The parameter shadows the field; the one caller passes the field itself. Success shows a
		// dialog confirming the block, and failure goes to the base handler.
		ApiClient.getApiService().BlockFeed(token, feed_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
				builder.setCannel(false);
				builder.setIcon(R.mipmap.ic_dialog_smile);
				builder.setTitle(getResources().getString(R.string.block_title));
				builder.setMessage(getResources().getString(R.string.block_content_feed));
				builder.setPositiveButton(getResources().getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				super.onFail(call, t, response);
			}
		});
	}
	
	//举报动态
	private void ReportFeed(int feed_id){
		// Same shape as BlockFeed, but with the report strings, and the confirmation dialog is
		// built with setCannel(true).
		ApiClient.getApiService().ReportFeed(token, feed_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
				builder.setCannel(true);
				builder.setIcon(R.mipmap.ic_dialog_smile);
				builder.setTitle(getResources().getString(R.string.report_title));
				builder.setMessage(getResources().getString(R.string.report_content));
				builder.setPositiveButton(getResources().getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				super.onFail(call, t, response);
			}
		});
	}
	
	//删除动态
	private void DeleteFeed(){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// On success, feed_deleted is broadcast with the id, which is a different action from the
		// feed_delete this activity listens for. The screen then closes 800 ms later.
		ApiClient.getApiService().DeleteFeed(token, feed_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				Intent intent = new Intent();
				intent.setAction("com.ts.transer.feed_deleted");
				intent.putExtra("feed_id", feed_id);
				sendBroadcast(intent);
				
				// The Handler posts finish to the looper of the thread that creates it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 800);
			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Load-more moves to the next page and appends it; the failure path in QueryFeedInfoDetail
	 * steps page back. Example: with page 2 loaded, this asks for page 3, and a failure returns
	 * page to 2.
	 */
	@Override
	public void onUpLoad() {
		mIsRefreshing = true;
		flash_type = 3;
		page++;
		QueryFeedInfoDetail();
	}
	
	/**
	 * Used both for pull-to-refresh and after posting a comment. It resets to page 1 and rebuilds
	 * everything from the reply.
	 */
	@Override
	public void onRefresh() {
		mIsRefreshing = true;
		flash_type = 4;
		page = 1;
		QueryFeedInfoDetail();
	}
	
	@Override
	public void onClick(View v) {
		if (v == img_send) {
			// The text is trimmed before the check, so blank or whitespace-only input sends
			// nothing.
			String content = et_content.getEditableText().toString().trim();
			if (!TextUtils.isEmpty(content)) {
				PostFeedComment(content);
			}
		} else if (v == img_top_close) {
			finish();
		} else if (v == img_top_more) {
			//本人
			if (sp.getInt("user_id", 0) == feedInfo.user_id) {
				// When the feed's user_id equals the value read through sp, the delete dialog
				// opens. Anyone else's feed gets Dialog_OperateUser, built with the "feed_detail"
				// tag and this feed id.
				Dialog_DeleteFeed.Builder builder = new Dialog_DeleteFeed.Builder(mContext);
				builder.setCannel(true);
				builder.create().show();
			} else {
				//别人
				Dialog_OperateUser.Builder builder = new Dialog_OperateUser.Builder(mContext,"feed_detail",feed_id);
				builder.setCannel(true);
				builder.create().show();
			}
		} else if (v == img_to_top) {
			//回到顶部
			listview.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Adapter for the detail list. Position 0 binds the post header from feedInfo and
	 * likeUserList, later positions bind commentInfoList[position - 1], and the last position is
	 * the footer slot. It reads the activity's fields directly, so callers must update those
	 * fields first and then notify.
	 */
	public class FeedDetailInfoAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;
		protected static final int TYPE_ITEM_1 = 11;
		private static final int TYPE_NULL = -1;
		private int tempW = 0;
		private int tempH = 0;
		/**
		 * The photo pager is the full screen width with a 4:3 height. Example: 1080 px wide gives
		 * (int)(1080 × 0.75) = 810 px.
		 */
		public FeedDetailInfoAdapter() {
			tempW = ScreenWidth;
			tempH = (int) (tempW * 0.75);
		}
		@Override
		public int GetItemCount() {
			// One row for the header plus one per comment; with no comments, only the header
			// remains. Example: 20 comments give 21 rows.
			return (commentInfoList == null || commentInfoList.size() == 0) ? 1 : commentInfoList.size() + 1;
		}
		@Override
		public int getItemViewType(int position) {
			// 如果不用SwipeRefresh刷新控件，则需要将当前条目（最后一行，TextView提示）作为Footer显示，否则，直接用SwipeRefresh刷新控件即可
	        if (!isFullScreen && (position + 1 == getItemCount())) {
	            // The last-position test runs first, so it wins over position 0. isFullScreen
	            // chooses between a spinner footer and an empty placeholder.
	            return TYPE_NULL;
	        } else if (isFullScreen && (position + 1 == getItemCount())) {
	            return TYPE_FOOTER;
	        } else if(position == 0){
	        	return TYPE_ITEM;
	        } else {
	            return TYPE_ITEM_1;
	        }
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			// 如果不用SwipeRefresh刷新控件，则需要将当前条目（最后一行，TextView提示）作为Footer显示，否则，直接用SwipeRefresh刷新控件即可
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer,null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			}else if(viewType == TYPE_NULL){
				 //因为不是满屏，禁止滑动
		        holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				// The header row uses item_feeddetail_1, and comment rows use item_feeddetail_2.
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feeddetail_1,null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			} else if (viewType == TYPE_ITEM_1) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feeddetail_2,null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder_1(view);
			}
			return holder;
		}
		@Override
		public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// 如果不用SwipeRefresh刷新控件，则需要设置FooterViewHolder的相关参数，否则，直接用SwipeRefresh刷新控件即可
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// 通过准备的几个全局变量来设置footer的相关内容
				if (commentInfoList == null || commentInfoList.size() >= total) {
					// The spinner is hidden when there is no list or every comment is loaded.
					// Otherwise, a visible spinner starts rotating unless isComplete is set.
					h.footerRiv.setVisibility(View.GONE);
				} else if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
					h.footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				//设置viewpager的高度和宽度
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempW, tempH);
				((ItemViewHolder) holder).viewpager.setLayoutParams(params);
				//设置图片
				List<ImageView> mListViews = new ArrayList<>();
				// A fresh ImageView is built for each photo on every bind, and Picasso shows the
				// placeholder until each url loads.
				for(int i=0;i<feedInfo.photos.size();i++){
					PhotoInfo photoInfo = feedInfo.photos.get(i);
					ImageView imageView = new ImageView(mContext);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					Picasso.with(mContext).load(photoInfo.url).placeholder(R.drawable.main_pic_default).into(imageView);
					mListViews.add(imageView);
				}
				MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
				((ItemViewHolder) holder).viewpager.setAdapter(adapter);
				//设置点点
				if (feedInfo.photos.size() > 1) {
					// The dots appear only for two or more photos, with the first one selected.
					setView_poing_list(((ItemViewHolder) holder).layout_pic_index, mListViews.size(), 0);
				}
				((ItemViewHolder) holder).viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Redraws the dots so the selected page's dot is lit. This position is the
						// pager page, not the list row.
						setView_poing_list(((ItemViewHolder) holder).layout_pic_index, mListViews.size(), position);
					}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {}
					@Override
					public void onPageScrollStateChanged(int arg0) {}
				});
				// Content is rendered as HTML, and empty content hides the view.
				if (TextUtils.isEmpty(feedInfo.content)) {
					((ItemViewHolder) holder).tv_content.setVisibility(View.GONE);
				} else {
					((ItemViewHolder) holder).tv_content.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).tv_content.setText(Html.fromHtml(feedInfo.content));
				}
				// Count labels: 0 shows the bare word, 1 shows the number with the singular, and
				// more shows the number with the plural. Example: 5 gives "5 " followed by the
				// likes string.
				if (feedInfo.like_num == 0) {
					((ItemViewHolder) holder).tv_zan.setText(getResources().getString(R.string.like));
				} else if (feedInfo.like_num == 1) {
					((ItemViewHolder) holder).tv_zan.setText(feedInfo.like_num+" "+getResources().getString(R.string.like));
				} else {
					((ItemViewHolder) holder).tv_zan.setText(feedInfo.like_num+" "+getResources().getString(R.string.likes));
				}
				if (feedInfo.comment_num == 0) {
					((ItemViewHolder) holder).tv_comment.setText(getResources().getString(R.string.comment));
				} else if (feedInfo.comment_num == 1) {
					((ItemViewHolder) holder).tv_comment.setText(feedInfo.comment_num+" "+getResources().getString(R.string.comment));
				} else {
					((ItemViewHolder) holder).tv_comment.setText(feedInfo.comment_num+" "+getResources().getString(R.string.comments));
				}
				// The heart image follows is_like, which FeedLike and FeedUnLike change before
				// they notify.
				if (feedInfo.is_like == 0) {
					((ItemViewHolder) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_off);
				} else {
					((ItemViewHolder) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_on);
				}
				((ItemViewHolder) holder).img_zan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ItemViewHolder) holder).img_zan.setClickable(false);
						// The tap decides by the current is_like: 0 sends a like, and any other
						// value sends an unlike.
						if (feedInfo.is_like == 0) {
							FeedLike(((ItemViewHolder) holder).img_zan);
						} else {
							FeedUnLike(((ItemViewHolder) holder).img_zan);
						}
					}
				});
				// The likers row is hidden when there are none. Otherwise a new grid adapter is
				// made on each bind, so it picks up the current is_show_all.
				if (likeUserList == null || likeUserList.size() == 0) {
					((ItemViewHolder) holder).layout_like.setVisibility(View.GONE);
				} else {
					((ItemViewHolder) holder).layout_like.setVisibility(View.VISIBLE);
					//点赞人员列表
					LikesGridViewAdapter likeAdapter = new LikesGridViewAdapter();
					((ItemViewHolder) holder).gridview_like.setAdapter(likeAdapter);
					if (is_show_all) {
						((ItemViewHolder) holder).img_show_all.setImageResource(R.mipmap.ic_arrow_see);
					} else {
						((ItemViewHolder) holder).img_show_all.setImageResource(R.mipmap.ic_arrow_nosee);
					}
					((ItemViewHolder) holder).img_show_all.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Flips the flag and rebinds the whole list, which rebuilds the grid
							// with the new cell count.
							if (is_show_all) {
								is_show_all = false;
							} else {
								is_show_all = true;
							}
							feeddetailAdapter.notifyDataSetChanged();
						}
					});
				}
				// The comments heading shows only when at least one comment is loaded.
				if (commentInfoList != null && commentInfoList.size() != 0) {
					((ItemViewHolder) holder).tv_commentinfo.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).tv_commentinfo.setVisibility(View.GONE);
				}
			} else if(holder instanceof ItemViewHolder_1){
				// Row 1 is the first comment, because every comment position is shifted by the
				// header.
				final CommentInfo model = commentInfoList.get(position - 1);
				//设置头像
				if (!TextUtils.isEmpty(model.with.photo_url)) {
					// An empty photo_url falls back to the default head; both cases are cropped
					// into a circle.
					Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder_1) holder).img_head);
				} else {
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder_1) holder).img_head);
				}
				((ItemViewHolder_1) holder).img_head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a head opens that user's page, unless the id equals the value
						// read through sp.
						if (model.user_id != sp.getInt("user_id", 0)) {
							Intent mIntent = new Intent(mContext,ActivityUserPage.class);
							mIntent.putExtra("user_id", model.user_id);
							mContext.startActivity(mIntent);
						}
					}
				});
				// Example: nickname N with age 24 shows as "N, 24".
				String name_age = model.with.nickname+", "+model.with.age;
				((ItemViewHolder_1) holder).tv_name_age.setText(name_age);
				((ItemViewHolder_1) holder).tv_content.setText(Html.fromHtml(model.content));
				// created_at is in seconds. The long literal 1000L makes the product long
				// milliseconds, so a value such as 1,500,000,000 seconds becomes 1.5e12 without
				// int overflow.
				Date date = new Date(model.created_at * 1000L);
				// Formats with the default time zone into this pattern; the resulting string is
				// passed to MarketUtils.GetDateDiff for the time label.
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				((ItemViewHolder_1) holder).tv_time.setText(MarketUtils.GetDateDiff(mContext, sdf.format(date)));
			}
		}
		/**
		 * Holder for one comment row: the avatar, time, name with age, and text.
		 */
		public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
			public ImageView img_head;
			public TextView tv_time,tv_name_age,tv_content;
			public ItemViewHolder_1(View itemView) {
				super(itemView);
				img_head = itemView.findViewById(R.id.img_head);
				tv_time = itemView.findViewById(R.id.tv_time);
				tv_name_age = itemView.findViewById(R.id.tv_name_age);
				tv_content = itemView.findViewById(R.id.tv_content);
			}
		}
		/**
		 * Holder for the header row: the pager and its dot strip, the like button and counts, the
		 * content, the likers grid with its arrow, and the comments heading.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout layout_viewpager,layout_like;
			public MyViewPager viewpager;
			
			public LinearLayout layout_pic_index;
			public MyGridView1 gridview_like;
			public ImageView img_zan,img_show_all;
			public TextView tv_zan,tv_comment,tv_content,tv_commentinfo;
			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_viewpager = itemView.findViewById(R.id.layout_viewpager);
				viewpager = itemView.findViewById(R.id.viewpager);
				layout_pic_index = itemView.findViewById(R.id.layout_pic_index);
				img_zan = itemView.findViewById(R.id.img_zan);
				tv_zan = itemView.findViewById(R.id.tv_zan);
				tv_comment = itemView.findViewById(R.id.tv_comment);
				tv_content = itemView.findViewById(R.id.tv_content);
				layout_like = itemView.findViewById(R.id.layout_like);
				gridview_like = itemView.findViewById(R.id.gridview_like);
				img_show_all = itemView.findViewById(R.id.img_show_all);
				tv_commentinfo = itemView.findViewById(R.id.tv_commentinfo);
			}
		}
	}
	
	/**
	 * Pages over prebuilt ImageViews. Each page's key object is the view itself, so
	 * isViewFromObject is an identity test, and instantiateItem and destroyItem add and remove
	 * that same view.
	 */
	public class MyViewPagerAdapter extends PagerAdapter{
		private List<ImageView> mListViews;
		public MyViewPagerAdapter(List<ImageView> mListViews){
			this.mListViews = mListViews;
		}
		@Override
		public int getCount() {
			return mListViews.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
	    public void destroyItem(View container, int position, Object object) {  
	        ((ViewPager)container).removeView(mListViews.get(position));  
	     } 
		@Override
	     public Object instantiateItem(ViewGroup container, int position) {  
	            container.addView(mListViews.get(position), 0);  
	            return mListViews.get(position);  
	     } 
		@Override
	    public void restoreState(Parcelable state, ClassLoader loader) {  
	    } 
	}
	
	/**
	 * Rebuilds the dot strip: it clears the strip, then adds size dots, with the one at index lit
	 * and the rest off. Example: size 3 and index 1 give off, on, off.
	 */
	private void setView_poing_list(LinearLayout layout_dian,int size,int index){
		layout_dian.removeAllViewsInLayout();
		LinearLayout.LayoutParams ll_dian = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// All the dots share one LayoutParams, each with a 10 dp right margin.
		ll_dian.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
		for(int i=0;i<size;i++){
			ImageView iv = new ImageView(mContext);
			if (i == index) {
				iv.setImageResource(R.mipmap.ic_feed_dian_on);
			} else {
				iv.setImageResource(R.mipmap.ic_feed_dian_off);
			}
			iv.setLayoutParams(ll_dian);
			layout_dian.addView(iv);
		}
	}
	
	/**
	 * Likers grid: cell 0 is a label, cells from 1 on are liker avatars, and every cell is a
	 * square tempW pixels wide.
	 */
	public class LikesGridViewAdapter extends BaseAdapter{
		private int tempW = 0 ;
		private myHolder holder;
		private LayoutInflater _mInflater = LayoutInflater.from(mContext);
		public LikesGridViewAdapter(){
			holder = new myHolder();
			// Width for eight square cells across: the screen width, less 45 dp, less 35 dp,
			// divided by 8. Example: with ScreenWidth 1080 and the two dip2px results being, say,
			// 135 and 105 px, each cell is (1080 − 135 − 105) / 8 = 105 px.
			int tmpScreenWidth = ScreenWidth - MarketUtils.dip2px(mContext, 45);
			tempW = (tmpScreenWidth - MarketUtils.dip2px(mContext, 35)) / 8;
		}
		@Override
		public int getCount() {
			// One label cell plus one per liker, but the collapsed grid is capped at 8 cells,
			// which is 7 avatars. Example: 10 likers give 8 cells collapsed and 11 expanded; 3
			// likers give 4 either way.
			return is_show_all ? (likeUserList.size() + 1) : (likeUserList.size() > 7 ? 8 : (likeUserList.size() + 1));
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
		public View getView(int position, View view, ViewGroup arg2) {
			// Standard view recycling: a new view stores its holder as its tag, and a reused view
			// gets that holder back.
			if (view == null) {
				view = _mInflater.inflate(R.layout.item_feeddetail_like,null);
				holder = new myHolder();
				holder.tv_title = view.findViewById(R.id.tv_title);
				holder.img_head = view.findViewById(R.id.img_head);
				view.setTag(holder);
			} else {
				holder = (myHolder) view.getTag();
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempW, tempW);
			if (position == 0) {
				holder.tv_title.setVisibility(View.VISIBLE);
				holder.img_head.setVisibility(View.GONE);
				holder.tv_title.setLayoutParams(params);
			} else {
				holder.tv_title.setVisibility(View.GONE);
				holder.img_head.setVisibility(View.VISIBLE);
				holder.img_head.setLayoutParams(params);
				// Cell position 1 maps to the first liker, since cell 0 is the label.
				final UserInfo model = likeUserList.get(position - 1);
				if (!TextUtils.isEmpty(model.photo_url)) {
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(holder.img_head);
				} else {
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(holder.img_head);
				}
				holder.img_head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model.user_id != sp.getInt("user_id", 0)) {
							Intent mIntent = new Intent(mContext,ActivityUserPage.class);
							mIntent.putExtra("user_id", model.user_id);
							mContext.startActivity(mIntent);
						}
					}
				});
			}
			return view;
		}
		public class myHolder{
			public TextView tv_title;
			public ImageView img_head;
		}
	}
	
	/**
	 * Handles the three actions registered in onCreate. A report is sent at once. A block first
	 * asks in a dialog and runs BlockFeed only from its block button. A delete runs DeleteFeed.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ts.transer.feed_report_detail")) {
				ReportFeed(feed_id);
			} else if (action.equals("com.ts.transer.feed_block_detail")) {
				Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
				builder.setCannel(true);
				builder.setIcon(R.mipmap.ic_dialog_cry);
				builder.setMessage(getResources().getString(R.string.block_tip_2));
				builder.setNegativeButton(getResources().getString(R.string.block),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BlockFeed(feed_id);
								dialog.dismiss();
							}
						});
				builder.setPositiveButton(getResources().getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else if (action.equals("com.ts.transer.feed_delete")) {
				DeleteFeed();
			}
		}
	}
	
}
