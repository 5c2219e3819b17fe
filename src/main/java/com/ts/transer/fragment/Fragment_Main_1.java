/*
 * Shows a stack of recommended user cards that the user swipes through: a right swipe sends a
 * like, and any swipe removes the card. Search criteria come from the local filter database
 * (initFilterData), are sent with a paged search request (SearchUserList), and the returned page
 * is reversed into userInfoList, which backs SearchUserAdapter. When the last card is swiped away,
 * the next page is fetched, wrapping to page 1 after the server total. A broadcast receiver,
 * registered in onCreateView and removed in onDestroyView, reloads on filter changes, toggles the
 * unread-likes dot and swipes away a blocked top card.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityLikeMe;
import com.ts.transer.activity.ActivityMessage;
import com.ts.transer.activity.ActivityPayVIP;
import com.ts.transer.activity.ActivitySearchFilter;
import com.ts.transer.activity.ActivityUserPage;
import com.ts.transer.activity.ActivityUserVerify;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.common.OverLayCardLayoutManager;
import com.ts.transer.common.SwipeCardCallback;
import com.ts.transer.dbutils.DbSearchFilter;
import com.ts.transer.model.ChatNumLeft;
import com.ts.transer.model.MatchInfo;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/*
 *  遇见界面
 *  推荐一些账号给你点赞
 *
 * */

public class Fragment_Main_1 extends Fragment implements View.OnClickListener {

    /**
     * Taken from getContext() in onCreateView and used by every later callback, dialog and intent
     * in this fragment.
     */
    private Context mContext;
    private ImageView img_like_me,img_filter;
    private ImageView img_red_tip;
    /**
     * The "setting" preferences; token, user_id, is_vip, verified, photo_url and free_chat_num are
     * all read from here at the moment they are needed, so changes made elsewhere are picked up on
     * the next read.
     */
    private SharedPreferences sp;
    private String token;
    /**
     * One-based page index sent to the search API; it is advanced or wrapped in onSwiped and reset
     * to 1 when the filter changes.
     */
    private int page = 1;
    private int per_page=10;
    /**
     * SearchUserList only issues a request while this is 1, and every assignment in this class
     * sets it to 1.
     */
    private int flashtype=1; //1 刷新

    /**
     * The current page of users in reverse server order, so the server's first user sits at the
     * last index, which the block handler treats as the top card. A successful non-empty search
     * replaces the list wholesale.
     */
    private List<UserInfo> userInfoList;

    private DbSearchFilter dbSearchFilter;
    /**
     * Criteria for the search request; set by initFilterData and reloaded from the database when
     * the filter broadcast arrives.
     */
    private SearchFilterInfo searchFilterInfo;

    private Dialog_Loading.Builder dialog_loading;

    /**
     * Used only by SearchUserAdapter to size each card relative to the screen.
     */
    private int ScreenWidth,ScreenHeight;

    /**
     * Total match count reported by the last successful search, compared with page*per_page to
     * decide whether to wrap back to page 1.
     */
    private int total;

    private RecyclerView recyclerview;
    private SearchUserAdapter adapter;
    private SwipeCardCallback swipeCardCallback;
    private LinearLayout layout_search,layout_noinfo;

    //广播接收器
    private MyBroadcastReciver myReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext=getContext();
        sp=mContext.getSharedPreferences("setting",Context.MODE_PRIVATE);
        // An empty token is still sent if none is stored; the server decides how to respond.
        token=sp.getString("token","");

        dialog_loading=new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(true);

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth=wm.getDefaultDisplay().getWidth();
        // Width comes from the default display, while height uses MarketUtils.getRealHeight, so
        // the adapter's card-height formula subtracts bars explicitly.
        ScreenHeight= MarketUtils.getRealHeight(mContext);

        //数据库
        dbSearchFilter=new DbSearchFilter(mContext);

