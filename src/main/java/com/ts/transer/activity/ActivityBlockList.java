/*
 * Shows the signed-in user's block list as a paged, pull-to-refresh list with an unblock action on
 * each row. onCreate sets up the header through ActivityBase, builds the list in initView and
 * requests the first page. onRefresh and onUpLoad set flashtype_blocklist and page_blocklist and
 * then call QueryBlockList again, which picks its branch from that mode. A first page or a refresh
 * replaces userInfoList and creates a new adapter, while each later page is appended to the same
 * list and the adapter is notified. mIsRefreshing_blocklist is shared by the request callbacks and
 * the touch listener, so the list swallows touches while a refresh or next-page request is
 * running.
 */
package com.ts.transer.activity;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.SwipeItemLayout;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements SwipeRecyclerView's listener so the list can call onRefresh and onUpLoad on this
 * activity.
 */
public class ActivityBlockList extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
    private Context mContext;
    /**
     * layout_info holds the list and layout_noinfo the empty state; each query or unblock result
     * shows one and hides the other.
     */
    private LinearLayout layout_info, layout_noinfo;
    //----------------------------------------------------------------------------------------------下拉刷新
    private SwipeRefreshLayout mSwipeRefreshWidget_blocklist;
    private RecyclerView.LayoutManager mLayoutManager_blocklist;
    private SwipeRecyclerView listview_blocklist;
    /**
     * Set to true by onRefresh and onUpLoad and cleared in every callback of those requests; the
     * touch listener returns it.
     */
    private boolean mIsRefreshing_blocklist = false;
    /**
     * Request mode read by QueryBlockList: 1 is the first load with the loading dialog, 4 is a
     * pull-down refresh, 3 is the next page; any other value makes QueryBlockList send nothing.
     */
    private int flashtype_blocklist = 1;
    /**
     * One-based page sent with each query: reset to 1 by onRefresh, raised by onUpLoad, and
     * lowered again when a next-page request fails.
     */
    private int page_blocklist = 1;
    private int per_page_blocklist = 20;
    /**
     * Server-side count of blocked users; the footer compares it with userInfoList.size() to
     * decide whether more pages remain, and each unblock lowers it by one.
     */
    private int total_blocklist;
    //----------------------------------------------------------------------------------------------
    private List<UserInfo> userInfoList;
    /**
     * Recreated on every successful first-page load that has rows, so the list always starts from
     * the current userInfoList.
     */
    private BlocklistAdapter blocklistAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //绑定布局
        setContentView(R.layout.activity_blocklist);

        //初始化自定义布局        必须放在 setContentView之后
        LinearLayout container = findViewById(R.id.layout);
        SetContentLayout(container);

        /**
         * 隐藏或显示头部布局
         *
         * @param isShowTopLayout true显示 false隐藏
         */
        super.showTopLayout(true);
        /**
         * 参数一：显示类型
         */
        super.showTopTextOrImage(1);
        /**
         * 设置头部标题
         *
         */
        super.setTopTitle(getResources().getString(R.string.block_list));
        /**
         * 支持头部左侧ImageView
         *
         * @param isShowLeftButton Boolean 是否显示左侧ImageView
         */
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);
        // initView must run before QueryBlockList, because the request callbacks use the views and
        // list that initView looks up.
        initView();
        QueryBlockList();
    }

    private void initView() {
        layout_info = findViewById(R.id.layout_info);
        layout_noinfo = findViewById(R.id.layout_noinfo);
        mSwipeRefreshWidget_blocklist = findViewById(R.id.swipe_refresh_widget_blocklist);
        listview_blocklist = findViewById(R.id.listview_blocklist);
        mSwipeRefreshWidget_blocklist.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and settles at 50 dp converted to pixels; at a
        // display density of 2.0 that is 100 px.
        mSwipeRefreshWidget_blocklist.setProgressViewOffset(true, -50,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_blocklist.setSize(SwipeRefreshLayout.DEFAULT);

        // Hands the swipe widget to the list and registers this activity, so the list drives the
        // refresh and load-more callbacks below.
        listview_blocklist.setOnRefreshAndLoadListener(mSwipeRefreshWidget_blocklist, this);
        listview_blocklist.setHasFixedSize(true);
        mLayoutManager_blocklist = new
                WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_blocklist.setLayoutManager(mLayoutManager_blocklist);
        listview_blocklist.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(mContext));
        //不设置默认已经有动画，手动设置可不同
        listview_blocklist.setItemAnimator(new DefaultItemAnimator());
        // 刷新过程中，禁止滚动布局
        listview_blocklist.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Returning true consumes the touch event, so while a refresh or next page is in
                // flight the list cannot be scrolled.
                return mIsRefreshing_blocklist;
            }
        });
    }

    private void QueryBlockList() {
        // Modes 1 and 4 share one request because both load page 1 from scratch and replace the
        // list.
        if (flashtype_blocklist == 1 || flashtype_blocklist == 4) {               //正常加载/下拉刷新
            // Only the first load shows the loading dialog; a pull-down refresh already shows the
            // swipe spinner.
            if (flashtype_blocklist == 1 && dialog_loading != null) {
                dialog_loading.create().show();
            }
            // token comes from ActivityBase; the request asks for page_blocklist with
            // per_page_blocklist rows (20).
            ApiClient.getApiService().QueryBlockList(token, page_blocklist, per_page_blocklist).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    // The spinner and touch block are cleared before the data check, so even a
                    // null result ends the refresh; a null result leaves both layouts as they
                    // were.
                    mIsRefreshing_blocklist = false;
                    mSwipeRefreshWidget_blocklist.setRefreshing(false);
                    if (data != null) {
                        userInfoList = data.users;
                        total_blocklist = data.total;
                        if (userInfoList != null && userInfoList.size() > 0) {
                            layout_info.setVisibility(View.VISIBLE);
                            layout_noinfo.setVisibility(View.GONE);
                            //数据渲染
                            blocklistAdapter = new BlocklistAdapter();
                            listview_blocklist.setAdapter(blocklistAdapter);
                        } else {
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    mIsRefreshing_blocklist = false;
                    mSwipeRefreshWidget_blocklist.setRefreshing(false);
                    // A failed first load or refresh shows the empty state even if rows were on
                    // screen before.
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            });
        } else if (flashtype_blocklist == 3) {                                    //加载下一页
            // No loading dialog here; progress for the next page is shown by the list footer.
            ApiClient.getApiService().QueryBlockList(token, page_blocklist, per_page_blocklist).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    // Ends the load-more state before checking the result, so a further page can
                    // be requested, and lets touches through again.
                    listview_blocklist.completeLoad();
                    mIsRefreshing_blocklist = false;
                    // A page with rows is appended in server order to the list the adapter already
                    // reads; a null or empty page means nothing is left.
                    if (data != null && data.users != null && data.users.size() > 0) {
                        for (int i = 0; i < data.users.size(); i++) {
                            userInfoList.add(data.users.get(i));
                        }
                        blocklistAdapter.notifyDataSetChanged();
                    } else {
                        // Marks the list as fully loaded, so no further next-page requests follow.
                        listview_blocklist.completeAllLoad("");
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    mIsRefreshing_blocklist = false;
                    // the failed page is asked for again by the next load-more
                    listview_blocklist.completeLoad();
                    page_blocklist--;
                    super.onFail(call, t, response);
                }
            });
        }
    }

    /**
     * Sends the unblock request and, on success, removes the user from the loaded rows and lowers
     * total_blocklist instead of reloading. For example, with total 21 and 20 rows loaded, one
     * unblock leaves total 20 and 19 rows, so the footer still shows more to load.
     */
    private void UnBlockUser(int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().UnBlockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                for (int i = 0; i < userInfoList.size(); i++) {
                    UserInfo model = userInfoList.get(i);
                    if (model.user_id == user_id) {
                        userInfoList.remove(model);
                        total_blocklist--;
                    }
                }
                // Once no loaded rows remain, the empty state replaces the list; otherwise the
                // adapter only needs a redraw.
                if (userInfoList.size() == 0) {
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                } else {
                    if (blocklistAdapter != null) {
                        blocklistAdapter.notifyDataSetChanged();
                    }
                }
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
     * Reads userInfoList and total_blocklist straight from the activity; isFullScreen, isComplete
     * and footerHolder come from SwipeRecyclerViewAdapter.
     */
    public class BlocklistAdapter extends SwipeRecyclerViewAdapter {

        @Override
        public int GetItemCount() {
            return userInfoList.size();
        }

        //---------------------------
        protected static final int TYPE_ITEM = 10;
        private final static int TYPE_FOOTER = 1;
        private final static int TYPE_NULL = -1; //空item占位

        @Override
        public int getItemViewType(int position) {
            // The last slot is a footer when the list fills the screen and an empty placeholder
            // otherwise. With 20 users and getItemCount() of 21, positions 0 to 19 are users and
            // position 20 is the footer or placeholder.
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than the three handled below.
            RecyclerView.ViewHolder holder = null;

            if (viewType == TYPE_FOOTER) {
                // Inflated without a parent, so the row gets explicit match_parent by wrap_content
                // params instead of any from the RecyclerView.
                View layout_foot = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                layout_foot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Kept in the inherited footerHolder field as well as returned.
                footerHolder = new FooterViewHolder(layout_foot);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // A bare TextView fills the last slot when no footer is wanted.
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocklist, null);
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                //隐藏加载更多
                if (userInfoList.size() >= total_blocklist) {
                    footerHolder.footerRiv.setVisibility(View.GONE);
                } else {
                    // 未加载完时开始旋转
                    if (footerHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                        footerHolder.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                // Item rows come before the footer slot, so position indexes userInfoList
                // directly.
                final UserInfo model = userInfoList.get(position);
                // Rows with an empty photo_url skip the Picasso load; otherwise the photo is
                // cropped to a circle with a placeholder while it loads.
                if (!TextUtils.isEmpty(model.photo_url)) {
                    Picasso.with(mContext).load(model.photo_url).
                            placeholder(R.drawable.main_pic_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }
                // A nickname of "Sky" with age 25 shows as "Sky, 25".
                String name_age = model.nickname + ", " + model.age;
                ((ItemViewHolder) holder).tv_name_age.setText(name_age);

                ((ItemViewHolder) holder).tv_unblock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the user_id captured at bind time, so the click unblocks the user
                        // this row was last bound to.
                        UnBlockUser(model.user_id);
                    }
                });
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView img_head;
            public TextView tv_name_age, tv_unblock;

            public ItemViewHolder(View itemView) {
                super(itemView);
                img_head = itemView.findViewById(R.id.img_head);
                tv_name_age = itemView.findViewById(R.id.tv_name_age);
                tv_unblock = itemView.findViewById(R.id.tv_unblock);
            }
        }
    }

    @Override
    public void onUpLoad() {
        // Page is raised before the request; after the first page of 20 this asks for page 2, and
        // a failure lowers it back to 1.
        mIsRefreshing_blocklist = true;
        flashtype_blocklist = 3;
        page_blocklist++;
        QueryBlockList();
    }

    @Override
    public void onRefresh() {
        mIsRefreshing_blocklist = true;
        // Mode 4 with page 1, so a successful reply replaces the list and adapter instead of
        // appending.
        flashtype_blocklist = 4;
        page_blocklist = 1;
        QueryBlockList();
    }

    @Override
    public void TopLeftButtonClick() {
        // The header's back button simply closes the screen.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly; every other key goes to the base activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
