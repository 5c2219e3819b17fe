/*
 * Profile tab for the signed-in user: a header built from values stored in the "setting"
 * SharedPreferences, followed by the user's own feed posts loaded page by page from the API.
 * QueryMyFeed fills feedInfoList, and the flashtype field set by onRefresh and onUpLoad decides
 * whether a response replaces the list or is appended to it. When the stored feed_type is 1,
 * initData packs the list into three-per-row feedInfoGrid rows; otherwise FeedInfoAdapter binds
 * the list directly as full-width cards with photo pagers. Broadcasts from other screens trigger
 * server updates, list edits or a rebind. The header always rebinds from preferences, so a value
 * must be saved there before the adapter is notified.
 */
package com.ts.transer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.OrientationHelper;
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

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityAboutMe;
import com.ts.transer.activity.ActivityBoostInfo;
import com.ts.transer.activity.ActivityFeedDetail;
import com.ts.transer.activity.ActivityPayBoost;
import com.ts.transer.activity.ActivityPayVIP;
import com.ts.transer.activity.ActivitySetting;
import com.ts.transer.activity.ActivityUpdatePhoto;
import com.ts.transer.activity.ActivityUserVerify;
import com.ts.transer.common.Dialog_DanXuan;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.MyViewPager;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.FeedInfo_Grid;
import com.ts.transer.model.FeedList;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.DoubleUtils;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.PicassoRoundTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the refresh and load-more listener of the SwipeRecyclerView, which calls onRefresh for
 * pull-down and onUpLoad for the next page.
 */
public class Fragment_Main_4 extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener{
    private Context mContext;
    /**
     * Preferences file "setting"; it holds the token, every profile value the header shows, and
     * feed_type, which picks grid (1, the default) or list (2) layout.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onCreateView, so every request made by this view uses the token stored at that
     * moment.
     */
    private String token;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview;
    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * True while a request started by refresh or load-more is in flight; the list's touch listener
     * returns it, so touches are consumed and ignored until the response or failure clears it.
     */
    private boolean mIsRefreshing = false;
    /**
     * Kind of the current load: 1 is the first load from onCreateView, 4 a pull-to-refresh and 3 a
     * load-more. QueryMyFeed's callbacks read it to decide between replacing and appending.
     */
    private int flashtype = 1;
    /**
     * One-based page number sent to the API; onRefresh resets it to 1, onUpLoad increments it, and
     * a failed load-more steps it back.
     */
    private int page = 1;
    private int per_page = 20;
    /**
     * Server-reported number of posts, compared with feedInfoList.size() to hide the footer
     * spinner once everything is loaded; it is decremented when a post is deleted so that the
     * comparison stays valid.
     */
    private int total;
    /**
     * Display width in pixels, taken once at view creation and used by the adapter to size the
     * grid tiles and list pagers.
     */
    private int ScreenWidth;

    /**
     * Rows of up to three posts derived from feedInfoList by initData; only rebuilt while
     * feed_type is 1, so it can be stale in list mode and must be rebuilt before switching back to
     * grid.
     */
    private List<FeedInfo_Grid> feedInfoGrid;
    /**
     * The posts loaded so far, in server order; both layouts read from it, and likes and deletions
     * edit it in place.
     */
    private List<FeedInfo> feedInfoList;
    private FeedInfoAdapter feedInfoAdapter;

    /**
     * Loading dialog builder shown while a relationship or orientation update is pending, and
     * stopped in both callbacks.
     */
    private Dialog_Loading.Builder dialog_loading;