        //广播接收器
        myReceiver=new MyBroadcastReciver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.ts.transer.search");
        intentFilter.addAction("com.ts.transer.like_unread_cnt");
        intentFilter.addAction("com.ts.transer.block_user");
        // Listens for filter changes, unread-like counts and blocked users; the receiver touches
        // views, so it must not outlive the view.
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);//注册接收

        View view=inflater.inflate(R.layout.fragment_main_1,container,false);
        initView(view);
        // Must run before SearchUserList, which dereferences searchFilterInfo for every query
        // parameter.
        initFilterData();//初始化搜索条件
        SearchUserList();
        return view;
    }

    @Override
    public void onDestroyView() {
        // pairs with registerReceiver in onCreateView: a view gone leaves no receiver behind
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }


    private void initView(View view) {
        img_like_me= view.findViewById(R.id.img_like_me);
        img_filter= view.findViewById(R.id.img_filter);
        img_red_tip= view.findViewById(R.id.img_red_tip);
        layout_search= view.findViewById(R.id.layout_search);
        recyclerview= view.findViewById(R.id.recyclerview);
        layout_noinfo= view.findViewById(R.id.layout_noinfo);
        OverLayCardLayoutManager layoutManager=new OverLayCardLayoutManager(mContext);
        // The 5dp top offset is passed to the layout manager, which uses it to offset the stacked
        // cards.
        layoutManager.setTopOffset(MarketUtils.dip2px(mContext,5));
        recyclerview.setLayoutManager(layoutManager);


        img_like_me.setOnClickListener(this);
        img_filter.setOnClickListener(this);
    }

    /*
    * 初始化搜索条件
    * */
    private void initFilterData() {
        // Filters are stored per user; a missing user_id falls back to 0.
        searchFilterInfo=dbSearchFilter.selectInfoByUserId(sp.getInt("user_id",0));
        // First run for this user: build defaults (any gender, ages 18 to 99, no verified
        // requirement, location "Anywhere") and persist them so later loads find a row.
        if (searchFilterInfo==null){
            searchFilterInfo=new SearchFilterInfo();
            searchFilterInfo.user_id=sp.getInt("user_id",0);
            searchFilterInfo.gender="";
            searchFilterInfo.filter_min_age=18;
            searchFilterInfo.filter_max_age=99;
            searchFilterInfo.verified=0;
            searchFilterInfo.country_id="0";
            searchFilterInfo.country_name="Anywhere";
            searchFilterInfo.country_iso="anywhere";
            searchFilterInfo.state_id="";
            searchFilterInfo.state_name="";
            searchFilterInfo.city_id="";
            searchFilterInfo.city_name="";
            dbSearchFilter.insertSearchFilter(searchFilterInfo);
        }else {
            //不是会员
            if (sp.getInt("is_vip",0)==0){
                searchFilterInfo.country_id="0";
                searchFilterInfo.country_name="Anywhere";
                searchFilterInfo.country_iso="anywhere";
                searchFilterInfo.state_id="";
                searchFilterInfo.state_name="";
                searchFilterInfo.city_id="";
                searchFilterInfo.city_name="";
                dbSearchFilter.updateInfoByUserId(searchFilterInfo);
            }
        }
    }

    private void setView_pic() {
        // Raises the card list above the sibling views that share its parent.
        recyclerview.bringToFront();
        // A new adapter is built on each successful load; it reads userInfoList directly rather
        // than holding a copy.
        recyclerview.setAdapter(new SearchUserAdapter());
        swipeCardCallback=new SwipeCardCallback();
        swipeCardCallback.setSwipeListener(new SwipeCardCallback.OnSwipeListener() {
            @Override
            public void onSwiped(int adapterPosition, int direction) {
                // Only a right swipe sends a like; a left swipe just drops the card locally with
                // no request.
                if (direction==ItemTouchHelper.RIGHT){
                    //点赞
                    UserInfo model=userInfoList.get(adapterPosition);
                    LikeUser(model);
                }

                // Any exception from removing or refreshing is swallowed, so a bad index leaves
                // the stack as it was instead of crashing.
                try {
                    userInfoList.remove(adapterPosition);//移除数据
                    // A position above 0 means cards remain and the list is just redrawn. Position
                    // 0 was the last card left, so the next page is requested.
                    if (adapterPosition>0){
                        recyclerview.getAdapter().notifyDataSetChanged();
                    }else {
                        // Wraps past the end. Example: total 25, per_page 10: page 1 gives 10<25,
                        // so page 2; page 2 gives 20<25, so page 3; page 3 gives 30>=25, so back
                        // to page 1.
                        if (page*per_page>=total){
                            page=1;
                        }else {
                            page++;
                        }
                        flashtype=1;
                        SearchUserList();
                    }
                }catch (Exception e){
                }
            }

            @Override
            public void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset) {
                // Drag offsets beyond 20dp either way show the pass (left) or like (right) badge;
                // within ±20dp both badges are hidden, so a small wobble shows nothing.
                if (offset < -MarketUtils.dip2px(mContext, 20)) {//向左滑动(Dislike)
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.INVISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_pass).setVisibility(View.VISIBLE);
                } else if (offset > MarketUtils.dip2px(mContext, 20)) {//向右滑动(Like)
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_pass).setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.INVISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_pass).setVisibility(View.INVISIBLE);
                }
            }
        });
        // Attaching the helper is what turns drags into the onSwiped and onSwipeTo calls above.
        new ItemTouchHelper(swipeCardCallback).attachToRecyclerView(recyclerview);
    }


    /*
    * 搜索用户接口
    * */
    private void SearchUserList(){
        if (flashtype==1){
            //flashtype为1时刷新
            if (dialog_loading!=null){
                // The loading dialog is shown before the request and stopped in both onSuccess and
                // onFail.
                dialog_loading.create().show();
            }
            // Every filter field plus the page window goes into one request; state and city ids
            // may be empty strings when no location is chosen.
            ApiClient.getApiService().SearchUserMain(
                    token,
                    searchFilterInfo.gender,
                    searchFilterInfo.country_id,
                    searchFilterInfo.state_id,
                    searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age,
                    searchFilterInfo.filter_max_age,
                    searchFilterInfo.verified,
                    page,
                    per_page
            ).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    if (dialog_loading!=null){
                        dialog_loading.DialogStop();
                    }
                    // A null payload leaves the current cards and layouts untouched; only the
                    // loading dialog is stopped.
                    if (data!=null){
                        List<UserInfo> tmpList = data.users;
                        // Total is stored before the empty check, so the wrap calculation uses the
                        // latest server count even when this page is empty.
                        total=data.total;
                        if (tmpList!=null&&tmpList.size()>0){
                            userInfoList=new ArrayList<>();
                            // Copies in reverse. Example: the server returns [A, B, C] and the
                            // list becomes [C, B, A], putting A at the last index.
                            for (int i = tmpList.size()-1; i >=0 ; i--) {
                                userInfoList.add(tmpList.get(i));
                            }
                            layout_search.setVisibility(View.VISIBLE);
                            layout_noinfo.setVisibility(View.GONE);
                            setView_pic();
                        }else {
                            layout_search.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    }
                }
                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    if (dialog_loading!=null){
                        dialog_loading.DialogStop();
                    }
                    // Any failure shows the empty-state layout rather than leaving stale cards
                    // visible.
                    layout_search.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /*
    * 点赞接口
    * 若点赞成功，返回点赞后match状态
    *
    * */
    private void LikeUser(UserInfo userInfo){
        // Fired right after a right swipe; the card is already being removed, so the result only
        // drives dialogs.
        ApiClient.getApiService().LikeUser(token,userInfo.user_id).enqueue(new BaseCallback<MatchInfo>() {
            @Override
            protected void onSuccess(Call<Result<MatchInfo>> call, MatchInfo model) {
                if (model.is_match==1){
                    //匹配成功
                    userInfo.is_match=1;
                    String photo_me=sp.getString("photo_url","");
                    // The match dialog gets the other user's id, name and photo plus this user's
                    // own photo from preferences, which is empty if none is saved.
                    Dialog_Match.Builder builder=new Dialog_Match.Builder(mContext,userInfo.user_id,userInfo.nickname,userInfo.photo_url,photo_me);
                    builder.setCannel(true);
                    builder.create().show();
                }
            }

            @Override
            protected void onFail(Call<Result<MatchInfo>> call, @Nullable Throwable t, @Nullable Response<Result<MatchInfo>> response) {
                // Response is null for network-level failures, so the error code is read only when
                // a body came back.
                Result<MatchInfo> result=response!=null?response.body():null;
                // Only the out-of-likes error gets its own dialog, whose confirm button opens
                // ActivityUserVerify; every other failure goes to the BaseCallback default below.
                if (result!=null&&"LEFT_LIKE_NUM_ZERO".equals(result.error)){
                    //无点赞次数
                    Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.left_like_num_tip));
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent();
                            intent.setClass(mContext, ActivityUserVerify.class);
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }else {
                    super.onFail(call, t, response);
                }
            }
        });
    }

    /*
    * 查询剩余可发消息条数
    * free_chat_num 大于0表示可发消息
    *
    * */
    private void QueryLeftChatNum(final int user_id) {
        // Reached only from the message button when the user is verified but not VIP; the dialog
        // is stopped in both outcomes.
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().QueryLeftChatNum(token).enqueue(new BaseCallback<ChatNumLeft>() {
            @Override
            protected void onSuccess(Call<Result<ChatNumLeft>> call, ChatNumLeft model) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                if (model!=null){
                    // A positive quota opens the chat with can_message=1; zero or below offers the
                    // VIP purchase instead.
                    if (model.free_chat_num>0){
                        //可发消息
                        Intent intent=new Intent();
                        intent.setClass(mContext,ActivityMessage.class);
                        intent.putExtra("user_id",user_id);
                        intent.putExtra("can_message",1);
                        startActivity(intent);
                    }else {
                        Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
                        builder.setCannel(false);
                        // The number in the title comes from the stored free_chat_num preference
                        // (default 5), not from the server response.
                        builder.setTitle(String.format(getResources().getString(R.string.left_chat_num_tip),
                                sp.getInt("free_chat_num",5)));
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent();
                                intent.setClass(mContext,ActivityPayVIP.class);
                                mContext.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }

            @Override
            protected void onFail(Call<Result<ChatNumLeft>> call, @Nullable Throwable t, @Nullable Response<Result<ChatNumLeft>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }



    /**
     * Caches the child views of one item_main_searchuser card so binding needs no repeated
     * lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        public CardView cardview;
        public ImageView img_pic;
        public TextView tv_name_age;
        public ImageView img_verified,img_vip,img_message;
        public TextView tv_location,tv_photos;
        public ImageView img_pass,img_like,img_online,img_boost;

        public MyViewHolder(View itemView) {
            super(itemView);
            cardview= itemView.findViewById(R.id.cardview);
            img_pic= itemView.findViewById(R.id.img_pic);
            tv_name_age= itemView.findViewById(R.id.tv_name_age);
            img_verified= itemView.findViewById(R.id.img_verified);
            img_vip= itemView.findViewById(R.id.img_vip);
            tv_location= itemView.findViewById(R.id.tv_location);
            tv_photos= itemView.findViewById(R.id.tv_photos);
            img_message= itemView.findViewById(R.id.img_message);
            img_pass= itemView.findViewById(R.id.img_pass);
            img_like= itemView.findViewById(R.id.img_like);
            img_online= itemView.findViewById(R.id.img_online);
            img_boost= itemView.findViewById(R.id.img_boost);


        }
    }

    /**
     * Binds userInfoList to cards; the sizes below are computed once when the adapter is created,
     * from the screen size captured in onCreateView.
     */
    public class SearchUserAdapter extends RecyclerView.Adapter<MyViewHolder>{

        /**
         * Card width leaves a 15dp margin on each side. Example: 1080px wide at density 3 gives
         * 1080-90=990px.
         */
        private int tempWidth=ScreenWidth-MarketUtils.dip2px(mContext,30);
        /**
         * Card height is the real screen height minus 95dp for the surrounding layout and minus
         * the status bar.
         */
        private int tempHeight=ScreenHeight-MarketUtils.dip2px(mContext,95)-
                MarketUtils.getStatusBarHeight(mContext);
        private int temp_15=MarketUtils.dip2px(mContext,15);

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=LayoutInflater.from(mContext).inflate(R.layout.item_main_searchuser,
                    parent,false);
            MyViewHolder myViewHolder=new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public int getItemCount() {
            // No null check is needed here because an adapter is only installed right after
            // userInfoList is assigned a non-empty list.
            return userInfoList.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            UserInfo model=userInfoList.get(position);
            // The same width and height go to the image and the card, and the card also gets the
            // 15dp side margins that tempWidth left room for.
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(tempWidth,tempHeight);
            holder.img_pic.setLayoutParams(params);

            LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(tempWidth,tempHeight);
            params1.setMargins(temp_15,0,temp_15,0);
            holder.cardview.setLayoutParams(params1);

            // No photos gives the no-picture image; photos with an empty photo_url give the
            // default image; otherwise the URL loads with that default as placeholder.
            if (model.photos==null||model.photos.size()==0){
                holder.img_pic.setImageResource(R.mipmap.ic_no_picture);
            }else {
                if (!TextUtils.isEmpty(model.photo_url)){
                    Picasso.with(mContext)
                            .load(model.photo_url)
                            .placeholder(R.drawable.main_pic_default)
                            .into(holder.img_pic);
                }else {
                    holder.img_pic.setImageResource(R.drawable.main_pic_default);
                }
            }
            // Tapping the photo opens the profile with is_from_meet=1, which tells that screen the
            // user came from this card stack.
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(mContext,ActivityUserPage.class);
                    intent.putExtra("user_id",model.user_id);
                    intent.putExtra("is_from_meet",1);
                    mContext.startActivity(intent);
                }
            });
            // Displayed as "nickname, age", for example "Anna, 27".
            String name_age=model.nickname+", "+model.age;
            holder.tv_name_age.setText(name_age);

            String country_iso="";
            String state_name="";
            // A missing country or state becomes an empty string before MarketUtils builds the
            // location text.
            if (model.country!=null){
                country_iso=model.country.iso;
            }
            if (model.state!=null){
                state_name=model.state.name;
            }
            holder.tv_location.setText(MarketUtils.GetUserInfoByCondition(mContext,country_iso,state_name));
            // The photo count is only written when there are photos; otherwise the label is left
            // unchanged.
            if (model.photos!=null&&model.photos.size()>0){
                holder.tv_photos.setText(String.valueOf(model.photos.size()));
            }
            // VIP status counts any positive value, while verified, online and boost badges need
            // exactly 1.
            if (model.is_vip>0){
                holder.img_vip.setVisibility(View.VISIBLE);
            }else {
                holder.img_vip.setVisibility(View.GONE);
            }
            if (model.verified==1){
                holder.img_verified.setVisibility(View.VISIBLE);
            }else {
                holder.img_verified.setVisibility(View.GONE);
            }
            if (model.is_online==1){
                holder.img_online.setVisibility(View.VISIBLE);
            }else {
                holder.img_online.setVisibility(View.GONE);
            }
            if (model.is_boost==1){
                holder.img_boost.setVisibility(View.VISIBLE);
            }else {
                holder.img_boost.setVisibility(View.GONE);
            }
            holder.img_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转发送消息Activity
                    if (sp.getInt("is_vip",0)==1){
                        Intent intent=new Intent();
                        intent.setClass(mContext,ActivityMessage.class);
                        intent.putExtra("user_id",model.user_id);
                        startActivity(intent);
                    }else if (sp.getInt("verified",0)==1){
                        //查询可发消息条数
                        QueryLeftChatNum(model.user_id);
                    }else {
                        //提示认证
                        Dialog_Verified.Builder builder=new Dialog_Verified.Builder(mContext);
                        builder.setCannel(false);
                        builder.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent();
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
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the filter screen; saved changes return through the "com.ts.transer.search"
        // broadcast, not a result callback.
        if (v==img_filter){
            Intent intent=new Intent(mContext,ActivitySearchFilter.class);
            mContext.startActivity(intent);
        }else if (v==img_like_me){
            // Viewing who liked you is VIP-only; non-VIPs go to the VIP page with index 1.
            if (sp.getInt("is_vip",0)==0){
                Intent intent=new Intent();
                intent.setClass(mContext,ActivityPayVIP.class);
                intent.putExtra("index",1);
                mContext.startActivity(intent);
            }else {
                //会员可看
                Intent intent=new Intent(mContext,ActivityLikeMe.class);
                mContext.startActivity(intent);
            }
        }
    }

    /*
    * 广播接收
    * */
    public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreateView limits actions to the three compared below.
            String action=intent.getAction();
            if (action.equals("com.ts.transer.search")){
                //搜索条件修改成功
                searchFilterInfo=dbSearchFilter.selectInfoByUserId(sp.getInt("user_id",0));
                page=1;
                SearchUserList();
            }else if (action.equals("com.ts.transer.like_unread_cnt")){
                //未读点赞红点
                int cnt=intent.getIntExtra("cnt",0);
                if (cnt>0){
                    //有红点
                    img_red_tip.setVisibility(View.VISIBLE);
                }
                else {
                    //无红点
                    img_red_tip.setVisibility(View.GONE);
                }
            }
            else if (action.equals("com.ts.transer.block_user")){
                //拉黑用户成功
                int user_id=intent.getIntExtra("user_id",0);
                // Type 1 means swipe left and 2 means swipe right; any other value does nothing.
                int type=intent.getIntExtra("type",0);
                //如果当前拉黑用户就是top item
                if (userInfoList!=null&&userInfoList.size()>0&&userInfoList.get(userInfoList.size()-1).user_id==user_id){
                    //type 1 左滑，2 右滑
                    if (type==1){
                        // The programmatic swipe runs after a 500ms delay on a new main-thread
                        // Handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeCardCallback.toLeft(recyclerview);
                            }
                        },500);
                    }else if (type==2){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeCardCallback.toRight(recyclerview);
                            }
                        },500);
                    }
                }
            }
        }
    }
}
