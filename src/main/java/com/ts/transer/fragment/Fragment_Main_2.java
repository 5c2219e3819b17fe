/*
 * Shows a paged list of feed posts fetched through ApiClient, filtered by the gender, country,
 * state and city that DbFeedFilter stores for the current user. onCreateView registers a broadcast
 * receiver, loads the filter and runs the first query. Swipe refresh, scrolling to the end and
 * filter-change broadcasts each set flashtype_feed and page_feed before calling QueryFeed, which
 * either replaces the list and adapter or appends a page to it. feedInfoList is shared by the
 * network callbacks, FeedInfoAdapter and MyBroadcastReciver: like, unlike, block and delete change
 * it in place and then call notifyDataSetChanged. Each row pages through its photos in a
 * ViewPager, with dot indicators rebuilt by setView_poing_list.
 */
package com.ts.transer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityFeedDetail;
import com.ts.transer.activity.ActivityFeedFilter;
import com.ts.transer.activity.ActivityNotification;
import com.ts.transer.activity.ActivityUserPage;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.common.MyViewPager;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.dbutils.DbFeedFilter;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.FeedList;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.SearchFilterInfo;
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
 * The fragment is the list's refresh and load-more listener and the click listener for the filter
 * and notification icons.
 */
public class Fragment_Main_2 extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener {
    private Context mContext;
    private SharedPreferences sp;
    /**
     * Shown only for the initial load (flashtype_feed 1), and stopped in the network callbacks.
     */
    private Dialog_Loading.Builder dialog_loading;

    /**
     * Screen width in pixels. Each row's photo pager is this wide and three quarters as tall.
     */
    private int ScreenWidth;
    private LinearLayout layout_info, layout_noinfo;
    private WrapContentLinearLayoutManager mLayoutManager_feed;
    private SwipeRefreshLayout mSwipeRefreshWidget_feed;
    private SwipeRecyclerView listview_feed;
    /**
     * True from onRefresh, onUpLoad or a filter broadcast until that request's callback runs. The
     * list's touch listener returns it, so touches are consumed while a request is pending.
     */
    private boolean mIsRefreshing_feed = false;
    private FeedInfoAdapter feedInfoAdapter;
    /**
     * Replaced as a whole by a successful initial load or refresh, and appended to by load-more.
     * The adapter reads this field directly rather than holding its own copy.
     */
    private List<FeedInfo> feedInfoList;
    private ImageView img_filter, img_feed_notification, img_red_tip;
    private DbFeedFilter dbFeedFilter;
    private SearchFilterInfo searchFilterInfo;
    private MyBroadcastReciver myReceiver;
    private String token;
    /**
     * Total feed count reported by the server. The footer compares it with the list size, and
     * block and delete decrement it so that comparison stays in step.
     */
    private int total_feed;
    /**
     * Request mode read by QueryFeed: 1 is the first load with the loading dialog, 4 is a refresh
     * that replaces the list without the dialog, and 3 is load-more that appends. Any other value
     * makes QueryFeed do nothing.
     */
    private int flashtype_feed = 1;
    /**
     * One-based page number sent with per_page_feed. For example, after two load-mores it is 3,
     * which asks for page 3 of 20-item pages.
     */
    private int page_feed = 1;
    private int per_page_feed = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver is registered on this context and onDestroyView unregisters it from the
        // same context.
        mContext = this.getContext();
        // The token falls back to an empty string when none is stored, and every API call in this
        // fragment sends it.
        sp = mContext.getSharedPreferences("setting", mContext.MODE_PRIVATE);
        token = sp.getString("token", "");

        //注册广播
        myReceiver = new MyBroadcastReciver();
        // Each action added here has its own branch in MyBroadcastReciver.onReceive. Other actions
        // are not delivered to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.feed_filter");   //筛选设置修改
        intentFilter.addAction("com.ts.transer.feed_report");  //举报
        intentFilter.addAction("com.ts.transer.feed_block");   //屏蔽
        intentFilter.addAction("com.ts.transer.notification_cnt"); //消息通知数量
        intentFilter.addAction("com.ts.transer.feed_deleted"); //动态删除
        intentFilter.addAction("com.ts.transer.feed_like");    //点赞数更新
        // Registration happens before the first query, so like or delete broadcasts that arrive
        // while that request is pending are still applied.
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display, read once per view creation.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        dialog_loading = new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(true);

