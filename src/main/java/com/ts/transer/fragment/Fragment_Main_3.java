/*
 * Shows the messages tab: a strip of match avatars above a swipeable list of conversations, both
 * filled from one paged QueryMessage call sent with the token saved in the "setting" preferences.
 * The flashtype field picks the path that call takes: 1 and 4 replace the whole list and rebuild
 * the adapter, while 3 appends the next page. onRefresh, onUpLoad and the refresh broadcast set
 * flashtype and page before they call QueryMessage. messageInfoList is shared by the adapter, the
 * append path, both delete calls and the block broadcast, so each changes it in place and then
 * notifies the adapter; the receiver registered in onCreateView follows those broadcasts until
 * onDestroyView.
 */
package com.ts.transer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.ts.transer.activity.ActivityMatchs;
import com.ts.transer.activity.ActivityMessage;
import com.ts.transer.activity.ActivityUserPage;
import com.ts.transer.common.Dialog_Loading;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.SwipeItemLayout;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.dbutils.DbMessage;
import com.ts.transer.model.MessageInfo;
import com.ts.transer.model.MessageInfoList;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.DoubleUtils;
import com.ts.transer.utils.MarketUtils;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 消息页使用Fragment
 */
public class Fragment_Main_3 extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener {

    private Context mContext;
    private SharedPreferences sp;
    /**
     * Read once per view creation from the "setting" preferences, with an empty string when none
     * was saved, and sent with every request on this tab.
     */
    private String token;
    private LinearLayout layout_info;
    private LinearLayout layout_noinfo;
    private LinearLayout layout_matchs;
    private TextView tv_match_count;
    private LinearLayout layout_match_content;
    /**
     * Pixel width of the default display, read in onCreateView and used only to size the match
     * avatars.
     */
    private int ScreenWidth;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview;// 列表
    private WrapContentLinearLayoutManager mLayoutManager;
    private boolean mIsRefreshing = false;// 是否正在加载数据
    private MessageInfoAdapter messageInfoAdapter;
    /**
     * Replaced by reference on each first load or refresh, then grown by load-more and shrunk by
     * deletes; the adapter reads this field each time, so it always binds the current list.
     */
    private List<MessageInfo> messageInfoList;
    /**
     * Match users from the same response; they drive the avatar strip and are passed whole to the
     * matches screen.
     */
    private List<UserInfo> matchList;
    private int flashtype = 1;// 1为第一次加载，3上啦加载，4刷新
    /**
     * Server-side count of conversations; the footer compares the loaded row count against it to
     * decide when to stop spinning.
     */
    private int total;
    /**
     * One-based number of the last requested page; it is moved forward before a load-more and
     * moved back when that load fails.
     */
    private int page = 1;
    /**
     * Page size sent with every query, so each load-more asks for 20 more rows.
     */
    private int per_page = 20;
    private MyBroadcastReciver myReceiver;
    private Dialog_Loading.Builder dialog_loading;