    //广播接收器
    private MyBroadcastReciver myReceiver;
    /**
     * Reacts to app broadcasts by action string. Relationship and orientation changes are sent to
     * the server, a deleted post is dropped from the local list, a profile refresh rebinds or
     * refetches, and a filter change reloads the first page.
     */
    public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sent by the single-choice dialog opened from the header; "index" carries the chosen
            // value.
            if(action.equals("com.ts.transer.update_relationship")){
                int tmpRelationship = intent.getIntExtra("index",0);
                // The server update runs only when the chosen value differs from the stored one,
                // so reselecting the current value costs no request.
                if(tmpRelationship != sp.getInt("relationship",0)){
                    UpdateRelationship(tmpRelationship);
                }
            }else if(action.equals("com.ts.transer.update_orientation")){
                int tmpOrientation = intent.getIntExtra("index",0);
                if(tmpOrientation != sp.getInt("orientation",0)){
                    UpdateOrientation(tmpOrientation);
                }
            }else if(action.equals("com.ts.transer.refresh_userinfo")){
                // Only rebinds: the header reads its values from preferences, so whoever sends
                // this broadcast is expected to have saved them first.
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }else if(action.equals("com.ts.transer.refreshuserinfo_1")){
                // Unlike refresh_userinfo, this one refetches the profile from the server before
                // rebinding.
                GetUserInfo();
            }else if(action.equals("com.ts.transer.feed_deleted")) {
                // A missing extra defaults to 0, which removes nothing unless a post has id 0.
                int feed_id = intent.getIntExtra("feed_id",0);
                for(int i=0; i<feedInfoList.size(); i++){
                    FeedInfo model = feedInfoList.get(i);
                    if(model.id == feed_id){
                        // Removes only the first post with that id, and the break stops the loop
                        // right after the removal, so the index is not walked past a shifted list.
                        feedInfoList.remove(model);

                        // Keeps the loaded-versus-total comparison in the footer consistent;
                        // without it, deleting a post would leave the spinner showing as if one
                        // post were still missing.
                        total -= 1;
                        break;
                    }
                }
                // Grid rows are derived from the list, so they must be repacked after a removal;
                // for example, deleting the second of four posts changes the rows from [1,2,3],[4]
                // to [1,3,4].
                if(sp.getInt("feed_type",1) == 1){
                    initData();
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }else if(action.equals("com.ts.transer.feed_filter")) {//筛选条件被更改了
                // Delegates to the same path as a pull-down refresh: page 1 is loaded again and
                // the list is replaced.
                onRefresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();

        sp = mContext.getSharedPreferences("setting",Context.MODE_PRIVATE);
        // An empty default is sent as is if no token has been stored.
        token = sp.getString("token","");

        dialog_loading = new Dialog_Loading.Builder(mContext);
        // Passes true to the builder's setCannel before any show.
        dialog_loading.setCannel(true);

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        // Display.getWidth gives the width in pixels of the display this window manager belongs
        // to.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.update_relationship");
        intentFilter.addAction("com.ts.transer.update_orientation");
        intentFilter.addAction("com.ts.transer.refresh_userinfo");
        intentFilter.addAction("com.ts.transer.refreshuserinfo_1");
        intentFilter.addAction("com.ts.transer.feed_deleted");
        intentFilter.addAction("com.ts.transer.feed_filter");
        // Registered on each view creation and unregistered in onDestroyView, so the receiver
        // lives exactly as long as the view; it is registered before the lists below are created.
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_main_4, container, false);
        initView(view);
        // Both lists start empty before the first query, so a bind that happens before the
        // response sees zero posts rather than null.
        feedInfoList = new ArrayList<>();
        feedInfoGrid = new ArrayList<>();
        // flashtype is still 1 here, so the response replaces the list and installs a new adapter.
        QueryMyFeed();
        return view;
    }

