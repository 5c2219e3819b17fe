/*
 * Shows other users in a paged two-column list, fetched from a search API using filter values kept
 * in a local database, and keeps that list in step with app broadcasts. onCreateView loads the
 * saved filter and then calls FindUserInfo for page one. The list's refresh and load-more
 * callbacks set flashtype_find and page_find before calling FindUserInfo again, which either
 * replaces findUserInfoList or appends to it. initData_find then folds that flat list into
 * left/right pairs in findUserInfoList_show, and FindAdapter binds those pairs as card rows. A
 * broadcast receiver reloads the filter and refreshes, toggles an unread-like dot, or removes a
 * blocked user from the list.
 */
package com.ts.transer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityFindFilter;
import com.ts.transer.activity.ActivityLikeMe;
import com.ts.transer.activity.ActivityPayVIP;
import com.ts.transer.activity.ActivityUserPage;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.dbutils.DbFindFilter;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.DoubleUtils;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as click listener for the two header icons and as the list's refresh/load listener. The
 * *_find fields hold all request state, and the network callbacks, the adapter and the receiver
 * all read and write them.
 */
public class Fragment_Main_5 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    private Context mContext;
    private SharedPreferences sp;
    /**
     * Read once per view creation and sent with every query; it falls back to an empty value when
     * no token is saved.
     */
    private String token;

    /**
     * Display width in pixels; the FindAdapter constructor derives the card width and height from
     * it.
     */
    private int ScreenWidth;
    private int ScreenHeight;

    private Dialog_Loading.Builder dialog_loading;
    private MyBroadcastReciver myReceiver;

    private ImageView img_like_me;
    private ImageView img_filter;
    private ImageView img_red_tip;
    private LinearLayout layout_find;
    private LinearLayout layout_noinfo;

    private SwipeRefreshLayout mSwipeRefreshWidget_find;
    private SwipeRecyclerView listview_find;
    private WrapContentLinearLayoutManager mLayoutManager_find;
    /**
     * Set to true by the refresh, load-more and filter-broadcast paths, and set back to false by
     * every request callback. The first load does not set it. The list's touch listener returns
     * this flag, so touches on the list are consumed while it is true.
     */
    private boolean mIsRefreshing_find = false;
    /**
     * Row model: each pair holds two consecutive entries of findUserInfoList, with null in a slot
     * that has no user. initData_find rebuilds it from scratch after every change to the flat
     * list.
     */
    private List<Pair<UserInfo, UserInfo>> findUserInfoList_show;
    /**
     * Flat list of every user loaded so far across pages. A successful refresh replaces it,
     * load-more appends to it, and a block broadcast removes from it.
     */
    private List<UserInfo> findUserInfoList;
    /**
     * Total reported by the server. The footer stops its spinner once findUserInfoList holds at
     * least this many users. A block broadcast lowers it by one.
     */
    private int total_find;
    /**
     * A new adapter is created on each non-empty refresh. The load-more path notifies it without a
     * null check, so it relies on an earlier refresh having succeeded.
     */
    private FindAdapter findAdapter;

    private int flashtype_find = 1;//请求类型：1，第一次刷新，3：上拉加载更多，4：手动触发下啦刷新
    /**
     * Page number sent to the API, counted from 1. onRefresh and the filter broadcast reset it to
     * 1, and onUpLoad increments it before each load-more request.
     */
    private int page_find = 1;
    /**
     * Page size sent with every request.
     */
    private int per_page_find = 20;

    /**
     * Filter sent with every query. initFindFilterData loads it before the first request, and the
     * filter broadcast reloads it from the database.
     */
    private SearchFilterInfo findFilterInfo;
    private DbFindFilter dbFindFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getContext();
        // The "setting" file also supplies user_id and is_vip.
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);//sp存储
        token = sp.getString("token", "");

        // One builder serves the whole fragment: the first load shows its dialog and the refresh
        // callbacks stop it.
        dialog_loading = new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(true);

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        // ScreenHeight is taken from MarketUtils, while the width comes from the default display.
        ScreenHeight = MarketUtils.getRealHeight(mContext);

        // Database helper that stores one search filter row per user_id.
        dbFindFilter = new DbFindFilter(mContext);

        //注册广播监听
        myReceiver = new MyBroadcastReciver();
        // The receiver handles these three actions. An action added here also needs a matching
        // branch in MyBroadcastReciver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.like_unread_cnt");
        intentFilter.addAction("com.ts.transer.block_user");
        intentFilter.addAction("com.ts.transer.find_filter");
        // Registered on every view creation; onDestroyView unregisters the same receiver instance.
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_main_5, container, false);

        // The order matters: the views must exist before the request callbacks touch them, and
        // findFilterInfo must be loaded before FindUserInfo reads its fields.
        initView(view);
        initFindFilterData();
        // flashtype_find still holds its initial value of 1 here, so this first request shows the
        // loading dialog.
        FindUserInfo();

        return view;
    }

    @Override
    public void onDestroyView() {
        // pairs with registerReceiver in onCreateView: a view gone leaves no receiver behind
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    private void initView(View view) {
        img_like_me = view.findViewById(R.id.img_like_me);
        img_filter = view.findViewById(R.id.img_filter);
        img_red_tip = view.findViewById(R.id.img_red_tip);
        layout_find = view.findViewById(R.id.layout_find);
        mSwipeRefreshWidget_find = view.findViewById(R.id.swipe_refresh_widget_find);
        listview_find = view.findViewById(R.id.listview_find);
        mSwipeRefreshWidget_find.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

        // The spinner scales in while moving from 50 pixels above the top to 50dp below it.
        mSwipeRefreshWidget_find.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_find.setSize(SwipeRefreshLayout.DEFAULT);
        // Links the swipe layout to the list so that this fragment receives the list's onRefresh
        // and onUpLoad callbacks.
        listview_find.setOnRefreshAndLoadListener(mSwipeRefreshWidget_find, this);
        listview_find.setHasFixedSize(true);
        mLayoutManager_find = new WrapContentLinearLayoutManager(mContext, WrapContentLinearLayoutManager.VERTICAL, false);
        // Vertical layout manager: each list row is one pair of cards, which gives the two-column
        // look.
        listview_find.setLayoutManager(mLayoutManager_find);
        listview_find.setItemAnimator(new DefaultItemAnimator());
        listview_find.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the list does not react to scrolls or taps
                // until the in-flight request finishes and clears mIsRefreshing_find.
                return mIsRefreshing_find;
            }
        });
        layout_noinfo = view.findViewById(R.id.layout_noinfo);

        // onClick tells the two icons apart by reference comparison.
        img_like_me.setOnClickListener(this);
        img_filter.setOnClickListener(this);
    }

    /**
     * Loads the current user's search filter, or creates a default one, and saves the result back
     * to the database. Whatever happens, findFilterInfo is non-null afterwards, which FindUserInfo
     * depends on.
     */
    private void initFindFilterData(){
        // Filters are keyed by the user_id stored in preferences, or 0 when none is stored.
        findFilterInfo = dbFindFilter.selectInfoByUserId(sp.getInt("user_id",0));
        if(findFilterInfo == null){//如果为空，创建
            findFilterInfo = new SearchFilterInfo();
            findFilterInfo.user_id = sp.getInt("user_id",0);
            findFilterInfo.gender = "";
            // A new row gets an age range of 18 to 99, online-only off, the Anywhere country and
            // empty gender, state and city fields.
            findFilterInfo.filter_min_age = 18;
            findFilterInfo.filter_max_age = 99;
            findFilterInfo.is_online = 0;
            findFilterInfo.country_id = "0";
            findFilterInfo.country_name = "Anywhere";
            findFilterInfo.country_iso = "anywhere";
            findFilterInfo.state_id = "";
            findFilterInfo.state_name = "";
            findFilterInfo.city_id = "";
            findFilterInfo.city_name = "";

            // Saved right away so that later selectInfoByUserId calls, such as the one in the
            // filter broadcast handler, find this row.
            dbFindFilter.insertSearchFilter(findFilterInfo);
        }else{//若non vip user 设置缺省值
            // When is_vip is 0 in preferences, the saved location is reset to Anywhere and written
            // back. A non-VIP user therefore always searches from Anywhere, even if a location was
            // saved earlier, while the age, gender and online settings are kept.
            if(sp.getInt("is_vip",0) == 0){
                findFilterInfo.country_id = "0";
                findFilterInfo.country_name = "Anywhere";
                findFilterInfo.country_iso = "anywhere";
                findFilterInfo.state_id = "";
                findFilterInfo.state_name = "";
                findFilterInfo.city_id = "";
                findFilterInfo.city_name = "";

                dbFindFilter.updateInfoByUserId(findFilterInfo);
            }
        }
    }

    /**
     * Rebuilds findUserInfoList_show from findUserInfoList. Row i takes the users at indexes 2i
     * and 2i+1. It must run after every change to findUserInfoList and before the adapter is set
     * or notified.
     */
    private void initData_find() {
        findUserInfoList_show = new ArrayList<>();
        int tempNum = 0;
        // Row count. With a list of 5 users and a row count of 3, the rows are (0,1), (2,3) and
        // (4,null).
        int roundNum = (int) Math.ceil(DoubleUtils.div(findUserInfoList.size(), 2));

        UserInfo model_left;
        UserInfo model_right;
        for (int i = 0; i < roundNum; i++) {
            model_left = null;
            model_right = null;
            // An index past the end throws here, and the empty catch leaves that slot null. That
            // is how the last row gets a null right slot when the count is odd.
            try {
                model_left = findUserInfoList.get(tempNum * 2);
            } catch (Exception e) {
            }

            try {
                model_right = findUserInfoList.get(tempNum * 2 + 1);
            } catch (Exception e) {
            }

            findUserInfoList_show.add(Pair.create(model_left, model_right));
            // tempNum always equals i, so both indexes step by two on each row.
            tempNum++;
        }
    }

    /**
     * find 查询用户列表
     */
    private void FindUserInfo(){
        // Types 1 (first load) and 4 (pull or filter refresh) replace the whole list with page
        // page_find. Type 3 appends the next page. Any other value sends no request.
        if (flashtype_find == 4 || flashtype_find == 1) {
            if(flashtype_find == 1) {
                // Only the first load shows the blocking dialog; a refresh relies on the swipe
                // spinner instead.
                if (dialog_loading != null)
                    dialog_loading.create().show();//显示加载框
            }
            // The query sends the token, each field of findFilterInfo, the page number and the
            // page size.
            ApiClient.getApiService()
                    .FindUserMain(token, findFilterInfo.gender,findFilterInfo.country_id,findFilterInfo.state_id, findFilterInfo.city_id, findFilterInfo.filter_min_age, findFilterInfo.filter_max_age, findFilterInfo.is_online, page_find, per_page_find)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }
                            // Both refresh callbacks clear the busy flag and the spinner before
                            // checking the data, so touches are let through again even when the
                            // body is null.
                            mIsRefreshing_find = false;
                            mSwipeRefreshWidget_find.setRefreshing(false);

                            // A null body leaves the current list, the layouts and
                            // findUserInfoList as they were.
                            if (data != null) {
                                findUserInfoList = data.users;
                                total_find = data.total;
                                if (findUserInfoList != null && findUserInfoList.size() > 0) {//刷新成功
                                    layout_find.setVisibility(View.VISIBLE);
                                    layout_noinfo.setVisibility(View.GONE);
                                    initData_find();
                                    // A new adapter replaces the old one instead of being
                                    // notified, so any footer and load state kept inside the
                                    // adapter starts fresh as well.
                                    findAdapter = new FindAdapter();
                                    listview_find.setAdapter(findAdapter);
                                } else {
                                    // An empty first page shows the no-info layout in place of the
                                    // list.
                                    layout_find.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }
                            mIsRefreshing_find = false;
                            mSwipeRefreshWidget_find.setRefreshing(false);

                            // A failed refresh hides the list even when an earlier page is still
                            // loaded.
                            layout_find.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (flashtype_find == 3) {
            ApiClient.getApiService()
                    .FindUserMain(token, findFilterInfo.gender,findFilterInfo.country_id,findFilterInfo.state_id, findFilterInfo.city_id, findFilterInfo.filter_min_age, findFilterInfo.filter_max_age, findFilterInfo.is_online, page_find, per_page_find)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                            mIsRefreshing_find = false;
                            mSwipeRefreshWidget_find.setRefreshing(false);

                            if (data != null) {
                                // Ends the list's loading state before the content check, for both
                                // a full page and an empty page.
                                listview_find.completeLoad();
                                if (data.users != null && data.users.size() > 0) {
                                    for (int i = 0; i < data.users.size(); i++) {
                                        // Appends to the list from the last successful refresh.
                                        // findUserInfoList must already be non-null by this point.
                                        findUserInfoList.add(data.users.get(i));
                                    }
                                    // The pairs are rebuilt from the whole list, because a page
                                    // with an odd count can shift every later pairing.
                                    initData_find();
                                    findAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty page marks the list as fully loaded.
                                    listview_find.completeAllLoad("");
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                            mIsRefreshing_find = false;
                            mSwipeRefreshWidget_find.setRefreshing(false);
                            // the failed page is asked for again by the next load-more
                            listview_find.completeLoad();
                            page_find--;
                            // Leaves any further error handling to BaseCallback's own onFail.
                            super.onFail(call, t, response);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // The filter screen saves the filter itself. This fragment only picks up the change when
        // the find_filter broadcast arrives.
        if(v == img_filter){//find 过滤器
            Intent intent = new Intent(mContext,ActivityFindFilter.class);
            mContext.startActivity(intent);
        }else if (v == img_like_me) {//跳转到like me界面
            // Non-VIP users are sent to the pay screen with an index extra of 1; VIP users open
            // the like-me list directly.
            if(sp.getInt("is_vip",0) == 0) {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivityPayVIP.class);
                intent.putExtra("index", 1);
                mContext.startActivity(intent);
            }else{
                Intent intent = new Intent(mContext, ActivityLikeMe.class);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onUpLoad() {
        // The busy flag is set before the request, so the list ignores touches until a callback
        // clears it.
        mIsRefreshing_find = true;
        flashtype_find = 3;
        // Pages are counted from 1. After a refresh of page 1, the first load-more asks for page
        // 2.
        page_find++;
        FindUserInfo();
    }

    @Override
    public void onRefresh() {
        mIsRefreshing_find = true;
        // Type 4 reloads without the dialog. The page resets to 1 so that the replaced list starts
        // from the first page again.
        flashtype_find = 4;
        page_find = 1;
        FindUserInfo();
    }

    /**
     * Binds findUserInfoList_show. GetItemCount gives the number of rows, and the base
     * SwipeRecyclerViewAdapter builds the footer and load state on top of it. Each row is a pair
     * of cards of the same fixed size.
     */
    public class FindAdapter extends SwipeRecyclerViewAdapter {

        private int tempW = 0;
        private int tempH = 0;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;

        public FindAdapter() {
            // Card width is half of the screen width minus 40dp. On a 1080-pixel screen where 40dp
            // comes to 120 pixels, that is (1080 - 120) / 2 = 480 pixels.
            tempW = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 40), 2);
            // Height is 1.29 times the width; for a width of 480 that is 619.2, which truncates to
            // 619 pixels.
            tempH = (int) (tempW * 1.29);
        }

        @Override
        public int GetItemCount() {
            // Number of paired rows, which is about half the number of loaded users.
            return findUserInfoList_show.size();
        }

        @Override
        public int getItemViewType(int position) {
            int retType;
            // The last adapter position never gets the row type here: it is the loading footer
            // when isFullScreen is set, and an empty placeholder otherwise.
            if (!isFullScreen && (position + 1 == getItemCount())) {
                retType = TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) {
                retType = TYPE_FOOTER;
            } else {
                retType = TYPE_ITEM;
            }

            return retType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The footer holder is also kept in the inherited footerHolder field as well as
                // being returned.
                holder = footerHolder = new FooterViewHolder(view);
            } else if (viewType == TYPE_NULL) {
                // A bare TextView fills the last position when the footer is not in use.
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_find, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                holder = new ItemViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Both counts must be current, so a block broadcast lowers total_find as well as
                // shrinking the list.
                if (findUserInfoList.size() >= total_find) {//已加载全部数据
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    // The spinner starts only while it is visible and the adapter's isComplete
                    // flag is still false.
                    if ((h.footerRiv.getVisibility() == View.VISIBLE) && !isComplete) {
                        h.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // Rows are recycled, so every view below is set in both branches. Otherwise a
                // reused row could keep another user's badges or visibility.
                final Pair<UserInfo, UserInfo> userInfoPair = findUserInfoList_show.get(position);

                final UserInfo userInfo_left = userInfoPair.first;
                // A missing user is made INVISIBLE rather than GONE, so the slot keeps its space
                // and a lone left card stays in its column.
                if (userInfo_left == null) {
                    ((ItemViewHolder) holder).cardview_left.setVisibility(View.INVISIBLE);
                } else {
                    ((ItemViewHolder) holder).cardview_left.setVisibility(View.VISIBLE);
                    // Each bind sets the photo to the fixed card size worked out in the
                    // constructor.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempW, tempH);
                    ((ItemViewHolder) holder).img_pic_left.setLayoutParams(params);
                    // When the URL is empty, no load is started for this view.
                    if (!TextUtils.isEmpty(userInfo_left.photo_url)) {
                        Picasso.with(mContext).load(userInfo_left.photo_url).placeholder(R.drawable.main_pic_default).into(((ItemViewHolder) holder).img_pic_left);
                    }

                    if (userInfo_left.is_online == 1) {
                        ((ItemViewHolder) holder).img_online_left.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_online_left.setVisibility(View.GONE);
                    }

                    // The photo-count badge appears only when the user has two or more photos.
                    // With 3 photos, for example, it shows "3".
                    if (userInfo_left.photos != null && userInfo_left.photos.size() > 1) {
                        ((ItemViewHolder) holder).layout_more_pic_left.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_more_pic_left.setText(String.valueOf(userInfo_left.photos.size()));
                    } else {
                        ((ItemViewHolder) holder).layout_more_pic_left.setVisibility(View.GONE);
                    }

                    // Nickname and age on one line, for example "name, 25".
                    String name_age = userInfo_left.nickname + ", " + userInfo_left.age;
                    ((ItemViewHolder) holder).tv_userinfo_left.setText(name_age);
                    ((ItemViewHolder) holder).tv_userinfo_left.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // From JELLY_BEAN on, the listener removes itself, so the max width is
                            // set once for each bind after layout.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                ((ItemViewHolder) holder).tv_userinfo_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            //设置最大值
                            int tempWidth = MarketUtils.dip2px(mContext, 10);
                            // The space kept for the badges is 10dp plus 25dp for each of the
                            // verified and VIP badges. If tempW is 480 pixels and 1dp is 3 pixels,
                            // a verified VIP user gets 480 - (30 + 75 + 75) = 300 pixels for the
                            // name.
                            if (userInfo_left.verified == 1) {
                                tempWidth += MarketUtils.dip2px(mContext, 25);
                            }
                            if (userInfo_left.is_vip == 1) {
                                tempWidth += MarketUtils.dip2px(mContext, 25);
                            }
                            ((ItemViewHolder) holder).tv_userinfo_left.setMaxWidth(tempW - tempWidth);
                        }
                    });

                    if (userInfo_left.verified == 1) {
                        ((ItemViewHolder) holder).img_verified_left.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_verified_left.setVisibility(View.GONE);
                    }

                    if (userInfo_left.is_vip == 1) {
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.GONE);
                    }

                    // The boost badge is the only one not included in the name-width calculation.
                    if (userInfo_left.is_boost == 1) {
                        ((ItemViewHolder) holder).img_boost_left.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_boost_left.setVisibility(View.GONE);
                    }

                    ((ItemViewHolder) holder).cardview_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The user page is opened with the tapped card's user_id as its extra.
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityUserPage.class);
                            intent.putExtra("user_id", userInfo_left.user_id);
                            startActivity(intent);
                        }
                    });
                }


                // The right card mirrors the left card's binding, using the second user of the
                // pair.
                final UserInfo userInfo_right = userInfoPair.second;
                if (userInfo_right == null) {
                    ((ItemViewHolder) holder).cardview_right.setVisibility(View.INVISIBLE);
                } else {
                    ((ItemViewHolder) holder).cardview_right.setVisibility(View.VISIBLE);

                    // The right photo gets the same fixed size as the left one.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempW, tempH);
                    ((ItemViewHolder) holder).img_pic_right.setLayoutParams(params);
                    if (!TextUtils.isEmpty(userInfo_right.photo_url)) {
                        Picasso.with(mContext).load(userInfo_right.photo_url).placeholder(R.drawable.main_pic_default).into(((ItemViewHolder) holder).img_pic_right);
                    }

                    if (userInfo_right.is_online == 1) {
                        ((ItemViewHolder) holder).img_online_right.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_online_right.setVisibility(View.GONE);
                    }

                    // The right photo-count badge follows the same rule: two or more photos.
                    if (userInfo_right.photos != null && userInfo_right.photos.size() > 1) {
                        ((ItemViewHolder) holder).layout_more_pic_right.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_more_pic_right.setText(String.valueOf(userInfo_right.photos.size()));
                    } else {
                        ((ItemViewHolder) holder).layout_more_pic_right.setVisibility(View.GONE);
                    }

                    String name_age = userInfo_right.nickname + ", " + userInfo_right.age;
                    ((ItemViewHolder) holder).tv_userinfo_right.setText(name_age);
                    ((ItemViewHolder) holder).tv_userinfo_right.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // From JELLY_BEAN on, this listener also runs only once per bind.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ((ItemViewHolder) holder).tv_userinfo_right.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            //设置最大值
                            int tempWidth = MarketUtils.dip2px(mContext, 10);
                            // The right name width uses the same formula: 10dp plus 25dp for each
                            // of the verified and VIP badges, taken from tempW.
                            if (userInfo_right.verified == 1) {
                                tempWidth += MarketUtils.dip2px(mContext, 25);
                            }
                            if (userInfo_right.is_vip == 1) {
                                tempWidth += MarketUtils.dip2px(mContext, 25);
                            }
                            ((ItemViewHolder) holder).tv_userinfo_right.setMaxWidth(tempW - tempWidth);
                        }
                    });

                    if (userInfo_right.verified == 1) {
                        ((ItemViewHolder) holder).img_verified_right.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_verified_right.setVisibility(View.GONE);
                    }

                    if (userInfo_right.is_vip == 1) {
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.GONE);
                    }

                    if (userInfo_right.is_boost == 1) {
                        ((ItemViewHolder) holder).img_boost_right.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).img_boost_right.setVisibility(View.GONE);
                    }

                    ((ItemViewHolder) holder).cardview_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityUserPage.class);
                            // Opens the user page for the right card's user_id.
                            intent.putExtra("user_id", userInfo_right.user_id);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        /**
         * Holds both halves of one row. The left and right views are found by parallel ids in the
         * item_find layout.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private CardView cardview_left;
            private ImageView img_pic_left;
            private ImageView img_online_left;
            private LinearLayout layout_more_pic_left;
            private TextView tv_more_pic_left;
            private TextView tv_userinfo_left;
            private ImageView img_verified_left;
            private ImageView img_vip_left;
            private ImageView img_boost_left;

            private CardView cardview_right;
            private ImageView img_pic_right;
            private ImageView img_online_right;
            private LinearLayout layout_more_pic_right;
            private TextView tv_more_pic_right;
            private TextView tv_userinfo_right;
            private ImageView img_verified_right;
            private ImageView img_vip_right;
            private ImageView img_boost_right;

            public ItemViewHolder(View itemView) {
                super(itemView);
                cardview_left = itemView.findViewById(R.id.cardview_left);
                img_pic_left = itemView.findViewById(R.id.img_pic_left);
                img_online_left = itemView.findViewById(R.id.img_online_left);
                layout_more_pic_left = itemView.findViewById(R.id.layout_more_pic_left);
                tv_more_pic_left = itemView.findViewById(R.id.tv_more_pic_left);
                tv_userinfo_left = itemView.findViewById(R.id.tv_userinfo_left);
                img_verified_left = itemView.findViewById(R.id.img_verified_left);
                img_vip_left = itemView.findViewById(R.id.img_vip_left);
                img_boost_left = itemView.findViewById(R.id.img_boost_left);

                cardview_right = itemView.findViewById(R.id.cardview_right);
                img_pic_right = itemView.findViewById(R.id.img_pic_right);
                img_online_right = itemView.findViewById(R.id.img_online_right);
                layout_more_pic_right = itemView.findViewById(R.id.layout_more_pic_right);
                tv_more_pic_right = itemView.findViewById(R.id.tv_more_pic_right);
                tv_userinfo_right = itemView.findViewById(R.id.tv_userinfo_right);
                img_verified_right = itemView.findViewById(R.id.img_verified_right);
                img_vip_right = itemView.findViewById(R.id.img_vip_right);
                img_boost_right = itemView.findViewById(R.id.img_boost_right);
            }
        }
    }

    /*****   广播接收类   *****/
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter broadcast reloads the saved filter and shows the spinner straight away.
            // It then starts a type 4 request for page 1 after 800 milliseconds.
            if (action.equals("com.ts.transer.find_filter")) {//find 过滤条件
                // The row is read again from the database, so the query uses whatever the filter
                // screen saved.
                findFilterInfo = dbFindFilter.selectInfoByUserId(sp.getInt("user_id",0));//更新过滤信息
                // The flag is set before the delay, so touches on the list are blocked during the
                // 800 milliseconds as well.
                mIsRefreshing_find = true;
                flashtype_find = 4;
                page_find = 1;
                mSwipeRefreshWidget_find.setRefreshing(true);
                // The Handler belongs to the thread that runs onReceive, and the delayed
                // FindUserInfo call runs on that same thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FindUserInfo();
                    }
                }, 800);

            } else if (action.equals("com.ts.transer.like_unread_cnt")) {
                // A count above 0 shows the red dot on the like-me icon; a count of 0, or a
                // missing extra, hides it.
                int cnt = intent.getIntExtra("cnt", 0);
                if (cnt > 0) {
                    img_red_tip.setVisibility(View.VISIBLE);
                } else {
                    img_red_tip.setVisibility(View.GONE);
                }
            } else if (action.equals("com.ts.transer.block_user")) {
                // A missing extra gives 0, so in that case nothing is removed unless some loaded
                // user has user_id 0.
                int user_id = intent.getIntExtra("user_id", 0);
                //find
                if (findUserInfoList != null && findUserInfoList.size() > 0) {
                    UserInfo model;
                    for (int i = 0; i < findUserInfoList.size(); i++) {
                        model = findUserInfoList.get(i);
                        if (model.user_id == user_id) {
                            // Only the first matching user is removed, and the loop stops right
                            // away, so it never keeps iterating over a list that has just changed.
                            findUserInfoList.remove(model);
                            // The total is lowered together with the list, so the footer's count
                            // comparison stays consistent.
                            total_find = total_find - 1;
                            break;
                        }
                    }

                    // The pairs are rebuilt even when no user matched, and the adapter is then
                    // notified if one exists.
                    initData_find();
                    if (findAdapter != null)
                        findAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
