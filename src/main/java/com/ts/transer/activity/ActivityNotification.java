/*
 * Shows a paged list of notifications fetched from the API with the base activity's token, with
 * pull-to-refresh and load-more on a swipe list. onCreate sets up the screen and makes the first
 * request. onRefresh and onUpLoad set flashtype and page, then QueryNotification sends the request
 * and chooses what the reply does by flashtype. A first load or refresh replaces
 * notificationInfoList and installs a new NotificationAdapter, while a load-more appends to that
 * same list and notifies the adapter, so the adapter always reads the activity's current list.
 * mIsRefreshing is set by refresh and load-more and blocks touches on the list until the reply or
 * failure clears it.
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
import android.text.Html;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.model.NotificationInfo;
import com.ts.transer.model.NotificationInfoList;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own refresh and load-more listener, registered on the list in initView.
 */
public class ActivityNotification extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {

    private Context mContext;
    private LinearLayout layout_info, layout_noinfo;
    private SwipeRecyclerView listview;
    private WrapContentLinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private NotificationAdapter notificationAdapter;
    private List<NotificationInfo> notificationInfoList;
    /**
     * True from the start of a refresh or load-more until its reply or failure arrives; the list's
     * touch listener returns it, so touches are consumed while it is true.
     */
    private boolean mIsRefreshing = false;
    /**
     * Total notification count from the last first-page reply; the footer compares the loaded list
     * size against it to decide whether to hide its spinner.
     */
    private int total;
    /**
     * Request mode read by QueryNotification: 1 is the first load with a loading dialog, 4 a
     * pull-to-refresh and 3 a load-more; any other value sends nothing.
     */
    private int flashtype = 1;
    /**
     * One-based page number sent with each request; refresh resets it to 1 and load-more advances
     * it.
     */
    private int page = 1;
    /**
     * Page size sent to the API with every request.
     */
    private int per_page = 20;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView because Android only accepts
        // window features before the content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);
        LinearLayout content_layout = findViewById(R.id.layout);
        SetContentLayout(content_layout);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.notification));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);
        initView();
        // Starts the first load with flashtype still at its initial 1, so the loading dialog is
        // shown.
        QueryNotification();
    }

    private void initView() {
        layout_info = findViewById(R.id.layout_info);
        layout_noinfo = findViewById(R.id.layout_noinfo);
        mSwipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
        listview = findViewById(R.id.listview);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner travels from 50 pixels above the top to 50 dp below it; applyDimension
        // converts dp to pixels, e.g. 50 dp at a density of 2.0 gives 100, and the cast drops any
        // fraction.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);


        // Wires the refresh widget and this activity to the list, so the list can call back
        // onRefresh and onUpLoad.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the event, so the list ignores touches while a refresh or
        // load-more is in flight.
        listview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });
    }

    private void QueryNotification() {
        // First load and pull-to-refresh share one path that replaces the list; only the first
        // load shows the loading dialog.
        if (flashtype == 1 || flashtype == 4) {
            if (flashtype == 1&&dialog_loading != null) {
                dialog_loading.create().show();
            }
            ApiClient.getApiService().QueryNotification(token, page, per_page).enqueue(new BaseCallback<NotificationInfoList>() {
                @Override
                protected void onSuccess(Call<Result<NotificationInfoList>> call, NotificationInfoList data) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // A null reply leaves the current list and the visible layout unchanged,
                    // though the spinner and the flag are already cleared.
                    if (data != null) {
                        notificationInfoList = data.buzz;
                        total = data.total;
                        if (notificationInfoList != null && notificationInfoList.size() > 0) {
                            layout_info.setVisibility(View.VISIBLE);
                            layout_noinfo.setVisibility(View.GONE);
                            // A new adapter is installed on each first load or refresh so the list
                            // starts from the new first page instead of appending to the old rows.
                            notificationAdapter = new NotificationAdapter();
                            listview.setAdapter(notificationAdapter);
                        } else {
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<NotificationInfoList>> call, @Nullable Throwable err, @Nullable Response<Result<NotificationInfoList>> response) {
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // Any failure of a first load or refresh shows the empty layout, even if rows
                    // were shown before.
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            });
        } else if (flashtype == 3) {
            ApiClient.getApiService().QueryNotification(token, page, per_page).enqueue(new BaseCallback<NotificationInfoList>() {
                @Override
                protected void onSuccess(Call<Result<NotificationInfoList>> call, NotificationInfoList data) {
                    mIsRefreshing = false;
                    listview.completeLoad();
                    // The page's items are appended in order to the same list object the adapter
                    // reads, then one notify redraws it.
                    if (data != null && data.buzz != null && data.buzz.size() > 0) {
                        for (int i = 0; i < data.buzz.size(); i++) {
                            notificationInfoList.add(data.buzz.get(i));
                        }
                        notificationAdapter.notifyDataSetChanged();
                    } else {
                        // An empty or null page ends loading; page keeps the number it was
                        // advanced to.
                        listview.completeAllLoad("");
                    }
                }

                @Override
                protected void onFail(Call<Result<NotificationInfoList>> call, @Nullable Throwable err, @Nullable Response<Result<NotificationInfoList>> response) {
                    mIsRefreshing = false;
                    if (dialog_loading != null) {
                        dialog_loading.DialogStop();
                    }
                    // the failed page is asked for again by the next load-more
                    listview.completeLoad();
                    page--;
                    // Hands the failure on to the base callback's own handling once the list state
                    // is restored.
                    super.onFail(call, err, response);
                }
            });
        }
    }

    @Override
    public void onUpLoad() {
        mIsRefreshing = true;
        flashtype = 3;
        // The page number is advanced before the request is sent; a failed load-more steps it
        // back.
        page++;
        QueryNotification();
    }

    @Override
    public void onRefresh() {
        mIsRefreshing = true;
        flashtype = 4;
        // A refresh always restarts from the first page, dropping how far load-more had reached.
        page = 1;
        QueryNotification();
    }

    /**
     * Adapter over the activity's notificationInfoList field, read directly on each call, so it
     * sees both a replaced list and appended pages.
     */
    public class NotificationAdapter extends SwipeRecyclerViewAdapter {

        protected static final int TYPE_ITEM = 10;// 设置RecyclerView的默认条目type
        private static final int TYPE_NULL = -1;// placeholder row at the end when the list does not fill the screen
        private static final int TYPE_FOOTER = 1;

        @Override
        public int GetItemCount() {
            // Returns only the number of notifications; getItemViewType below works from the base
            // adapter's getItemCount instead.
            return notificationInfoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last position gets a footer when the base adapter's isFullScreen flag is set and
            // a placeholder when it is not; every other position is a notification row.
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
            RecyclerView.ViewHolder holder = null;

            if (viewType == TYPE_FOOTER) {
                // Layout params are set by hand because the view is inflated without a parent, so
                // it would otherwise not match the list's width.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new FooterViewHolder(view);
                // The new footer holder is also stored in the base adapter's footerHolder field.
                footerHolder = (FooterViewHolder) holder;
            } else if (viewType == TYPE_NULL) {
                // The placeholder is an empty TextView with nothing bound to it.
                TextView tv = new TextView(parent.getContext());
                holder = new NullViewHolder(tv);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // Once the loaded count reaches total the spinner is hidden; e.g. with total 45
                // and pages of 20, the third page brings the list to 45 and hides it.
                if (notificationInfoList.size() >= total) {
                    footerHolder.footerRiv.setVisibility(View.GONE);
                } else {
                    // Otherwise the spinner is rotated only while it is visible and the base
                    // adapter's isComplete flag is false.
                    if (footerHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                        footerHolder.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                final NotificationInfo model = notificationInfoList.get(position);
                // An empty avatar URL falls back to the default head image, cropped to a circle
                // like a loaded photo.
                if (!TextUtils.isEmpty(model.with.photo_url)) {
                    Picasso.with(mContext)
                            .load(model.with.photo_url)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder) holder).img_head);

                } else {
                    Picasso.with(mContext)
                            .load(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder) holder).img_head);
                }
                // An is_viewed of 1 hides the unread marker; any other value shows it.
                if (model.is_viewed == 1) {
                    ((ItemViewHolder) holder).img_viewed.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) holder).img_viewed.setVisibility(View.VISIBLE);
                }
                String name_age = model.with.nickname + ", " + model.with.age;
                ((ItemViewHolder) holder).tv_name_age.setText(name_age);
                // Type 1 shows the like icon, and type 2 shows the comment text parsed as HTML.
                if (model.type == 1) {
                    ((ItemViewHolder) holder).img_like.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tv_comment.setVisibility(View.GONE);
                } else if (model.type == 2) {
                    ((ItemViewHolder) holder).img_like.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).tv_comment.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tv_comment.setText(Html.fromHtml(model.text));
                }
                // Only the first feed photo is shown, and only when its URL is not empty; else the
                // default picture, not a recycled row's photo.
                Picasso.with(mContext).load(R.drawable.main_pic_default).into(((ItemViewHolder) holder).img_pic);
                if (model.feed.photos != null && model.feed.photos.size() > 0) {
                    String path = model.feed.photos.get(0).url;
                    if (!TextUtils.isEmpty(path)) {
                        Picasso.with(mContext)
                                .load(path)
                                .placeholder(R.drawable.main_pic_default)
                                .into(((ItemViewHolder) holder).img_pic);
                    }
                }
                // created_at is in seconds and Date takes milliseconds, so 1,000 seconds becomes
                // 1,000,000 ms; the long literal makes the product a long.
                Date date = new Date(model.created_at * 1000L);
                // The date is formatted to text because MarketUtils.GetDateDiff takes a string;
                // its result is shown as the row's time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ((ItemViewHolder) holder).tv_time.setText(MarketUtils.GetDateDiff(mContext, sdf.format(date)));
                ((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the feed detail screen for the notification's feed, passing its id
                        // as the feed_id extra.
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityFeedDetail.class);
                        intent.putExtra("feed_id", model.feed.id);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Holds the row's views, looked up once when the holder is created so each bind does not
         * search the layout again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout_item;
            public ImageView img_pic, img_head, img_viewed, img_like;
            public TextView tv_name_age, tv_comment, tv_time;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_item = itemView.findViewById(R.id.layout_item);
                img_pic = itemView.findViewById(R.id.img_pic);
                img_head = itemView.findViewById(R.id.img_head);
                img_viewed = itemView.findViewById(R.id.img_viewed);
                tv_name_age = itemView.findViewById(R.id.tv_name_age);
                tv_comment = itemView.findViewById(R.id.tv_comment);
                img_like = itemView.findViewById(R.id.img_like);
                tv_time = itemView.findViewById(R.id.tv_time);
            }
        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The top-left back button closes this screen.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns true so the key is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