    @Override
    public void onDestroyView() {
        // pairs with registerReceiver in onCreateView: a view gone leaves no receiver behind
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }
    private void initView(View view) {
        mSwipeRefreshWidget = view.findViewById(R.id.swipe_refresh_widget);
        listview = view.findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The refresh spinner starts 50 px above the top and settles 50 dp below it; for example,
        // on a density-3 screen that is 150 px.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources()
                        .getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands the swipe layout to the list and registers this fragment for refresh and load-more
        // callbacks.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);

        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, OrientationHelper.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the touch, so scrolling and taps on the list are blocked while
        // mIsRefreshing is set.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });
    }
    /**
     * Repacks feedInfoList into rows of three, with nulls padding the last row; a new list object
     * is built every time, so the adapter picks up the new rows on its next bind.
     */
    private void initData(){
        feedInfoGrid = new ArrayList<>();

        int tempNum = 0;
        // Rows are the post count divided by three and rounded up by Math.ceil; for example, 7
        // posts give ceil(2.33) = 3 rows, and 0 posts give no rows.
        int roundNum = (int)Math.ceil(DoubleUtils.div(feedInfoList.size(),3));
        for(int i=0; i<roundNum; i++){
            FeedInfo_Grid model = new FeedInfo_Grid();

            FeedInfo model_1 = null,model_2 = null,model_3 = null;
            // Indexes past the end throw, the exception is swallowed and the slot stays null; for
            // 7 posts, row 3 reads index 6 and leaves slots 7 and 8 null, which the binder shows
            // as invisible cards.
            try{
                model_1 = feedInfoList.get(tempNum * 3);
            }catch (Exception e){}
            try{
                model_2 = feedInfoList.get(tempNum * 3 + 1);
            }catch (Exception e){}
            try{
                model_3 = feedInfoList.get(tempNum * 3 + 2);
            }catch (Exception e){}

            model.feedInfo_1 = model_1;
            model.feedInfo_2 = model_2;
            model.feedInfo_3 = model_3;

            // tempNum always equals the loop index i, so row r holds posts 3r, 3r+1 and 3r+2.
            feedInfoGrid.add(model);
            tempNum ++;
        }
    }
    //获取用户发布的帖子信息
    private void QueryMyFeed(){
        // Fetches one page of the user's own posts using the current page, per_page and token; the
        // callback's behaviour depends on the flashtype set by the caller.
        ApiClient.getApiService().QueryMyFeedList(token,page,per_page).enqueue (new BaseCallback<FeedList>() {
            @Override
            protected void onSuccess(Call<Result<FeedList> > call, FeedList data) {
                // Cleared before any branch runs, so touches on the list work again whatever kind
                // of load finished.
                mIsRefreshing = false;
                mSwipeRefreshWidget.setRefreshing(false);

                // The first load and a refresh both replace the list with page 1 and create a new
                // adapter, which rebinds everything, including the header.
                if (flashtype == 1 || flashtype == 4) {
                    feedInfoList = data.feeds;
                    total = data.total;

                    if(sp.getInt("feed_type",1) == 1){
                        initData();
                    }
                    // The adapter is created only here, so it stays null until the first
                    // successful load; the broadcast and callback paths check for null for this
                    // reason.
                    feedInfoAdapter = new FeedInfoAdapter();
                    listview.setAdapter(feedInfoAdapter);
                }else if(flashtype == 3){
                    // Tells the list the load-more has ended before any items are appended.
                    listview.completeLoad();

                    // Appends the new page to the existing list; the grid is then repacked from
                    // the full list, because the last old row may have had empty slots that the
                    // new posts now fill.
                    List<FeedInfo> tmpList = data.feeds;
                    for (int i=0; i<tmpList.size(); i++){
                        feedInfoList.add(tmpList.get(i));
                    }
                    if(sp.getInt("feed_type",1) == 1){
                        initData();
                    }
                    // Assumes an adapter already exists, which holds because load-more follows a
                    // first load that created one.
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFail(Call<Result<FeedList> > call, @Nullable Throwable t, @Nullable
            Response<Result<FeedList> > response) {
                mIsRefreshing = false;
                mSwipeRefreshWidget.setRefreshing(false);
                // On a failed first load or refresh, only the spinner stops: the old list stays
                // and no error reaches BaseCallback's own onFail handler. A load-more failure does
                // pass it on.
                if (flashtype == 3) {
                    // the failed page is asked for again by the next load-more
                    listview.completeLoad();
                    // Steps back the increment made in onUpLoad; for example, a failed request for
                    // page 3 leaves page at 2, so the next load-more asks for page 3 again.
                    page--;
                    super.onFail(call, t, response);
                }
            }
        });
    }
    //点赞
    private void FeedLike(final int feed_id){
        // Sends a like for one post; the local count and flag change only after the server accepts
        // it, so a failed request leaves the display as it was.
        ApiClient.getApiService().FeedLike(token,feed_id).enqueue (new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void> > call, Void data) {
                // Searches by id, not by position, because the list may have changed between the
                // tap and the response; if the post is gone, nothing is updated, but the adapter
                // is still notified.
                for(int i=0; i<feedInfoList.size(); i++){
                    FeedInfo model = feedInfoList.get(i);
                    if(model.id == feed_id){
                        model.is_like = 1;
                        model.like_num ++;
                        break;
                    }
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    //取消点赞
    private void FeedUnLike(final int feed_id){
        // Mirror of FeedLike: after success it clears is_like and lowers like_num by one for the
        // first post with that id.
        ApiClient.getApiService().FeedUnLike(token,feed_id).enqueue (new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void> > call, Void data) {
                for(int i=0; i<feedInfoList.size(); i++){
                    FeedInfo model = feedInfoList.get(i);
                    if(model.id == feed_id){
                        model.is_like = 0;
                        model.like_num --;
                        break;
                    }
                }
                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    //更新relationship
    private void UpdateRelationship(final int relationship){
        // Saves the chosen relationship on the server while a loading dialog is shown; the new
        // value is stored locally only after success, so a failure leaves the old value both saved
        // and displayed.
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().UpdateRelationship(token,relationship).enqueue (new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void> > call, Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // commit writes synchronously, so the notify just below rebinds a header that
                // reads the new value from preferences.
                editor = sp.edit();
                editor.putInt("relationship",relationship);
                editor.commit();

                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFail(Call<Result<Void> > call, @Nullable Throwable t, @Nullable
            Response<Result<Void> > response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
            }
        });
    }
    //更新orientation
    private void UpdateOrientation(final int orientation){
        // Same flow as UpdateRelationship, but for the orientation value and its own API call and
        // preference key.
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().UpdateOrientation(token,orientation).enqueue (new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void> > call, Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                editor = sp.edit();
                editor.putInt("orientation",orientation);
                editor.commit();

                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFail(Call<Result<Void> > call, @Nullable Throwable t, @Nullable
            Response<Result<Void> > response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
            }
        });
    }
    /**
     * Refetches the profile and stores it in preferences through MarketUtils.SaveUserInfo, then
     * rebinds so the header shows the saved values.
     */
    private void GetUserInfo(){
        ApiClient.getApiService().GetUserInfo(token).enqueue (new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo> > call, UserInfo data) {
                MarketUtils.SaveUserInfo(sp,data);

                if(feedInfoAdapter != null){
                    feedInfoAdapter.notifyDataSetChanged();
                }
            }
            // Failure is ignored: the header keeps showing the values already stored.
            @Override
            protected void onFail(Call<Result<UserInfo> > call, @Nullable Throwable t, @Nullable
            Response<Result<UserInfo> > response) {

            }
        });
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onUpLoad() {
        // Load-more: marks the load as flashtype 3 and requests the next page; the success path
        // appends, and the failure path undoes the page increment.
        mIsRefreshing = true;
        flashtype = 3;
        page = page + 1;
        QueryMyFeed();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh: returns to page 1 with flashtype 4, so the response replaces the whole
        // list and installs a new adapter.
        mIsRefreshing = true;
        flashtype = 4;
        page = 1;
        QueryMyFeed();
    }

    /**
     * Pages a fixed list of ready-made ImageViews; each page object is the view itself, which is
     * why isViewFromObject compares by identity.
     */
    public class MyViewPagerAdapter extends PagerAdapter{
        private List <ImageView> mListViews;
        public MyViewPagerAdapter(List <ImageView> mListViews) {
            this.mListViews = mListViews;
        }
        /**
         * Removes the view kept for this position, using the same list that instantiateItem added
         * it from.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(mListViews.get(position));
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view for the position at child index 0 and returns that view as
            // the page key.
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
         * Empty on purpose, so no saved pager state is applied to these views.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

    }

    /**
     * Binds a profile header at position 0, then either grid rows or single posts depending on
     * feed_type, and finally a footer. getItemViewType and GetItemCount both read feed_type at
     * call time, so it must not change between them without a notify.
     */
    public class FeedInfoAdapter extends SwipeRecyclerViewAdapter{
        /**
         * TYPE_ITEM is the profile header, TYPE_ITEM_1 a three-tile grid row and TYPE_ITEM_2 a
         * full-width post; TYPE_FOOTER and TYPE_NULL are the two kinds of last row, chosen by the
         * inherited isFullScreen flag.
         */
        protected static final int TYPE_ITEM = 10;
        protected static final int TYPE_ITEM_1 = 11;
        protected static final int TYPE_ITEM_2 = 12;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;

        private int tempW_list = 0;
        private int tempH_list = 0;
        private int tempW_grid = 0;
        private int tempH_grid = 0;
        /**
         * Tile and pager sizes are computed once per adapter from ScreenWidth, so a new adapter,
         * created on each first load or refresh, picks up the current width.
         */
        public FeedInfoAdapter(){
            tempW_list = ScreenWidth;
            tempH_list = (int)(tempW_list * 0.75);
            // Subtracts 40 dp of horizontal spacing and splits the rest into three tiles; for
            // example, 1080 px wide at density 3 gives (1080 - 120) / 3 = 320 px wide and (int)
            // (320 * 1.33) = 425 px tall.
            tempW_grid = (ScreenWidth - MarketUtils.dip2px(mContext,40)) / 3;
            // List pagers use a 4:3 box: 1080 px wide gives 810 px tall.
            tempH_grid = (int)(tempW_grid * 1.33);
        }
        @Override
        public int GetItemCount() {
            // Count is the rows of the active layout plus one for the header at position 0; for
            // example, 7 posts give 3 + 1 in grid mode and 7 + 1 in list mode.
            if(sp.getInt("feed_type",1) == 1){
                return feedInfoGrid.size() + 1;
            }else {
                return feedInfoList.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            /* 最底部FooterView的type */
            if(!isFullScreen && (position + 1) == getItemCount()){
                return TYPE_NULL;
            } else if(isFullScreen && (position + 1) == getItemCount()){
                return TYPE_FOOTER;
            }else if(position == 0){
                return TYPE_ITEM;
            }
            else{
                // Any other position takes the row type of the current feed_type.
                if(sp.getInt("feed_type",1) == 1){
                    return TYPE_ITEM_1;
                }else{
                    return TYPE_ITEM_2;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // The footer holder is also kept in the inherited footerHolder field, in addition to
            // being returned.
            if(viewType == TYPE_FOOTER){
                final View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(footerView);
                holder = footerHolder;
            }else if(viewType == TYPE_NULL){
                TextView footerView = new TextView(parent.getContext());
                holder = new NullViewHolder(footerView);
            }else if(viewType == TYPE_ITEM){
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_info,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }else if(viewType == TYPE_ITEM_1){
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_feed_grid,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_1(view);
            }else if(viewType == TYPE_ITEM_2){
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_feed_list,null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_2(view);
            }
            return holder;
        }

        /**
         * Views of the profile header: name, location, avatar, verify and VIP badges, counts, bio,
         * and the grid/list toggle icons.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            public TextView tv_name_age,tv_location;
            public ImageView img_head,img_verify,img_vip,img_feed_grid,img_feed_list;
            public RelativeLayout layout_photo,layout_feed,layout_sexuality,layout_about_me,layout_relationship;
            public TextView tv_photo,tv_relationship,tv_sexuality,tv_about_me,tv_about_me_tip,tv_verify;
            public LinearLayout layout_setting,layout_boost,layout_vip,layout_verify;
            public ItemViewHolder(View itemView) {
                super(itemView);
                tv_name_age = itemView.findViewById(R.id.tv_name_age);
                tv_location = itemView.findViewById(R.id.tv_location);

                img_head = itemView.findViewById(R.id.img_head);
                layout_verify = itemView.findViewById(R.id.layout_verify);
                img_verify = itemView.findViewById(R.id.img_verify);
                tv_verify = itemView.findViewById(R.id.tv_verify);
                layout_vip = itemView.findViewById(R.id.layout_vip);
                img_vip = itemView.findViewById(R.id.img_vip);
                layout_setting = itemView.findViewById(R.id.layout_setting);
                layout_boost = itemView.findViewById(R.id.layout_boost);

                layout_photo = itemView.findViewById(R.id.layout_photo);
                tv_photo = itemView.findViewById(R.id.tv_photo);

                layout_relationship = itemView.findViewById(R.id.layout_relationship);
                tv_relationship = itemView.findViewById(R.id.tv_relationship);
                layout_sexuality = itemView.findViewById(R.id.layout_sexuality);
                tv_sexuality = itemView.findViewById(R.id.tv_sexuality);

                layout_about_me = itemView.findViewById(R.id.layout_about_me);
                tv_about_me_tip = itemView.findViewById(R.id.tv_about_me_tip);
                tv_about_me = itemView.findViewById(R.id.tv_about_me);

                layout_feed = itemView.findViewById(R.id.layout_feed);
                img_feed_grid = itemView.findViewById(R.id.img_feed_grid);
                img_feed_list = itemView.findViewById(R.id.img_feed_list);
            }
        }
        /**
         * A grid row of three cards, each with a picture and a marker shown when the post has more
         * than one photo.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder{
            public ImageView img_pic_1,img_pic_more_1,img_pic_2,img_pic_more_2,img_pic_3,img_pic_more_3;
            public CardView cardview_1,cardview_2,cardview_3;
            public ItemViewHolder_1(View itemView) {
                super(itemView);
                img_pic_1 = itemView.findViewById(R.id.img_pic_1);
                img_pic_more_1 = itemView.findViewById(R.id.img_pic_more_1);
                img_pic_2 = itemView.findViewById(R.id.img_pic_2);
                img_pic_more_2 = itemView.findViewById(R.id.img_pic_more_2);
                img_pic_3 = itemView.findViewById(R.id.img_pic_3);
                img_pic_more_3 = itemView.findViewById(R.id.img_pic_more_3);

                cardview_1 = itemView.findViewById(R.id.cardview_1);
                cardview_2 = itemView.findViewById(R.id.cardview_2);
                cardview_3 = itemView.findViewById(R.id.cardview_3);
            }
        }
        /**
         * A single post: date, photo pager with page dots, text, location, like and comment
         * labels, and the like button.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder{
            public LinearLayout layout_item;
            public TextView tv_time;
            public ImageView img_zan;
            public RelativeLayout layout_viewpager;
            public MyViewPager viewpager;
            public TextView tv_content,tv_location,tv_zan,tv_comment;
            public LinearLayout layout_pic_index;
            public ItemViewHolder_2(View itemView) {
                super(itemView);
                layout_item = itemView.findViewById(R.id.layout_item);
                tv_time = itemView.findViewById(R.id.tv_time);

                layout_viewpager = itemView.findViewById(R.id.layout_viewpager);
                viewpager = itemView.findViewById(R.id.viewpager);
                layout_pic_index = itemView.findViewById(R.id.layout_pic_index);

                tv_content = itemView.findViewById(R.id.tv_content);

                tv_location = itemView.findViewById(R.id.tv_location);
                tv_zan = itemView.findViewById(R.id.tv_zan);
                tv_comment = itemView.findViewById(R.id.tv_comment);

                img_zan = itemView.findViewById(R.id.img_zan);
            }
        }
        /**
         * Rebuilds the page dots: one ImageView per photo, with the one at index shown as on; for
         * example, size 3 and index 1 gives off, on, off.
         */
        private void setView_poing_list(LinearLayout layout_dian,int size,int index){
            layout_dian.removeAllViewsInLayout();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One params object is shared by all dots, giving each a 10 dp right margin.
            params.setMargins(0, 0, MarketUtils.dip2px(mContext,10), 0);
            for (int i = 0; i < size; i++) {
                ImageView imageView=new ImageView(mContext);
                if(i == index){
                    imageView.setImageResource(R.mipmap.ic_feed_dian_on);
                }else{
                    imageView.setImageResource(R.mipmap.ic_feed_dian_off);
                }
                imageView.setLayoutParams(params);
                layout_dian.addView(imageView);
            }
        }
        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The footer spinner is hidden once every post counted by total is loaded, for example
            // 20 of 20; otherwise it rotates only while it is visible and isComplete is false.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                if(feedInfoList.size() >= total){
                    h.footerRiv.setVisibility(View.GONE);
                }else{
                    if(h.footerRiv.getVisibility() == View.VISIBLE && !isComplete){
                        h.footerRiv.startRotate();
                    }
                }
            }else if (holder instanceof ItemViewHolder) {

                // Every header value is read from preferences at bind time, which is why saving a
                // value and then notifying the adapter is enough to update it.
                String nickname = sp.getString("nickname","");
                int age = sp.getInt("age",0);
                ((ItemViewHolder) holder).tv_name_age.setText(nickname + ", " + age);

                int gender = sp.getInt("gender",1);
                String country_iso = sp.getString("country_iso","");
                String state_name = sp.getString("state_name","");
                // Combines the gender label and the location label, separated by a middle dot.
                String info = MarketUtils.GetUserGenderByInt(mContext,gender) + " · " + MarketUtils.GetUserInfoByCondition(mContext,country_iso,state_name);
                ((ItemViewHolder) holder).tv_location.setText(info);

                String photo_url = sp.getString("photo_url", "");
                // An empty stored URL falls back to the default avatar; both paths crop it to a
                // circle.
                if(!TextUtils.isEmpty(photo_url)){
                    Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.me_head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }else{
                    Picasso.with(mContext).load(R.mipmap.me_head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                }

                int verified=sp.getInt("verified",0);
                // Stored verify states: 1 is verified, 0 not started, 2 failed and 3 pending. For
                // any other value the icon shows unverified and the text is left unchanged.
                if(verified == 1){
                    ((ItemViewHolder) holder).img_verify.setImageResource(R.mipmap.ic_userinfo_verified);
                    ((ItemViewHolder) holder).tv_verify.setText(getResources().getString(R.string.verified));
                }else{
                    ((ItemViewHolder) holder).img_verify.setImageResource(R.mipmap.ic_userinfo_verify);
                    if(verified == 0){
                        ((ItemViewHolder) holder).tv_verify.setText(getResources().getString(R.string.verify));
                        ((ItemViewHolder) holder).tv_verify.setTextColor(getResources().getColor(R.color.textcolor_gray));
                    }else if(verified == 2){
                        ((ItemViewHolder) holder).tv_verify.setText(getResources().getString(R.string.failed));
                        ((ItemViewHolder) holder).tv_verify.setTextColor(getResources().getColor(R.color.textcolor_red));
                    }else if(verified == 3){
                        ((ItemViewHolder) holder).tv_verify.setText(getResources().getString(R.string.pending));
                        ((ItemViewHolder) holder).tv_verify.setTextColor(getResources().getColor(R.color.textcolor_gray));
                    }
                }

                int is_vip=sp.getInt("is_vip",0);
                // Stored is_vip 1 shows the VIP-on icon; any other value shows VIP-off.
                if(is_vip == 1){
                    ((ItemViewHolder) holder).img_vip.setImageResource(R.mipmap.ic_userinfo_vip_on);
                }else{
                    ((ItemViewHolder) holder).img_vip.setImageResource(R.mipmap.ic_userinfo_vip_off);
                }

                String photos = sp.getString("photos","");
                // Photo count comes from the stored JSON; a null or empty parse result shows 0.
                List<PhotoInfo> photoList = MarketUtils.GetPhotoListByJson(photos);
                if(photoList != null && photoList.size() > 0){
                    ((ItemViewHolder) holder).tv_photo.setText(String.valueOf(photoList.size()));
                }else{
                    ((ItemViewHolder) holder).tv_photo.setText("0");
                }

                // Stored 0 means unset and shows "-". The value is captured as final so that the
                // click below can pass it to the dialog as the current choice.
                final int relationship = sp.getInt("relationship",0);
                if(relationship == 0){
                    ((ItemViewHolder) holder).tv_relationship.setText("-");
                }else{
                    ((ItemViewHolder) holder).tv_relationship.setText(MarketUtils.GetUserRelationshipByInt(mContext,relationship));
                }

                // Same convention as relationship: 0 shows "-", and the captured value preselects
                // the orientation dialog.
                final int orientation = sp.getInt("orientation",0);
                if(orientation == 0){
                    ((ItemViewHolder) holder).tv_sexuality.setText("-");
                }else{
                    ((ItemViewHolder) holder).tv_sexuality.setText(MarketUtils.GetUserSexualityByInt(mContext,orientation));
                }

                String bio = sp.getString("bio","");
                // An empty bio shows the hint text instead; a non-empty one is rendered as HTML.
                if(TextUtils.isEmpty(bio)){
                    ((ItemViewHolder) holder).tv_about_me_tip.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tv_about_me.setVisibility(View.GONE);
                }else{
                    ((ItemViewHolder) holder).tv_about_me_tip.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).tv_about_me.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tv_about_me.setText(Html.fromHtml(bio));
                }

                // The layout toggle is shown only when there are posts; the icons mark which of
                // grid (feed_type 1) and list (feed_type 2) is active.
                if(feedInfoList != null && feedInfoList.size() > 0){
                    ((ItemViewHolder) holder).layout_feed.setVisibility(View.VISIBLE);

                    if(sp.getInt("feed_type",1) == 1){
                        ((ItemViewHolder) holder).img_feed_grid.setImageResource(R.mipmap.ic_profile_feedtype_11);
                        ((ItemViewHolder) holder).img_feed_list.setImageResource(R.mipmap.ic_profile_feedtype_22);
                    }else{
                        ((ItemViewHolder) holder).img_feed_grid.setImageResource(R.mipmap.ic_profile_feedtype_12);
                        ((ItemViewHolder) holder).img_feed_list.setImageResource(R.mipmap.ic_profile_feedtype_21);
                    }

                }else{
                    ((ItemViewHolder) holder).layout_feed.setVisibility(View.GONE);
                }
                /********************************************************************************/
                //各种点击事件
                ((ItemViewHolder) holder).layout_relationship.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] relationshipArr = mContext.getResources().getStringArray(R.array.relationship_content);
                        // The dialog is keyed "relationship"; the choice comes back through the
                        // update_relationship broadcast handled by the receiver, not through this
                        // listener.
                        Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext,"relationship",relationshipArr,relationship);
                        builder.setCannel(true);
                        builder.create().show();
                    }
                });
                ((ItemViewHolder) holder).layout_sexuality.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] sexualityArr = mContext.getResources().getStringArray(R.array.sexuality_content);
                        Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext,"orientation",sexualityArr,orientation);
                        builder.setCannel(true);
                        builder.create().show();
                    }
                });
                ((ItemViewHolder) holder).layout_about_me.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,ActivityAboutMe.class);
                        mContext.startActivity(intent);
                    }
                });
                ((ItemViewHolder) holder).layout_verify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The verify screen opens only for states 0, 2 and 3, so taps do nothing
                        // when the user is already verified or the state is some other value.
                        if(sp.getInt("verified",0) == 0 || sp.getInt("verified",0) == 2 || sp.getInt("verified",0) == 3){
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityUserVerify.class);
                            mContext.startActivity(intent);
                        }
                    }
                });
                ((ItemViewHolder) holder).layout_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,ActivityUpdatePhoto.class);
                        mContext.startActivity(intent);
                    }
                });
                ((ItemViewHolder) holder).layout_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,ActivitySetting.class);
                        mContext.startActivity(intent);
                    }
                });
                ((ItemViewHolder) holder).layout_vip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,ActivityPayVIP.class);
                        mContext.startActivity(intent);
                    }
                });
                ((ItemViewHolder) holder).layout_boost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A stored is_boost of 1 opens the boost info screen; anything else opens
                        // the boost purchase screen.
                        if(sp.getInt("is_boost",0) == 1){
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityBoostInfo.class);
                            mContext.startActivity(intent);
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityPayBoost.class);
                            mContext.startActivity(intent);
                        }

                    }
                });
                ((ItemViewHolder) holder).img_feed_grid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching to grid saves feed_type 1 and repacks feedInfoGrid first,
                        // because the grid rows are not kept up to date while list mode is active.
                        if(sp.getInt("feed_type",1) != 1){
                            editor = sp.edit();
                            editor.putInt("feed_type",1);
                            editor.apply();

                            // apply updates the in-memory preferences at once, so the counts and
                            // view types read during this notify already see the new layout.
                            initData();
                            feedInfoAdapter.notifyDataSetChanged();
                        }
                    }
                });
                ((ItemViewHolder) holder).img_feed_list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching to list needs no rebuild, because list rows read feedInfoList
                        // directly.
                        if(sp.getInt("feed_type",1) != 2){
                            editor = sp.edit();
                            editor.putInt("feed_type",2);
                            editor.apply();

                            feedInfoAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }else if(holder instanceof ItemViewHolder_1){
                // Position 0 is the header, so row r of the grid is bound at position r + 1.
                FeedInfo_Grid model = feedInfoGrid.get(position - 1);

                //1.
                final FeedInfo model_1 = model.feedInfo_1;
                // A present slot shows its card at the fixed tile size, with the first photo or a
                // default picture; a null slot is made INVISIBLE rather than GONE, so it still
                // takes its space and the other tiles keep their widths.
                if(model_1 != null){
                    ((ItemViewHolder_1) holder).cardview_1.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW_grid,tempH_grid);
                    ((ItemViewHolder_1) holder).img_pic_1.setLayoutParams(params1);

                    if(model_1.photos != null && model_1.photos.size() > 0){

                        String path = model_1.photos.get(0).url;
                        Picasso.with(mContext).load(path).placeholder(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_1);
                        // The marker shows only for posts with more than one photo.
                        if(model_1.photos.size() > 1){
                            ((ItemViewHolder_1) holder).img_pic_more_1.setVisibility(View.VISIBLE);
                        }else{
                            ((ItemViewHolder_1) holder).img_pic_more_1.setVisibility(View.GONE);
                        }
                    }else{
                        Picasso.with(mContext).load(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_1);
                        ((ItemViewHolder_1) holder).img_pic_more_1.setVisibility(View.GONE);
                    }
                    ((ItemViewHolder_1) holder).cardview_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityFeedDetail.class);
                            intent.putExtra("feed_id",model_1.id);
                            startActivity(intent);
                        }
                    });
                }else{
                    ((ItemViewHolder_1) holder).cardview_1.setVisibility(View.INVISIBLE);
                }
                //2.
                final FeedInfo model_2 = model.feedInfo_2;
                // Second slot, with the same rules as the first: sized tile, first photo or
                // default, more-photos marker, and a tap that opens the post's detail screen.
                if(model_2 != null){
                    ((ItemViewHolder_1) holder).cardview_2.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW_grid,tempH_grid);
                    ((ItemViewHolder_1) holder).img_pic_2.setLayoutParams(params1);

                    if(model_2.photos != null && model_2.photos.size() > 0){

                        String path = model_2.photos.get(0).url;
                        Picasso.with(mContext).load(path).placeholder(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_2);
                        if(model_2.photos.size() > 1){
                            ((ItemViewHolder_1) holder).img_pic_more_2.setVisibility(View.VISIBLE);
                        }else{
                            ((ItemViewHolder_1) holder).img_pic_more_2.setVisibility(View.GONE);
                        }
                    }else{
                        Picasso.with(mContext).load(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_2);
                        ((ItemViewHolder_1) holder).img_pic_more_2.setVisibility(View.GONE);
                    }
                    ((ItemViewHolder_1) holder).cardview_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityFeedDetail.class);
                            intent.putExtra("feed_id",model_2.id);
                            startActivity(intent);
                        }
                    });
                }else{
                    ((ItemViewHolder_1) holder).cardview_2.setVisibility(View.INVISIBLE);
                }
                //3.
                final FeedInfo model_3 = model.feedInfo_3;
                // Third slot, with the same rules; for 7 posts, row 3 has only slot 1 filled, so
                // this card stays invisible.
                if(model_3 != null){
                    ((ItemViewHolder_1) holder).cardview_3.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW_grid,tempH_grid);
                    ((ItemViewHolder_1) holder).img_pic_3.setLayoutParams(params1);

                    if(model_3.photos != null && model_3.photos.size() > 0){

                        String path = model_3.photos.get(0).url;
                        Picasso.with(mContext).load(path).placeholder(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_3);
                        if(model_3.photos.size() > 1){
                            ((ItemViewHolder_1) holder).img_pic_more_3.setVisibility(View.VISIBLE);
                        }else{
                            ((ItemViewHolder_1) holder).img_pic_more_3.setVisibility(View.GONE);
                        }
                    }else{
                        Picasso.with(mContext).load(R.drawable.main_pic_default).transform(new PicassoRoundTransform(mContext)).into(((ItemViewHolder_1) holder).img_pic_3);
                        ((ItemViewHolder_1) holder).img_pic_more_3.setVisibility(View.GONE);
                    }
                    ((ItemViewHolder_1) holder).cardview_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityFeedDetail.class);
                            intent.putExtra("feed_id",model_3.id);
                            startActivity(intent);
                        }
                    });
                }else{
                    ((ItemViewHolder_1) holder).cardview_3.setVisibility(View.INVISIBLE);
                }

            }else if(holder instanceof ItemViewHolder_2){
                // Position 0 is the header, so post i is bound at position i + 1.
                final FeedInfo model = feedInfoList.get(position - 1);

                ((ItemViewHolder_2) holder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,ActivityFeedDetail.class);
                        intent.putExtra("feed_id",model.id);
                        startActivity(intent);
                    }
                });

                // created_at is in seconds and is converted to milliseconds as a long; for
                // example, 1,600,000,000 × 1000 is beyond the int range, and the 1000L keeps the
                // product exact.
                Date date = new Date(model.created_at * 1000L);
                // A fixed English month pattern, so a date shows as "Mar 5, 2021" whatever the
                // device language.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                ((ItemViewHolder_2) holder).tv_time.setText(getResources().getString(R.string.on) + " " + dateFormat.format(date));

                // Gives the pager the 4:3 box computed in the constructor.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempW_list,tempH_list);
                ((ItemViewHolder_2) holder).viewpager.setLayoutParams(params);

                // One ImageView per photo is built on every bind and handed to a new pager
                // adapter; a tap on any photo opens the post's detail screen.
                final List <ImageView> mListViews = new ArrayList <> ();
                for(int i=0; i<model.photos.size(); i++){
                    PhotoInfo photoInfo = model.photos.get(i);

                    ImageView imageView = new ImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Picasso.with(mContext).load(photoInfo.url).placeholder(R.drawable.main_pic_default).into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityFeedDetail.class);
                            intent.putExtra("feed_id",model.id);
                            startActivity(intent);
                        }
                    });
                    mListViews.add(imageView);
                }
                MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
                ((ItemViewHolder_2) holder).viewpager.setAdapter(adapter);

                // Dots appear only when there are at least two photos, starting with the first dot
                // active.
                if(model.photos.size() > 1){
                    ((ItemViewHolder_2) holder).layout_pic_index.setVisibility(View.VISIBLE);
                    setView_poing_list(((ItemViewHolder_2) holder).layout_pic_index, mListViews.size(), 0);
                }else{
                    ((ItemViewHolder_2) holder).layout_pic_index.setVisibility(View.GONE);
                }
                ((ItemViewHolder_2) holder).viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Redraws the dots so that the dot for the selected page is the active
                        // one.
                        setView_poing_list(((ItemViewHolder_2) holder).layout_pic_index, mListViews.size(), position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Empty content hides the text view; otherwise the content is rendered as HTML.
                if(TextUtils.isEmpty(model.content)){
                    ((ItemViewHolder_2) holder).tv_content.setVisibility(View.GONE);
                }else{
                    ((ItemViewHolder_2) holder).tv_content.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_content.setText(Html.fromHtml(model.content));
                }

                // The location label uses the signed-in user's stored country and state, not
                // values taken from the post.
                String country_iso = sp.getString("country_iso","");
                String state_name = sp.getString("state_name","");

                ((ItemViewHolder_2) holder).tv_location.setText(MarketUtils.GetUserInfoByCondition(mContext,country_iso,state_name));

                // Label by count: 0 shows just the like word, 1 shows "1" with the singular word,
                // and larger counts use the plural word, for example "5 likes".
                if(model.like_num == 0){
                    ((ItemViewHolder_2) holder).tv_zan.setText(getResources().getString(R.string.like));
                }else if(model.like_num == 1){
                    ((ItemViewHolder_2) holder).tv_zan.setText(model.like_num + " " + getResources().getString(R.string.like));
                }else{
                    ((ItemViewHolder_2) holder).tv_zan.setText(model.like_num + " " + getResources().getString(R.string.likes));
                }
                // Same rule for comments: the word alone for 0, the singular word for 1, and the
                // plural word otherwise.
                if(model.comment_num == 0){
                    ((ItemViewHolder_2) holder).tv_comment.setText(getResources().getString(R.string.comment));
                }else if(model.comment_num == 1){
                    ((ItemViewHolder_2) holder).tv_comment.setText(model.comment_num + " " + getResources().getString(R.string.comment));
                }else{
                    ((ItemViewHolder_2) holder).tv_comment.setText(model.comment_num + " " + getResources().getString(R.string.comments));
                }

                // is_like 0 shows the off icon; any other value shows the on icon.
                if(model.is_like == 0){
                    ((ItemViewHolder_2) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_off);
                }else{
                    ((ItemViewHolder_2) holder).img_zan.setImageResource(R.mipmap.ic_feed_zan_on);
                }
                ((ItemViewHolder_2) holder).img_zan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles by the model's flag at tap time: not liked sends a like, liked
                        // sends an unlike. The flag changes only when the server replies, so taps
                        // made before then send the same request again.
                        if(model.is_like == 0){
                            FeedLike(model.id);
                        }else{
                            FeedUnLike(model.id);
                        }
                    }
                });
            }
        }
    }

}