    private DbMessage dbMessage;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Everything the queries need is set up before the layout is inflated, and the first
        // QueryMessage runs only after initView, because its callbacks write to the views that
        // initView looks up.
        mContext = getContext();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        dialog_loading = new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(true);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.refreshmessage");
        intentFilter.addAction("com.ts.transer.blockuser");
        // The receiver listens for both the refresh and the block actions and stays registered
        // until onDestroyView removes it.
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);

        dbMessage = new DbMessage(mContext);
        dbMessage.updateMessageState();

        View view = inflater.inflate(R.layout.fragment_main_3,
                container, false);
        initView(view);

        QueryMessage();

        return view;
    }

    @Override
    public void onDestroyView() {
        // pairs with registerReceiver in onCreateView: a view gone leaves no receiver behind
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    private void initView(View view) {

        layout_matchs = view.findViewById(R.id.layout_matchs);
        tv_match_count = view.findViewById(R.id.tv_match_count);
        layout_match_content = view
                .findViewById(R.id.layout_match_content);

        layout_info = view.findViewById(R.id.layout_info);
        layout_noinfo = view.findViewById(R.id.layout_noinfo);

        mSwipeRefreshWidget = view
                .findViewById(R.id.swipe_refresh_widget);
        listview = view.findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1,
                R.color.color2, R.color.color3, R.color.color4);// 指定色盘的颜色
        // The indicator starts 50 pixels above the top edge and comes to rest 50dp below it; the
        // end offset is converted from dp to pixels and the start is not.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext
                        .getResources().getDisplayMetrics()));// 设置指示器的位置
        mSwipeRefreshWidget
                .setSize(SwipeRefreshLayout.DEFAULT);// 设置刷新指示器的大小
        // Passes this fragment as the OnRefreshAndLoadListener whose onRefresh and onUpLoad are
        // implemented below.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);// 设置监听

        listview.setHasFixedSize(true);// 如果确定子项改变不会改变整个布局的大小的话，设置为true将会有性能上的提升。

        mLayoutManager = new WrapContentLinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);

        listview.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(mContext));// 添加滑动删除监听器
        listview.setItemAnimator(new DefaultItemAnimator());            // 设置item动画

        // 正在加载数据时屏蔽列表的触摸事件
        listview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each touch while a query is in flight, so the list
                // cannot be scrolled or tapped until a callback sets mIsRefreshing back to false.
                return mIsRefreshing;
            }
        });

        // Only the match strip uses the fragment-wide onClick, which tells it apart by comparing
        // the view.
        layout_matchs.setOnClickListener(this);
    }

    /**
     * Rebuilds the avatar strip from matchList on every successful first load or refresh, and
     * hides the whole strip when the list is null or empty.
     */
    private void setView_Match() {
        if (matchList != null && matchList.size() > 0) {
            layout_matchs.setVisibility(View.VISIBLE);
            tv_match_count.setText(String.valueOf(matchList.size()));
            // Fits about five and a half avatars across the width left after 40dp; for example, if
            // dip2px gives 120 on a 1080-pixel screen, the result is (1080 - 120) / 5.5 = 174.5,
            // cast down to 174 pixels per side.
            int tempW = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 40), 5.5);
            int temp4 = MarketUtils.dip2px(mContext, 4);

            LayoutInflater _mInflater = LayoutInflater.from(mContext);
            // Clears the avatars from the last refresh so a new response does not stack a second
            // set beside them.
            layout_match_content.removeAllViewsInLayout();
            for (int i = 0; i < matchList.size(); i++) {
                final UserInfo model = matchList.get(i);
                // Inflated without a parent, so the size and margins of the head and the dot are
                // set by hand below.
                View convertView = _mInflater.inflate(R.layout.item_sub_wholike_me, null);
                ImageView img_head = convertView.findViewById(R.id.img_head);
                ImageView img_tip = convertView.findViewById(R.id.img_tip);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempW);
                params1.setMargins(0, 0, MarketUtils.dip2px(mContext, 5), 0);
                img_head.setLayoutParams(params1);
                // Only avatars that have a photo URL open the user page when tapped; the rest show
                // the default head and have no listener, since every view here is new.
                if (!TextUtils.isEmpty(model.photo_url)) {
                    Picasso.with(mContext).load(model.photo_url)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(img_head);

                    img_head.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ActivityUserPage.class);
                            intent.putExtra("user_id", model.user_id);
                            mContext.startActivity(intent);
                        }
                    });
                } else {
                    Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform())
                            .into(img_head);
                }

                // An is_viewed of 1 hides the dot; any other value shows it 4dp in from the
                // avatar's top-left corner.
                if (model.is_viewed == 1) {
                    img_tip.setVisibility(View.GONE);
                } else {
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params2.setMargins(temp4, temp4, 0, 0);
                    img_tip.setLayoutParams(params2);
                    img_tip.setVisibility(View.VISIBLE);
                }
                layout_match_content.addView(convertView);
            }
        } else {
            layout_matchs.setVisibility(View.GONE);
        }
    }

    private boolean CheckFragmentIsVisibleToUser() {
        return isResumed() && getUserVisibleHint();
    }

    /**
     * Both branches send the same request with the current page and per_page values; they differ
     * only in how the response is applied, and any other flashtype value sends nothing.
     */
    private void QueryMessage() {
        if (flashtype == 1 || flashtype == 4) {
            if (flashtype == 1) {
                if (dialog_loading != null) {
                    // Only the very first load shows the loading dialog, because a pull refresh
                    // already shows the swipe indicator.
                    dialog_loading.create().show();
                }
            }

            ApiClient.getApiService().QueryMessage(token, page, per_page)
                    .enqueue(new BaseCallback<MessageInfoList>() {

                        @Override
                        protected void onSuccess(Call<Result<MessageInfoList>> call,
                                                 MessageInfoList data) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }
                            // Clearing mIsRefreshing here lets the list take touches again.
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);

                            // A null body leaves the rows and the match strip exactly as they
                            // were; only the indicators are stopped.
                            if (data != null) {

                                messageInfoList = data.list;
                                matchList = data.match;
                                total = data.total;
                                setView_Match();

                                if (messageInfoList != null && messageInfoList.size() > 0) {
                                    layout_info.setVisibility(View.VISIBLE);
                                    layout_noinfo.setVisibility(View.GONE);

                                    // A new adapter is bound on each replace, and it reads
                                    // messageInfoList, which now points at the page-1 list just
                                    // received.
                                    messageInfoAdapter = new MessageInfoAdapter();
                                    listview.setAdapter(messageInfoAdapter);
                                } else {
                                    layout_info.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<MessageInfoList>> call, @Nullable Throwable t,
                                              @Nullable Response<Result<MessageInfoList>> response) {
                            if (dialog_loading != null) {
                                dialog_loading.DialogStop();
                            }
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);

                            // A failed first load or refresh hides the list and shows the empty
                            // layout, even if rows were on screen before.
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (flashtype == 3) {
            // The load-more path shows no dialog and never rebuilds the adapter; it only grows the
            // list that the current adapter already reads.
            ApiClient.getApiService().QueryMessage(token, page, per_page)
                    .enqueue(new BaseCallback<MessageInfoList>() {

                        @Override
                        protected void onSuccess(Call<Result<MessageInfoList>> call,
                                                 MessageInfoList data) {
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);
                            // The list's load-more state is ended before the new rows are added.
                            listview.completeLoad();

                            // An empty page marks the end; for example, with total 40 and 20 rows
                            // per page, a request for page 3 returns nothing and completeAllLoad
                            // is called.
                            if (data.list != null && data.list.size() > 0) {
                                for (int i = 0; i < data.list.size(); i++) {
                                    // New rows go to the end of the shared list in server order,
                                    // after the rows already shown.
                                    messageInfoList.add(data.list.get(i));
                                }
                                messageInfoAdapter.notifyDataSetChanged();
                            } else {
                                listview.completeAllLoad("");
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<MessageInfoList>> call, @Nullable Throwable t,
                                              @Nullable Response<Result<MessageInfoList>> response) {
                            // A failed page load leaves the current rows in place; the failed
                            // page is asked for again by the next load-more.
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);
                            listview.completeLoad();
                            page--;
                            // Unlike the replace path, this failure is also handed on to
                            // BaseCallback's own onFail.
                            super.onFail(call, t, response);
                        }
                    });
        }
    }

    /**
     * Removes a conversation on the server first; the local database and the on-screen list are
     * changed only after the server accepts.
     */
    private void DeleteMessage(final int conv_id, final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        ApiClient.getApiService().DeleteMessage(token, conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // The local copy is removed by both user id and conversation id, so it matches the
                // row taken off the screen.
                dbMessage.delMessageInfo(user_id, conv_id);
                for (int i = 0; i < messageInfoList.size(); i++) {
                    MessageInfo model = messageInfoList.get(i);
                    // Only the first row with this conv_id is removed, and the break stops the
                    // loop right away, so the index never runs past the removed item.
                    if (model.conv_id == conv_id) {
                        messageInfoList.remove(model);
                        break;
                    }
                }
                if (messageInfoAdapter != null) {
                    messageInfoAdapter.notifyDataSetChanged();
                }

                // Deleting the last row switches to the empty layout without querying again.
                if (messageInfoList.size() <= 0) {
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
                                  @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // On failure the list and the local database are left untouched.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Same flow as DeleteMessage but through the DeleteMessage_System endpoint; the support row's
     * delete button calls this one.
     */
    private void DeleteMessage_System(final int conv_id, final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        ApiClient.getApiService().DeleteMessage_System(token, conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                dbMessage.delMessageInfo(user_id, conv_id);
                for (int i = 0; i < messageInfoList.size(); i++) {
                    MessageInfo model = messageInfoList.get(i);
                    if (model.conv_id == conv_id) {
                        messageInfoList.remove(model);
                        break;
                    }
                }
                if (messageInfoAdapter != null) {
                    messageInfoAdapter.notifyDataSetChanged();
                }
                if (messageInfoList.size() <= 0) {
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
                                  @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Binds messageInfoList rows into a SwipeRecyclerViewAdapter and reserves the last adapter
     * position for a footer spinner or a blank filler, depending on the base class's isFullScreen
     * flag.
     */
    public class MessageInfoAdapter extends SwipeRecyclerViewAdapter {
        /**
         * Three view types: conversation rows, the loading footer, and an empty filler.
         */
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;
        private static final int TYPE_FOOTER = 1;

        /**
         * Looks up the views of one item_message row once, so binding does not search the view
         * tree again.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout layout_item;
            public ImageView img_head;
            public TextView tv_name_age;
            public TextView tv_time;
            public TextView tv_content;
            public TextView tv_count;
            public TextView tv_delete;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_item = itemView
                        .findViewById(R.id.layout_item);
                img_head = itemView.findViewById(R.id.img_head);
                tv_name_age = itemView
                        .findViewById(R.id.tv_name_age);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_content = itemView.findViewById(R.id.tv_content);
                tv_count = itemView.findViewById(R.id.tv_count);
                tv_delete = itemView.findViewById(R.id.tv_delete);
            }
        }

        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        @Override
        public int getItemViewType(int position) {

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
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is also stored in the base adapter's footerHolder field, not
                // only returned.
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // A bare TextView fills the last position when the list does not fill the screen.
                TextView textView = new TextView(parent.getContext());
                holder = new NullViewHolder(textView);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
                                         final int position) {
            // The footer is hidden once every row is loaded; for example, with total 45 the
            // spinner disappears when the list reaches 45 rows after three pages.
            if (holder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
                SwipeRecyclerViewAdapter.FooterViewHolder h = (SwipeRecyclerViewAdapter.FooterViewHolder) holder;

                if (messageInfoList.size() >= total) {
                    h.footerRiv.setVisibility(View.GONE);
                } else if ((h.footerRiv.getVisibility() == View.VISIBLE) && !isComplete) {
                    h.footerRiv.startRotate();
                }
            } else if (holder instanceof ItemViewHolder) {
                // Item rows use their adapter position directly as an index into messageInfoList.
                final MessageInfo model = messageInfoList.get(position);

                // A type of 101 marks the support conversation: it gets the launcher icon, the
                // support name and no unread badge, and it has its own delete and open actions.
                if (model.type == 101) {

                    Picasso.with(mContext).load(R.mipmap.ic_launcher)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder) holder).img_head);

                    ((ItemViewHolder) holder).tv_name_age.setText(getResources().getString(R.string.support));

                    ((ItemViewHolder) holder).tv_count.setVisibility(View.GONE);
                    // Content and time are set only when a last message exists.
                    if (model.last_message != null) {
                        ((ItemViewHolder) holder).tv_content
                                .setText(model.last_message.message);
                        ((ItemViewHolder) holder).tv_time
                                .setText(MarketUtils.CompareDate(model.last_message.time));
                    }

                    ((ItemViewHolder) holder).tv_delete
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The positive button is labelled cancel and only dismisses
                                    // the dialog; the negative button is labelled delete and runs
                                    // the deletion.
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setIcon(R.mipmap.ic_dialog_cry);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The support row's delete and open actions both read
                                            // model.with.user_id, so this row expects a partner
                                            // object.
                                            DeleteMessage_System(model.conv_id, model.with.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });

                    ((ItemViewHolder) holder).layout_item
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext,
                                            ActivityMessage.class);
                                    intent.putExtra("user_id", model.with.user_id);
                                    // is_system_msg set to 1 tells ActivityMessage that this chat
                                    // is the support conversation.
                                    intent.putExtra("is_system_msg", 1);
                                    startActivity(intent);
                                }
                            });
                } else {

                    // Avatar, name and avatar tap are set only when the conversation has a
                    // partner.
                    if (model.with != null) {
                        // A partner whose status is 1 always gets the default head, even when a
                        // photo URL exists, and the avatar tap below does nothing for such a
                        // partner.
                        if (model.with.status == 1) {
                            Picasso.with(mContext).load(R.mipmap.head_default)
                                    .transform(new CircleTransform())
                                    .into(((ItemViewHolder) holder).img_head);
                        } else if (!TextUtils.isEmpty(model.with.photo_url)) {
                            Picasso.with(mContext).load(model.with.photo_url)
                                    .placeholder(R.mipmap.head_default)
                                    .transform(new CircleTransform())
                                    .into(((ItemViewHolder) holder).img_head);
                        } else {
                            // a recycled row shows no earlier member's photo
                            Picasso.with(mContext).load(R.mipmap.head_default)
                                    .transform(new CircleTransform())
                                    .into(((ItemViewHolder) holder).img_head);
                        }

                        String name_age;
                        // A partner whose user_id is 0 shows only its nickname; any other partner
                        // shows nickname and age, so a nickname of Sky with age 25 becomes "Sky,
                        // 25".
                        if (model.with.user_id == 0) {
                            name_age = model.with.nickname;
                        } else {
                            name_age = model.with.nickname + ", " + model.with.age;
                        }
                        ((ItemViewHolder) holder).tv_name_age
                                .setText(name_age);

                        ((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The status is checked when tapped rather than when bound, so the
                                // listener is attached to every partner row but acts only for
                                // partners whose status is not 1.
                                if (model.with.status != 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityUserPage.class);
                                    intent.putExtra("user_id", model.with.user_id);
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                    ((ItemViewHolder) holder).layout_item
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // a conversation with no partner opens no chat
                                    if (model.with == null) {
                                        return;
                                    }
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityMessage.class);
                                    intent.putExtra("user_id", model.with.user_id);
                                    startActivity(intent);
                                }
                            });

                    // Zero unread hides the badge; counts from 1 to 99 are shown as they are.
                    if (model.unread_cnt == 0) {
                        ((ItemViewHolder) holder).tv_count
                                .setVisibility(View.GONE);
                    } else {
                        ((ItemViewHolder) holder).tv_count
                                .setVisibility(View.VISIBLE);
                        // Counts above 99 are capped in the text, so 150 unread is shown as "99".
                        if (model.unread_cnt > 99) {
                            ((ItemViewHolder) holder).tv_count.setText("99");
                        } else {
                            ((ItemViewHolder) holder).tv_count
                                    .setText(String.valueOf(model.unread_cnt));
                        }
                    }
                    if (model.last_message != null) {
                        // A last message that CheckMessageType rates as 2 is shown as the
                        // bracketed photo label instead of its raw text.
                        if (MarketUtils.CheckMessageType(model.last_message.message) == 2) {
                            ((ItemViewHolder) holder).tv_content
                                    .setText("[ " + getResources().getString(R.string.photo) + " ]");
                        } else {
                            ((ItemViewHolder) holder).tv_content
                                    .setText(model.last_message.message);
                        }

                        ((ItemViewHolder) holder).tv_time
                                .setText(MarketUtils.CompareDate(model.last_message.time));
                    }

                    ((ItemViewHolder) holder).tv_delete
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setIcon(R.mipmap.ic_dialog_cry);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Ordinary rows are deleted through DeleteMessage,
                                            // passing the partner's user_id for the local
                                            // database.
                                            DeleteMessage(model.conv_id, model.with.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                }
            }
        }

    }

    /**
     * Moves to the next page before querying; for example, with page 2 loaded, this asks for page
     * 3, and if that fails the append path sets page back to 2.
     */
    @Override
    public void onUpLoad() {
        mIsRefreshing = true;
        flashtype = 3;
        page++;
        QueryMessage();
    }

    /**
     * Starts over from page 1 on the replace path; the current rows stay on screen until the
     * response replaces them.
     */
    @Override
    public void onRefresh() {
        mIsRefreshing = true;
        flashtype = 4;
        page = 1;
        QueryMessage();
    }

    /**
     * Handles the two actions registered in onCreateView while the fragment's view exists.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ts.transer.refreshmessage")) {
                // A refresh broadcast reuses the replace path without the loading dialog, from
                // the first page.
                flashtype = 4;
                page = 1;
                QueryMessage();
            } else if (action.equals("com.ts.transer.blockuser")) {
                // A missing extra reads as 0 for both the user id and the blocked flag.
                int user_id = intent.getIntExtra("user_id", 0);
                int is_blocked = intent.getIntExtra("is_blocked", 0);
                if (messageInfoList != null && messageInfoList.size() > 0) {
                    for (int i = 0; i < messageInfoList.size(); i++) {
                        MessageInfo model = messageInfoList.get(i);
                        // Only the first row whose partner has this user_id is updated, and rows
                        // with no partner are skipped.
                        if (model.with != null && model.with.user_id == user_id) {
                            model.with.is_blocked = is_blocked;
                            break;
                        }
                    }
                }
                // The server leaves a blocked member's conversation out: the list follows.
                if (is_blocked == 1) {
                    flashtype = 4;
                    page = 1;
                    QueryMessage();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The match strip is the only view that registers this handler.
        if (v == layout_matchs) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMatchs.class);
            // The match list is passed whole as a Serializable extra, so the cast requires the
            // list held in matchList to be serializable.
            intent.putExtra("list", (Serializable) matchList);
            startActivity(intent);
        }
    }
}
