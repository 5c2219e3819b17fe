/*
 * Shows the users passed in through the intent, grouped into at most three sections by the day of
 * their like_time, each with a title, a count and an expandable avatar grid. initParam reads the
 * list, initData buckets it into UserInfo_wlm sections in dataList, and onCreate then shows either
 * the list or the empty layout. MatchsAdapter renders one row per section, and each expanded row
 * gets its own SubUserListAdapter for the avatars. Tapping a row's arrow flips the section's
 * is_show flag and redraws the list. Tapping an avatar opens that user's page.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.MyGridView;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfo_wlm;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerView.OnRefreshAndLoadListener;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityMatchs extends ActivityBase implements OnRefreshAndLoadListener{

	private Context mContext;
	private List<UserInfo> userInfoList;
	/**
	 * Used by SubUserListAdapter to size avatars as one third of the usable width.
	 */
	private int ScreenWidth;
	
	/**
	 * Returned by the list's touch listener, so touches are consumed only while this is true.
	 */
	private boolean mIsRefreshing = false;

	private MatchsAdapter myAdapter;
	
	private LinearLayout layout_info;
	private LinearLayout layout_noinfo;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SwipeRecyclerView listview;
	private List<UserInfo_wlm> dataList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_matchs);
		
		LinearLayout layout = findViewById(R.id.layout);
		this.SetContentLayout(layout);
		super.showTopLayout(true);
		super.showTopTextOrImage(1);
		super.setTopTitle(getResources().getString(R.string.matches));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		
		super.onCreate(savedInstanceState);
		mContext = this;
		MarketUtils.setStatusBarColor(this, R.color.white);
		
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
	    ScreenWidth = wm.getDefaultDisplay().getWidth();
	    
		initParam();
		initView();
		initData();
		// An empty dataList, including input whose day types are all outside 0 to 2, shows the
		// no-info layout, and no adapter is attached.
		if(dataList.size() == 0) {
			layout_info.setVisibility(View.GONE);
			layout_noinfo.setVisibility(View.VISIBLE);
		} else {
			layout_info.setVisibility(View.VISIBLE);
			layout_noinfo.setVisibility(View.GONE);
			
			myAdapter = new MatchsAdapter();
			listview.setAdapter(myAdapter);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initParam() {
		// The caller must put a serializable List<UserInfo> under "list"; initData iterates it
		// without a null check.
		userInfoList = (List<UserInfo>) getIntent().getSerializableExtra("list");
	}
	
	private void initView(){
		layout_info = findViewById(R.id.layout_info);
		layout_noinfo = findViewById(R.id.layout_noinfo);
		
	    mSwipeRefreshWidget =  findViewById(R.id.swipe_refresh_widget);
	    listview = findViewById(R.id.listview);
	    mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// Starts the refresh spinner 50 px above the top and lets it pull down to 50 dp.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		// 设置下拉刷新监听器 
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		listview.setHasFixedSize(true);
		mLayoutManager = new WrapContentLinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
		listview.setLayoutManager(mLayoutManager);
		listview.setItemAnimator(new DefaultItemAnimator());
		// Pull-to-refresh is turned off, so the list shows only the data passed in the intent.
		mSwipeRefreshWidget.setEnabled(false);
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 刷新时屏蔽触摸事件
				return mIsRefreshing;
			}
		});
	}
	private WrapContentLinearLayoutManager mLayoutManager;


	/**
	 * Builds the sections in a fixed order: today, yesterday, three days. A section exists only if
	 * at least one user falls into it.
	 */
	private void initData(){
		dataList = new ArrayList<>();
		UserInfo_wlm model_today = null;
		UserInfo_wlm model_yesterday = null;
		UserInfo_wlm model_3daysago = null;
		
		//今天 昨天  3天
		for(int i=0;i<userInfoList.size();i++) {
			UserInfo model = userInfoList.get(i);
			
			// The returned type picks the bucket: 0, 1 or 2. Any other value drops the user from
			// every section.
			int type = MarketUtils.GetDateToString(model.like_time);
			
			if(type == 0) {
				// The first user in a bucket creates its list, expands the section and sets its
				// title; later users are only appended, keeping their input order.
				if(model_today == null) {
					model_today = new UserInfo_wlm();
				}
				
				if(model_today.userInfoList == null) {
					List<UserInfo> userInfoList = new ArrayList<>();
					userInfoList.add(model);
					model_today.userInfoList = userInfoList;
					model_today.is_show = true;
					model_today.title = getResources().getString(R.string.wholikeme_title_1);
				}else {
					model_today.userInfoList.add(model);
				}
			}else if(type == 1) {
				if(model_yesterday == null) {
					model_yesterday = new UserInfo_wlm();
				}
				
				if(model_yesterday.userInfoList == null) {
					List<UserInfo> userInfoList = new ArrayList<>();
					userInfoList.add(model);
					model_yesterday.userInfoList = userInfoList;
					model_yesterday.is_show = true;
					model_yesterday.title = getResources().getString(R.string.wholikeme_title_2);
				}else {
					model_yesterday.userInfoList.add(model);
				}
			}else if(type == 2) {
				if(model_3daysago == null) {
					model_3daysago = new UserInfo_wlm();
				}
				
				if(model_3daysago.userInfoList == null) {
					List<UserInfo> userInfoList = new ArrayList<>();
					userInfoList.add(model);
					model_3daysago.userInfoList = userInfoList;
					model_3daysago.is_show = true;
					model_3daysago.title = getResources().getString(R.string.wholikeme_title_3);
				}else {
					model_3daysago.userInfoList.add(model);
				}
			}
		}
		
		// Adding the sections in this order fixes the row order of the adapter.
		if(model_today != null) {
			dataList.add(model_today);
		}
		
		if(model_yesterday != null) {
			dataList.add(model_yesterday);
		}
		
		if(model_3daysago != null) {
			dataList.add(model_3daysago);
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public void onRefresh() {
	}
	

	
	@Override
	public void onUpLoad() {
		
	}
	
	public class MatchsAdapter extends SwipeRecyclerViewAdapter {
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_FOOTER = 1;
		private static final int TYPE_NULL = -1;
		
		@Override
		public int GetItemCount() {
			return dataList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The position that is last according to getItemCount() becomes a placeholder: an
			// empty view when the list isn't full screen, otherwise the refresh footer.
			if (!isFullScreen && (position + 1 == getItemCount())) {
				return TYPE_NULL; // 非全屏时,不需要占位
			} else if (isFullScreen && (position + 1 == getItemCount())) {
				return TYPE_FOOTER;
			}
			return TYPE_ITEM;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
				int viewType) {
			// Stays null for any view type other than the three handled here.
			RecyclerView.ViewHolder holder = null;
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_wholikeme, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}
		
		@Override
		public void onBindItemViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder,
				int position) {
			if (holder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				h.footerRiv.setVisibility(View.GONE);
			}  else if (holder instanceof ItemViewHolder) {
				// Item rows map one-to-one onto dataList by position.
				final UserInfo_wlm model = dataList.get(position);
				
				((ItemViewHolder) holder).tv_title.setText(model.title);
				if(model.is_show) {
					((ItemViewHolder) holder).img_arrow.setImageResource(R.mipmap.ic_arrow_see);
					((ItemViewHolder) holder).gridview.setVisibility(View.VISIBLE);
					// A new grid adapter is built on every bind of an expanded section, so the
					// grid always reflects the section's current list.
					SubUserListAdapter subAdapter = new SubUserListAdapter(model.userInfoList);
					((ItemViewHolder) holder).gridview.setAdapter(subAdapter);
				}else {
					((ItemViewHolder) holder).img_arrow.setImageResource(R.mipmap.ic_arrow_nosee);
					((ItemViewHolder) holder).gridview.setVisibility(View.GONE);
				}
				((ItemViewHolder) holder).tv_count.setText(String.valueOf(model.userInfoList.size()));
				((ItemViewHolder) holder).img_arrow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(model.is_show) {
							model.is_show = false;
						}else {
							model.is_show = true;
						}
						// Redraws every row so the arrow icon and grid visibility are rebound from
						// the new flag.
						myAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public TextView tv_title;
			public ImageView img_arrow;
			public TextView tv_count;
			public MyGridView gridview;
			
			public ItemViewHolder(View itemView) {
				super(itemView);
				this.tv_title = itemView.findViewById(R.id.tv_title);
				this.img_arrow = itemView.findViewById(R.id.img_arrow);
				this.tv_count = itemView.findViewById(R.id.tv_count);
				this.gridview = itemView.findViewById(R.id.gridview);
			}
		}
	}
	
	
	/**
	 * Fills one section's grid with circular avatars sized from the screen width, each with an
	 * unviewed marker and a tap that opens the user's page.
	 */
	public class SubUserListAdapter extends BaseAdapter {
		private int tempW = 0; 
		private myHolder holder = new myHolder();
		private LayoutInflater _mInflater;
		private List<UserInfo> userInfoList;
		private int temp10;
		
		public SubUserListAdapter(List<UserInfo> list) {
			_mInflater = LayoutInflater.from(mContext);
			this.userInfoList = list;
			// One third of the screen width minus MarketUtils.dip2px(mContext, 50). E.g. if that
			// returns 150 on a 1080 px wide screen, tempW = (1080 - 150) / 3 = 310.
			tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 50)) / 3;
			temp10 = MarketUtils.dip2px(mContext, 10);
			
		}

		@Override
		public int getCount() {
			return userInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the UserInfo, as getItemId does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and tags a new holder only when no recycled view is given; otherwise the
			// tagged holder is reused.
			if (convertView == null) {
				convertView = _mInflater.inflate(R.layout.item_sub_wholike_me, null);
				holder = new myHolder();
				holder.img_head = convertView.findViewById(R.id.img_head);
				holder.img_tip = convertView.findViewById(R.id.img_tip);
				convertView.setTag(holder);
			}else {
				holder = (myHolder) convertView.getTag();
			}

			final UserInfo model = userInfoList.get(position);

			// Every avatar gets a square of tempW by tempW, set on each bind.
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempW);
			holder.img_head.setLayoutParams(params1);

			// Users without a photo_url get the default head image, still cropped to a circle.
			if (!TextUtils.isEmpty(model.photo_url)) {
				Picasso.with(mContext)
						.load(model.photo_url)
						.placeholder(R.mipmap.head_default)
						.transform(new CircleTransform())
						.into(holder.img_head);
			}else {
				Picasso.with(mContext)
						.load(R.mipmap.head_default)
						.transform(new CircleTransform())
						.into(holder.img_head);
			}

			// The marker is hidden when is_viewed is 1; any other value shows it as a 10 dp square
			// placed 10 dp from the top and left.
			if(model.is_viewed == 1) {
				holder.img_tip.setVisibility(View.GONE);
			}else {
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(temp10, temp10);
				params2.setMargins(temp10,temp10, 0, 0);
				holder.img_tip.setLayoutParams(params2);
				holder.img_tip.setVisibility(View.VISIBLE);
			}

			// Opens ActivityUserPage for this user, passing its user_id as "user_id".
			holder.img_head.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityUserPage.class);
					intent.putExtra("user_id", model.user_id);
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		public class myHolder {
			public ImageView img_head;
			public ImageView img_tip;
		}
	}
	
	/**
	 * Back closes this screen and is reported as handled; every other key goes to the default
	 * handling.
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
