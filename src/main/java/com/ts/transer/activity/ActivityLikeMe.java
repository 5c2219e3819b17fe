/*
 * Shows the users who liked the current user, fetched page by page through ApiClient's
 * QueryWhoLikeMe and grouped into up to three collapsible sections by the value
 * MarketUtils.GetDateToString returns for each like_time. Fetched users pile up in userInfoList,
 * and initData regroups that whole list into dataList, which WhoLikeMeAdapter draws as section
 * rows that each hold a grid fed by SubUserListAdapter. The pull-to-refresh and load-more
 * callbacks set flashtype and page before calling QueryWhoLikeMe, which branches on flashtype to
 * either replace or extend the list. While mIsRefreshing is set, touches on the list are swallowed
 * until a response or failure arrives.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ts.transer.model.UserInfoList;
import com.ts.transer.model.UserInfo_wlm;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityLikeMe extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
    private LinearLayout layout_info;
    private LinearLayout layout_noinfo;
    /**
     * Display width in pixels, read once in onCreate; SubUserListAdapter divides it to size the
     * avatar cells.
     */
    private int ScreenWidth;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview;
    private Context mContext;
    private WrapContentLinearLayoutManager mLayoutManager;
    private WhoLikeMeAdapter myAdapter;
    /**
     * True from the moment a refresh or load-more starts until its callback runs; the list's touch
     * listener returns it to swallow touches in the meantime.
     */
    private boolean mIsRefreshing = false;
    /**
     * Every user fetched so far across all pages, in response order; replaced on initial load and
     * refresh, appended to on load-more.
     */
    private List<UserInfo> userInfoList;
    /**
     * Count reported by the server; once userInfoList reaches it, the footer spinner is hidden.
     */
    private int total;
    // 1 = initial load, 3 = load more, 4 = pull-to-refresh
    private int flashtype = 1;
    /**
     * One-based page number; onRefresh resets it, onUpLoad increments it before the request, and a
     * failed load-more decrements it.
     */
    private int page = 1;
    private int per_page = 20;
    /**
     * Section models rebuilt from scratch by initData; the adapter's row count and positions come
     * from this list.
     */
    private List<UserInfo_wlm> dataList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_likeme);
        LinearLayout container = findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.who_likes_me));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        // Views are looked up before the first request so that the response callbacks can toggle
        // them; flashtype starts at 1, so this first query is the initial load with the loading
        // dialog.
        initView();
        QueryWhoLikeMe();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        layout_info = findViewById(R.id.layout_info);
        layout_noinfo = findViewById(R.id.layout_noinfo);
        mSwipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
        listview = findViewById(R.id.listview);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and settles 50 dp below it, with the dp value
        // converted to pixels for the current display density.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        //上拉刷新监听事件
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        //设置布局管理器
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());
        //阻止刷新时点击
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the event, so while a request is in flight the list
                // neither scrolls nor passes clicks to its rows; the success and failure callbacks
                // set the flag back to false.
                return mIsRefreshing;
            }
        });
    }

    /**
     * Regroups the whole userInfoList on every call, so a load-more rebuilds all sections instead
     * of merging new users in, and every rebuilt section starts expanded, dropping any collapse
     * the user made. Users are bucketed by GetDateToString: 0, 1 and 2 fill the first, second and
     * third section, and any other value leaves the user out of every section. For example, types
     * [0, 2, 0] give two sections, the first holding two users and the second one.
     */
    private void initData() {
        dataList = new ArrayList<>();
        UserInfo_wlm model_today = null;
        UserInfo_wlm model_yesterday = null;
        UserInfo_wlm model_3daysago = null;
        for (int i = 0; i < userInfoList.size(); i++) {
            UserInfo model = userInfoList.get(i);
            int type = MarketUtils.GetDateToString(model.like_time);
            if (type == 0) {
                if (model_today == null) {
                    model_today = new UserInfo_wlm();
                }
                // The first user to reach a bucket creates its list and sets the title and the
                // expanded flag; later users only append.
                if (model_today.userInfoList == null) {
                    List<UserInfo> userInfoList = new ArrayList<>();
                    userInfoList.add(model);
                    model_today.userInfoList = userInfoList;
                    model_today.is_show = true;
                    model_today.title = getResources().getString(R.string.wholikeme_title_1);
                } else {
                    model_today.userInfoList.add(model);
                }
            } else if (type == 1) {
                if (model_yesterday == null) {
                    model_yesterday = new UserInfo_wlm();
                }
                if (model_yesterday.userInfoList == null) {
                    List<UserInfo> userInfoList = new ArrayList<>();
                    userInfoList.add(model);
                    model_yesterday.userInfoList = userInfoList;
                    model_yesterday.is_show = true;
                    model_yesterday.title = getResources().getString(R.string.wholikeme_title_2);
                } else {
                    model_yesterday.userInfoList.add(model);
                }
            } else if (type == 2) {
                if (model_3daysago == null) {
                    model_3daysago = new UserInfo_wlm();
                }
                if (model_3daysago.userInfoList == null) {
                    List<UserInfo> userInfoList = new ArrayList<>();
                    userInfoList.add(model);
                    model_3daysago.userInfoList = userInfoList;
                    model_3daysago.is_show = true;
                    model_3daysago.title = getResources().getString(R.string.wholikeme_title_3);
                } else {
                    model_3daysago.userInfoList.add(model);
                }
            }
        }
        // Only sections that received a user are added, always in this fixed order, whatever order
        // the users came in.
        if (model_today != null)
            dataList.add(model_today);
        if (model_yesterday != null)
            dataList.add(model_yesterday);
        if (model_3daysago != null)
            dataList.add(model_3daysago);
    }

    /**
     * Both branches request the same page and per_page with the stored token; flashtype decides
     * whether the result replaces the list (1 and 4) or is appended to it (3), and any other value
     * sends no request.
     */
    private void QueryWhoLikeMe() {
        if (flashtype == 1 || flashtype == 4) {
            // Only the initial load shows the modal dialog; a pull-to-refresh already shows the
            // swipe spinner.
            if (flashtype == 1 && dialog_loading != null)
                dialog_loading.create().show();
            ApiClient.getApiService().QueryWhoLikeMe(token, page, per_page)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            if (dialog_loading != null)
                                dialog_loading.DialogStop();
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(mIsRefreshing);
                            // A null payload leaves the current list, adapter and visibility
                            // unchanged.
                            if (data != null) {
                                // The response list replaces userInfoList outright, so later
                                // load-more pages are appended to this list.
                                userInfoList = data.users;
                                total = data.total;
                                if (userInfoList != null && userInfoList.size() > 0) {
                                    layout_info.setVisibility(View.VISIBLE);
                                    layout_noinfo.setVisibility(View.GONE);
                                    initData();
                                    // A fresh adapter is attached on every full load, so no notify
                                    // call is needed here.
                                    myAdapter = new WhoLikeMeAdapter();
                                    listview.setAdapter(myAdapter);
                                } else {
                                    layout_info.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            if (dialog_loading != null)
                                dialog_loading.DialogStop();
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(mIsRefreshing);
                            // Any failed full load hides the list and shows the empty view, even
                            // when an earlier load had filled it.
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (flashtype == 3) {
            ApiClient.getApiService().QueryWhoLikeMe(token, page, per_page)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            mIsRefreshing = false;
                            // completeLoad ends the load-more state on every success;
                            // completeAllLoad below also marks that no further pages exist.
                            listview.completeLoad();
                            // An empty or missing page is taken as the end of the data.
                            if (data != null && data.users != null && data.users.size() > 0) {
                                for (int i = 0; i < data.users.size(); i++) {
                                    // Appending relies on userInfoList having been set by a
                                    // successful full load; the regroup below then rebuilds
                                    // dataList, which the existing adapter reads after the notify.
                                    userInfoList.add(data.users.get(i));
                                }
                                initData();
                                myAdapter.notifyDataSetChanged();
                            } else {
                                listview.completeAllLoad("");
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            mIsRefreshing = false;
                            if (dialog_loading != null)
                                dialog_loading.DialogStop();
                            // the failed page is asked for again by the next load-more
                            listview.completeLoad();
                            page--;
                            // Hands the failure on to BaseCallback's own handling once the local
                            // state is restored.
                            super.onFail(call, t, response);
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging so that the response replaces everything, starting from page 1.
        mIsRefreshing = true;
        flashtype = 4;
        page = 1;
        QueryWhoLikeMe();
    }

    @Override
    public void onUpLoad() {
        // page advances before the request, so after the first page of 20 the next call asks for
        // page 2; a failure winds it back.
        mIsRefreshing = true;
        flashtype = 3;
        page++;
        QueryWhoLikeMe();
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and finishes this screen directly; other keys go to the base class.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


    /**
     * Renders dataList sections as expandable rows; GetItemCount reports the number of sections to
     * SwipeRecyclerViewAdapter.
     */
    public class WhoLikeMeAdapter extends SwipeRecyclerViewAdapter {
        @Override
        public int GetItemCount() {
            return dataList.size();
        }

        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;

        @Override
        public int getItemViewType(int position) {
            // The last adapter position is never a section: it becomes the loading footer when
            // isFullScreen is set and an empty TextView placeholder otherwise. With getItemCount()
            // returning 4, positions 0 to 2 are section rows and position 3 is the footer or
            // placeholder.
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            }
            if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is stored in footerHolder as well as returned.
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wholikeme, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Once every user the server reported is loaded, the spinner is hidden; otherwise
                // it spins only while visible and while loading is not yet complete.
                if (userInfoList.size() >= total) {
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                        h.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                final UserInfo_wlm model = dataList.get(position);
                ((ItemViewHolder) holder).tv_title.setText(model.title);
                if (model.is_show) {
                    ((ItemViewHolder) holder).img_arrow.setImageResource(R.mipmap.ic_arrow_see);
                    ((ItemViewHolder) holder).gridview.setVisibility(View.VISIBLE);
                    // A new grid adapter is built on every bind of an expanded section.
                    SubUserListAdapter subAdapter = new SubUserListAdapter(model.userInfoList);
                    ((ItemViewHolder) holder).gridview.setAdapter(subAdapter);
                } else {
                    ((ItemViewHolder) holder).img_arrow.setImageResource(R.mipmap.ic_arrow_nosee);
                    ((ItemViewHolder) holder).gridview.setVisibility(View.GONE);
                }
                ((ItemViewHolder) holder).tv_count.setText(String.valueOf(model.userInfoList.size()));
                ((ItemViewHolder) holder).img_arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips only this section's flag, then rebinds every row so the arrow icon
                        // and the grid visibility follow it.
                        if (model.is_show) {
                            model.is_show = false;
                        } else {
                            model.is_show = true;
                        }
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
                tv_title = itemView.findViewById(R.id.tv_title);
                img_arrow = itemView.findViewById(R.id.img_arrow);
                tv_count = itemView.findViewById(R.id.tv_count);
                gridview = itemView.findViewById(R.id.gridview);
            }
        }
    }

    /**
     * Feeds one section's MyGridView with avatars; cells are sized for three per row, and tapping
     * one opens either the paywall or the user's page, depending on the stored VIP flag.
     */
    public class SubUserListAdapter extends BaseAdapter {

        private List<UserInfo> userInfoList;
        private int tempW = 0;
        private myHolder holder = new myHolder();
        private LayoutInflater _mInflater;
        private int temp10;

        public SubUserListAdapter(List<UserInfo> list) {
            userInfoList = list;
            _mInflater = LayoutInflater.from(mContext);
            // Cell side is a third of the screen width after subtracting dip2px(50): with a 1080
            // px screen and dip2px returning 150 it is (1080 - 150) / 3 = 310 px, with any
            // remainder dropped by integer division.
            tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 50)) / 3;
            // Used as both the side and the top and left margin of the unviewed dot.
            temp10 = MarketUtils.dip2px(mContext, 10);
        }

        @Override
        public int getCount() {
            return userInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the UserInfo at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views carry their holder in the tag, so findViewById runs only when a cell
            // is first inflated.
            if (convertView == null) {
                convertView = _mInflater.inflate(
                        R.layout.item_sub_wholike_me, null);
                holder = new myHolder();
                holder.img_head = convertView.findViewById(R.id.img_head);
                holder.img_tip = convertView.findViewById(R.id.img_tip);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }
            final UserInfo model = userInfoList.get(position);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempW);
            holder.img_head.setLayoutParams(params1);
            // Users without a photo URL get the default head drawn through the same circular crop,
            // so every cell has the same shape.
            if (!TextUtils.isEmpty(model.photo_url)) {
                Picasso.with(mContext)
                        .load(model.photo_url)
                        .placeholder(R.mipmap.head_default)
                        .transform(new CircleTransform())
                        .into(holder.img_head);
            } else {
                Picasso.with(mContext)
                        .load(R.mipmap.head_default)
                        .transform(new CircleTransform())
                        .into(holder.img_head);
            }
            // An is_viewed of 1 hides the dot; any other value shows it, placed temp10 from the
            // top and left.
            if (model.is_viewed == 1) {
                holder.img_tip.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(temp10, temp10);
                params2.setMargins(temp10, temp10, 0, 0);
                holder.img_tip.setLayoutParams(params2);
                holder.img_tip.setVisibility(View.VISIBLE);
            }
            holder.img_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // sp is read at click time, so a changed VIP status takes effect without
                    // rebuilding the grid; a stored 0 or a missing key sends the user to
                    // ActivityPayVIP with index 1 instead of the profile.
                    if (sp.getInt("is_vip", 0) == 0) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP.class);
                        intent.putExtra("index", 1);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityUserPage.class);
                        intent.putExtra("user_id", model.user_id);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        public class myHolder {
            public ImageView img_head;
            public ImageView img_tip;
        }
    }
}