        // The same DbFeedFilter instance is used by initFilterData and again when a filter-change
        // broadcast re-reads the row.
        dbFeedFilter = new DbFeedFilter(mContext);

        View view = inflater.inflate(R.layout.fragment_main_2, container, false);

        // initView must run before QueryFeed because the callbacks touch its views. initFilterData
        // must also run first because QueryFeed reads searchFilterInfo's fields.
        initView(view);
        initFilterData();

        QueryFeed();
        return view;
    }

    @Override
    public void onDestroyView() {
        // pairs with registerReceiver in onCreateView: a view gone leaves no receiver behind
        mContext.unregisterReceiver(myReceiver);
        // The unregister call comes before the superclass call, while mContext is still the
        // context used for registration.
        super.onDestroyView();
    }

    //控件初始化
    private void initView(View view) {
        layout_info = view.findViewById(R.id.layout_info);
        layout_noinfo = view.findViewById(R.id.layout_noinfo);

        //定义SwipeRefreshLayout
        mSwipeRefreshWidget_feed = view.findViewById(R.id.swipe_refresh_widget_feed);
        listview_feed = view.findViewById(R.id.listview_feed);
        // The spinner cycles through these four colours while refreshing.
        mSwipeRefreshWidget_feed.setColorSchemeResources(R.color.color1,
                R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and comes to rest 50 dp down. For example, at
        // density 3 it rests 150 px down.
        mSwipeRefreshWidget_feed.setProgressViewOffset(true, -50,
                (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        mContext.getResources().getDisplayMetrics())));
        mSwipeRefreshWidget_feed.setSize(SwipeRefreshLayout.DEFAULT);

        // Binds the list to the swipe widget and routes its pull and end-of-list events to
        // onRefresh and onUpLoad.
        listview_feed.setOnRefreshAndLoadListener(mSwipeRefreshWidget_feed, this);
        listview_feed.setHasFixedSize(true);
        mLayoutManager_feed = new WrapContentLinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        listview_feed.setLayoutManager(mLayoutManager_feed);
        listview_feed.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the event, so the list cannot be scrolled during a request.
        listview_feed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ///返回true表示禁止，返回false表示可以滑动。
                return mIsRefreshing_feed;
            }
        });

        // img_red_tip is shown or hidden only by the notification_cnt broadcast.
        img_feed_notification = view.findViewById(R.id.img_feed_notification);
        img_red_tip = view.findViewById(R.id.img_red_tip);
        img_filter = view.findViewById(R.id.img_filter);
        img_feed_notification.setOnClickListener(this);
        img_filter.setOnClickListener(this);
    }

    //初始化筛选条件
    private void initFilterData() {
        // A user_id of 0 is used when none is stored, so the lookup then targets row 0.
        searchFilterInfo = dbFeedFilter.selectInfoByUserId(sp.getInt("user_id", 0));
        // With no stored row, a default filter is built (any gender, country id "0" meaning
        // Anywhere, no state or city) and inserted, so later lookups for this user find a row.
        if (searchFilterInfo == null) {
            searchFilterInfo = new SearchFilterInfo();
            searchFilterInfo.user_id = sp.getInt("user_id", 0);
            searchFilterInfo.gender = "";
            searchFilterInfo.country_id = "0";
            searchFilterInfo.country_name = "Anywhere";
            searchFilterInfo.country_iso = "anywhere";
            searchFilterInfo.state_id = "";
            searchFilterInfo.state_name = "";
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";
            dbFeedFilter.insertSearchFilter(searchFilterInfo);
        } else {
            // For a user whose is_vip is 0 or missing, the location part is reset to Anywhere on
            // every view creation and written back, while gender is kept. A stored location filter
            // therefore only takes effect for VIP users.
            if (sp.getInt("is_vip", 0) == 0) {
                searchFilterInfo.country_id = "0";
                searchFilterInfo.country_name = "Anywhere";
                searchFilterInfo.country_iso = "anywhere";
                searchFilterInfo.state_id = "";
                searchFilterInfo.state_name = "";
                searchFilterInfo.city_id = "";
                searchFilterInfo.city_name = "";
                dbFeedFilter.updateInfoByUserId(searchFilterInfo);
            }
        }
    }

    //查询动态
    private void QueryFeed() {
        // Modes 1 and 4 share one request whose success replaces the list. Mode 3 appends instead.
        if (flashtype_feed == 1 || flashtype_feed == 4) {
            // Only the initial load shows the dialog. A refresh already shows the swipe spinner.
            if (flashtype_feed == 1) {
                if (dialog_loading != null) {
                    dialog_loading.create().show();
                }
            }
            // The filter's gender, country, state and city ids go to the server together with the
            // page number and page size.
            ApiClient.getApiService().QueryFeedList(token, searchFilterInfo.gender,
                    searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id, page_feed, per_page_feed)
                    .enqueue(new BaseCallback<FeedList>() {
                        @Override
                        protected void onSuccess(Call<Result<FeedList>> call, FeedList data) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }

                            mIsRefreshing_feed = false;
                            mSwipeRefreshWidget_feed.setRefreshing(false);
                            // A null body leaves the current list and layouts unchanged, apart
                            // from stopping the spinners.
                            if (data != null) {
                                // The list reference is swapped, and a new adapter is set so rows
                                // rebind from the first page.
                                feedInfoList = data.feeds;
                                total_feed = data.total;
                                // An empty page swaps in the no-info layout. The old adapter is
                                // not replaced but its layout is hidden.
                                if (feedInfoList != null && feedInfoList.size() > 0) {
                                    layout_info.setVisibility(View.VISIBLE);
                                    layout_noinfo.setVisibility(View.GONE);
                                    feedInfoAdapter = new FeedInfoAdapter();
                                    listview_feed.setAdapter(feedInfoAdapter);
                                } else {
                                    //显示无数据图片
                                    layout_info.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<FeedList>> call, @Nullable Throwable t, @Nullable Response<Result<FeedList>> response) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }
                            mIsRefreshing_feed = false;
                            mSwipeRefreshWidget_feed.setRefreshing(false);
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // Load-more appends to the existing list, so it relies on an earlier success in mode 1
            // or 4 having set feedInfoList and feedInfoAdapter.
            if (flashtype_feed == 3) {
                ApiClient.getApiService().QueryFeedList(token, searchFilterInfo.gender,
                        searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id, page_feed, per_page_feed)
                        .enqueue(new BaseCallback<FeedList>() {
                            @Override
                            protected void onSuccess(Call<Result<FeedList>> call, FeedList data) {
                                mIsRefreshing_feed = false;
                                mSwipeRefreshWidget_feed.setRefreshing(false);
                                listview_feed.completeLoad();
                                // Every feed of the page is appended in order, and the whole list
                                // is then redrawn.
                                if (data.feeds != null && data.feeds.size() > 0) {
                                    for (int i = 0; i < data.feeds.size(); i++) {
                                        feedInfoList.add(data.feeds.get(i));
                                    }
                                    feedInfoAdapter.notifyDataSetChanged();
                                } else {
                                    // A page with no feeds calls completeAllLoad on the list
                                    // instead of appending anything.
                                    listview_feed.completeAllLoad("");
                                }
                            }

                            @Override
                            protected void onFail(Call<Result<FeedList>> call, @Nullable Throwable t, @Nullable Response<Result<FeedList>> response) {
                                if (dialog_loading != null) {
                                    dialog_loading.DialogStop();
                                }
                                mIsRefreshing_feed = false;
                                mSwipeRefreshWidget_feed.setRefreshing(false);
                                // the failed page is asked for again by the next load-more
                                listview_feed.completeLoad();
                                page_feed--;
                                super.onFail(call, t, response);
                            }
                        });
            }
        }
    }

    //点赞动态
    private void FeedLike(int feed_id, final ImageView imageView) {
        // On success, the first feed with a matching id is marked liked and its count rises by
        // one. For example, 4 likes becomes 5. The button disabled by the row's click handler is
        // re-enabled on both success and failure. On failure the model is untouched, so the icon
        // stays as it was.
        ApiClient.getApiService().FeedLike(token, feed_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                for (int i = 0; i < feedInfoList.size(); i++) {
                    FeedInfo model = feedInfoList.get(i);
                    if (model.id == feed_id) {
                        model.is_like = 1;
                        model.like_num++;
                        break;
                    }
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
                imageView.setClickable(true);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                imageView.setClickable(true);
            }
        });
    }

    //消赞动态
    private void FeedUnLike(int feed_id, final ImageView imageView) {
        // Mirror of FeedLike: on success the matching feed is marked not liked and its count drops
        // by one, for example from 5 to 4. The button is re-enabled either way.
        ApiClient.getApiService().FeedUnLike(token, feed_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                for (int i = 0; i < feedInfoList.size(); i++) {
                    FeedInfo model = feedInfoList.get(i);
                    if (model.id == feed_id) {
                        model.is_like = 0;
                        model.like_num--;
                        break;
                    }
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
                imageView.setClickable(true);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                imageView.setClickable(true);
            }
        });
    }

    //屏蔽动态
    private void BlockFeed(final int feed_id) {
        // The server call happens first. The row is only removed locally when the user presses OK
        // on the dialog that follows a successful block.
        ApiClient.getApiService().BlockFeed(token, feed_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(false);
                builder.setIcon(R.mipmap.ic_dialog_smile);//设置提示框的图标
                builder.setTitle(getResources().getString(R.string.block_title));//设置提示框的标题
                builder.setMessage(getResources().getString(R.string.block_content_feed));//设置要显示的信息
                //设置确定按钮，并给按钮设置一个点击侦听
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes only the first feed with this id and lowers total_feed
                                // by one. For example, 40 loaded of 40 becomes 39 of 39, so the
                                // footer still counts the list as complete.
                                for (int i = 0; i < feedInfoList.size(); i++) {
                                    FeedInfo model = feedInfoList.get(i);
                                    if (model.id == feed_id) {
                                        feedInfoList.remove(model);
                                        total_feed--;
                                        break;
                                    }
                                }
                                if(feedInfoAdapter != null){
                                    feedInfoAdapter.notifyDataSetChanged();
                                }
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
    private void ReportFeed(int feed_id) {
        // Reporting leaves the list unchanged. A successful call only shows a dialog that
        // dismisses itself on OK.
        ApiClient.getApiService().ReportFeed(token, feed_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setIcon(R.mipmap.ic_dialog_smile);//设置提示框的图标
                builder.setTitle(getResources().getString(R.string.report_title));//设置提示框的标题
                builder.setMessage(getResources().getString(R.string.report_content));//设置要显示的信息
                //设置确定按钮，并给按钮设置一个点击侦听
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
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

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the two header icons set up in initView.
        if (v == img_filter) {
            Intent intent = new Intent(mContext, ActivityFeedFilter.class);
            mContext.startActivity(intent);
        } else if (v == img_feed_notification) {
            Intent intent = new Intent(mContext, ActivityNotification.class);
            mContext.startActivity(intent);
        }
    }

    //加载更多数据
    @Override
    public void onUpLoad() {
        // The page number is advanced before the request, for example from 1 to 2, and the mode is
        // set to 3 so QueryFeed appends.
        mIsRefreshing_feed = true;
        flashtype_feed = 3;
        page_feed = page_feed + 1;
        QueryFeed();
    }

    //刷新数据
    @Override
    public void onRefresh() {
        // Resets to page 1 in mode 4, so the success replaces the list without showing the loading
        // dialog.
        mIsRefreshing_feed = true;
        flashtype_feed = 4;
        page_feed = 1;
        QueryFeed();
    }

    //feed列表
    public class FeedInfoAdapter extends SwipeRecyclerViewAdapter {
        /**
         * Three row kinds: a loading footer, a feed item, and an empty placeholder. isFullScreen
         * and footerHolder belong to SwipeRecyclerViewAdapter.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;
        private int tempW = 0;
        private int tempH = 0;

        public FeedInfoAdapter() {
            // The pager is sized from the screen width. For example, a width of 1080 gives a
            // height of 810.
            tempW = ScreenWidth;
            tempH = (int) (tempW * 0.75);
        }

        @Override
        public int GetItemCount() {
            // Counts feed rows only. getItemViewType compares against getItemCount, the inherited
            // method, not this one.
            return feedInfoList.size();
        }

        //设置ITEM显示类型
        @Override
        public int getItemViewType(int position) {
            // Only the position equal to getItemCount() minus one is special: it is the footer
            // when isFullScreen is set, and otherwise the placeholder. For example, with
            // getItemCount() 21, position 20 gets that type and positions 0 to 19 are items.
            return !isFullScreen && position + 1 == getItemCount() ?
                    TYPE_NULL
                    : isFullScreen && position + 1 == getItemCount() ?
                    TYPE_FOOTER
                    : TYPE_ITEM;
        }

        //创建ViewHolder
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            //根据类型创建不同的内容区域
            if (viewType == TYPE_FOOTER) {
                // With a null parent the inflated root gets no layout params, so full-width,
                // wrap-height params are set by hand.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is also stored in the inherited footerHolder field.
                footerHolder = new SwipeRecyclerViewAdapter.FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // An empty TextView serves as the placeholder row's view.
                TextView tv = new TextView(parent.getContext());
                holder = new SwipeRecyclerViewAdapter.NullViewHolder(tv);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        //绑定数据至ViewHolder
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // When the whole total is loaded, the footer spinner is hidden. Otherwise a visible
            // spinner starts rotating unless isComplete is set. For example, 40 loaded with a
            // total of 60 keeps it spinning.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if (feedInfoList.size() >= total_feed) {
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    if (h.footerRiv.getVisibility() == View.VISIBLE) {
                        if (!isComplete) {
                            h.footerRiv.startRotate();
                        }
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // position indexes feedInfoList directly, matching the TYPE_ITEM positions from
                // getItemViewType.
                final FeedInfo model = feedInfoList.get(position);

                //点击条目进入动态详情
                ((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityFeedDetail.class);
                        intent.putExtra("feed_id", model.id);
                        startActivity(intent);
                    }
                });

                //交替显示头像背景颜色
                if (position % 2 == 0) {
                    ((ItemViewHolder) holder).layout_head.setBackgroundResource(R.drawable.bg_feed_head_1);
                } else {
                    ((ItemViewHolder) holder).layout_head.setBackgroundResource(R.drawable.bg_feed_head_2);
                }

                //设置头像
                if (!model.with.photo_url.equals("")) {
                    // An empty photo_url loads the default head image. Both paths crop the image
                    // to a circle with CircleTransform.
                    Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                } else {
                    Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }

                //点击头像
                ((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping one's own avatar does nothing. Any other author opens their user
                        // page.
                        if (model.user_id != sp.getInt("user_id", 0)) {
                            Intent intent = new Intent(mContext, ActivityUserPage.class);
                            intent.putExtra("user_id", model.user_id);
                            mContext.startActivity(intent);
                        }
                    }
                });

                //设置姓名年龄
                String name_age = model.with.nickname + ", " + model.with.age;
                ((ItemViewHolder) holder).tv_name_age.setText(name_age);

                //显示VIP
                if (model.with.is_vip > 0) {
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
                }

                //显示认证
                if (model.with.verified == 1) {
                    ((ItemViewHolder) holder).img_verified.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder) holder).img_verified.setVisibility(View.GONE);
                }

                //设置国家/地区
                String country_iso = "";
                // A missing country or state is passed on as an empty string.
                String state_name = "";
                if (model.with.country != null) {
                    country_iso = model.with.country.iso;
                }
                if (model.with.state != null) {
                    state_name = model.with.state.name;
                }
                ((ItemViewHolder) holder).tv_location.setText(MarketUtils.GetUserInfoByCondition(mContext, country_iso, state_name));

                //设置动态发布时间
                Date date = new Date(model.created_at * 1000L);
                // created_at is in seconds and Date takes milliseconds. For example, 1500000000
                // becomes 1500000000000. The formatted local time is turned into relative text by
                // MarketUtils.GetDateDiff.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ((ItemViewHolder) holder).tv_feed_time.setText(MarketUtils.GetDateDiff(mContext, sdf.format(date)));

                //填充viewpager列表图片
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempW, tempH);
                ((ItemViewHolder) holder).viewpager.setLayoutParams(params);

                // New ImageViews are built on every bind, one per photo. Tapping any of them opens
                // the feed detail, as tapping the row does.
                List<ImageView> mListViews = new ArrayList<ImageView>();
                for (int i = 0; i < model.photos.size(); i++) {
                    final PhotoInfo photoInfo = model.photos.get(i);
                    ImageView imageView = new ImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Picasso.with(mContext).load(photoInfo.url).placeholder(R.drawable.main_pic_default).into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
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

                // Each bind sets a fresh adapter over this row's images, so a recycled holder does
                // not keep the previous feed's pages.
                MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
                ((ItemViewHolder) holder).viewpager.setAdapter(adapter);

                //设置viewpager下方多少张指示器
                if (model.photos.size() > 1) {
                    ((ItemViewHolder) holder).layout_pic_index.setVisibility(View.VISIBLE);
                    // Dots are drawn only for two or more photos, starting with index 0
                    // highlighted.
                    setView_poing_list(((ItemViewHolder) holder).layout_pic_index, mListViews.size(), 0);
                } else {
                    ((ItemViewHolder) holder).layout_pic_index.setVisibility(View.GONE);
                }

                //当前pic是在第几页
                ((ItemViewHolder) holder).viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The listener's position is the selected page, and the dots are redrawn
                        // with that one highlighted.
                        setView_poing_list(((ItemViewHolder) holder).layout_pic_index, mListViews.size(), position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                //设置动态内容
                if (TextUtils.isEmpty(model.content)) {
                    ((ItemViewHolder) holder).tv_content.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) holder).tv_content.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tv_content.setText(Html.fromHtml(model.content));
                }

                //设置点赞数量
                if (model.like_num == 0) {
                    ((ItemViewHolder) holder).tv_zan.setText(getResources().getString(R.string.like));
                } else if (model.like_num == 1) {
                    ((ItemViewHolder) holder).tv_zan.setText(model.like_num + " " + getResources().getString(R.string.like));
                } else {
                    ((ItemViewHolder) holder).tv_zan.setText(model.like_num + " " + getResources().getString(R.string.likes));
                }

                //设置评论数量
                if (model.comment_num == 0) {
                    ((ItemViewHolder) holder).tv_comment.setText(getResources().getString(R.string.comment));
                } else if (model.comment_num == 1) {
                    ((ItemViewHolder) holder).tv_comment.setText(model.comment_num + " " + getResources().getString(R.string.comment));
                } else {
                    ((ItemViewHolder) holder).tv_comment.setText(model.comment_num + " " + getResources().getString(R.string.comments));
                }

                //设置点赞按钮样式
                if (model.is_like == 0) {
                    ((ItemViewHolder) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_off);
                } else {
                    ((ItemViewHolder) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_on);
                }

                //点赞按钮点击
                ((ItemViewHolder) holder).img_zan.setOnClickListener(new View.OnClickListener() {
                    // The like button is disabled before the request so repeated taps cannot send
                    // a second call. FeedLike or FeedUnLike re-enables it. Whether to like or
                    // unlike is decided from is_like at the moment of the tap.
                    @Override
                    public void onClick(View v) {
                        ((ItemViewHolder) holder).img_zan.setClickable(false);
                        if (model.is_like == 0) {
                            FeedLike(model.id, ((ItemViewHolder) holder).img_zan);
                        } else {
                            FeedUnLike(model.id, ((ItemViewHolder) holder).img_zan);
                        }

                    }
                });

                //动态右侧编辑
                ((ItemViewHolder) holder).img_feed_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is given the kind "feed", the feed id and the author's id.
                        Dialog_OperateUser.Builder builder = new Dialog_OperateUser.Builder(mContext, "feed", model.id, model.user_id);
                        builder.setCannel(true);
                        builder.create().show();
                    }
                });
            }
        }

        //自定义ItemViewHolder，一个ItemHolder其实就是列表的一个item，参数跟布局有关系
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looks up every row view once per holder, so binding never calls findViewById.
             */
            public LinearLayout layout_item;
            public RelativeLayout layout_head;
            public ImageView img_head; //头像
            public TextView tv_name_age, tv_location;   //姓名+年龄，位置
            public ImageView img_vip;    //显示Vip
            public ImageView img_verified;
            public TextView tv_feed_time;   //动态发布时间
            public ImageView img_feed_more; //右侧三个点
            public RelativeLayout layout_viewpager; //viewpager 图片轮播列表
            public MyViewPager viewpager;
            public LinearLayout layout_pic_index;   //当前图片index
            public ImageView img_zan;   //点赞图片按钮
            public TextView tv_zan, tv_comment, tv_content;

            public ItemViewHolder(View itemView) {
                super(itemView);
                // Each id must exist in item_feed, since onBindItemViewHolder calls methods on
                // these views without null checks.
                layout_item = itemView.findViewById(R.id.layout_item);
                layout_head = itemView.findViewById(R.id.layout_head);
                img_head = itemView.findViewById(R.id.img_head);
                tv_name_age = itemView.findViewById(R.id.tv_name_age);
                img_verified = itemView.findViewById(R.id.img_verified);
                img_vip = itemView.findViewById(R.id.img_vip);
                tv_location = itemView.findViewById(R.id.tv_location);
                img_feed_more = itemView.findViewById(R.id.img_feed_more);
                tv_feed_time = itemView.findViewById(R.id.tv_feed_time);
                layout_viewpager = itemView.findViewById(R.id.layout_viewpager);
                viewpager = itemView.findViewById(R.id.viewpager);
                layout_pic_index = itemView.findViewById(R.id.layout_pic_index);
                img_zan = itemView.findViewById(R.id.img_zan);
                tv_zan = itemView.findViewById(R.id.tv_zan);
                tv_comment = itemView.findViewById(R.id.tv_comment);
                tv_content = itemView.findViewById(R.id.tv_content);
            }
        }

    }

    //设置小圆点导航
    private void setView_poing_list(LinearLayout layout_dian, int size, int index) {
        // Rebuilds the dots from scratch each time, one per page, with only the given index lit.
        // For example, size 3 and index 1 draws off, on, off.
        layout_dian.removeAllViewsInLayout();//清除所有的View
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with a 10 dp right margin is shared by all dots.
        linearParams.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);

        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if (i == index) {
                imageView.setImageResource(R.mipmap.ic_feed_dian_on);
            } else {
                imageView.setImageResource(R.mipmap.ic_feed_dian_off);
            }
            imageView.setLayoutParams(linearParams);
            layout_dian.addView(imageView);
        }
    }

    //Adapter
    public class MyViewPagerAdapter extends PagerAdapter {
        //界面列表
        private List<ImageView> mListViews;

        /**
         * Wraps a prebuilt list of ImageViews. The pages are these views themselves, not views
         * inflated on demand.
         */
        public MyViewPagerAdapter(List<ImageView> mListViews) {
            this.mListViews = mListViews;//构造方法，参数是界面资源
        }

        //销毁arg1位置的界面
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        //获取当前窗体界面数
        @Override
        public int getCount() {
            return mListViews.size();
        }

        //初始化arg1位置的界面
        @Override
        public Object instantiateItem(ViewGroup arg0, int arg1) {
            // Adds the stored view at child index 0 and returns the view as its own key, which is
            // why isViewFromObject can compare by identity.
            arg0.addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        //判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return (arg0 == arg1);
        }

        /**
         * Empty on purpose: no saved pager state is restored.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }
    }

    //广播接收器
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A changed filter is re-read from the database, the spinner is shown, and a page-1
            // refresh (mode 4) runs after an 800 ms delay.
            if (action.equals("com.ts.transer.feed_filter")) {
                //筛选条件修改成功
                searchFilterInfo = dbFeedFilter.selectInfoByUserId(sp.getInt("user_id", 0));
                // The refresh state is set before the delay, so touches on the list are consumed
                // during those 800 ms as well.
                mIsRefreshing_feed = true;
                flashtype_feed = 4;
                page_feed = 1;
                mSwipeRefreshWidget_feed.setRefreshing(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QueryFeed();
                    }
                }, 800);
            } else if (action.equals("com.ts.transer.feed_report")) {
                //举报
                int feed_id = intent.getIntExtra("feed_id", 0);
                // A missing extra reads as 0. A report is refused with a toast when the author is
                // the current user.
                int user_id = intent.getIntExtra("user_id", 0);
                if (user_id == sp.getInt("user_id", 0)) {
                    Toast.makeText(mContext, getResources().getString(R.string.transer_report_self), Toast.LENGTH_SHORT).show();
                } else {
                    ReportFeed(feed_id);
                }
            } else if (action.equals("com.ts.transer.feed_block")) {
                //屏蔽
                final int feed_id = intent.getIntExtra("feed_id", 0);
                final int user_id = intent.getIntExtra("user_id", 0);
                // Blocking one's own feed is refused with a toast. Otherwise a dialog asks first:
                // its negative button blocks and its positive button only cancels.
                if (user_id == sp.getInt("user_id", 0)) {
                    Toast.makeText(mContext, getResources().getString(R.string.transer_block_self), Toast.LENGTH_SHORT).show();
                } else {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(true);
                    builder.setIcon(R.mipmap.ic_dialog_cry);//设置提示框的图标
                    builder.setMessage(getResources().getString(R.string.block_tip_2));//设置要显示的信息
                    builder.setNegativeButton(getResources().getString(R.string.block),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The network call is made only after this button is pressed.
                                    // Removing the row then waits for BlockFeed's own OK dialog.
                                    BlockFeed(feed_id);
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            } else if (action.equals("com.ts.transer.notification_cnt")) {
                //未读消息数量
                int cnt = intent.getIntExtra("cnt", 0);
                // Shows the red dot for any positive count. A missing or zero count hides it.
                if (cnt > 0) {
                    img_red_tip.setVisibility(View.VISIBLE);
                } else {
                    img_red_tip.setVisibility(View.GONE);
                }
            } else if (action.equals("com.ts.transer.feed_deleted")) {
                int feed_id = intent.getIntExtra("feed_id", 0);
                // The null check covers a broadcast that arrives before the first load has set the
                // list. Only the first matching feed is removed, and total_feed drops by one.
                for (int i = 0; feedInfoList != null && i < feedInfoList.size(); i++) {
                    FeedInfo model = feedInfoList.get(i);
                    if (model.id == feed_id) {
                        feedInfoList.remove(model);
                        total_feed--;
                        break;
                    }
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.ts.transer.feed_like")) {
                int feed_id = intent.getIntExtra("feed_id", 0);
                // feed_like 1 applies a like and 0 an unlike to the first matching feed. A missing
                // extra reads as 0 and so counts as an unlike. Any other value changes nothing.
                int feed_like = intent.getIntExtra("feed_like", 0);
                if(feed_like == 1){
                    //被点赞
                    for (int i = 0; feedInfoList != null && i < feedInfoList.size(); i++) {
                        FeedInfo model = feedInfoList.get(i);
                        if (model.id == feed_id) {
                            model.is_like = 1;
                            model.like_num++;
                            break;
                        }
                    }
                    if(feedInfoAdapter != null){
                        feedInfoAdapter.notifyDataSetChanged();
                    }
                }else if(feed_like == 0){
                    //被取消点赞
                    for (int i = 0; feedInfoList != null && i < feedInfoList.size(); i++) {
                        FeedInfo model = feedInfoList.get(i);
                        if (model.id == feed_id) {
                            model.is_like = 0;
                            model.like_num--;
                            break;
                        }
                    }
                    if(feedInfoAdapter != null){
                        feedInfoAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
