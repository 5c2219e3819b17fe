/*
 * A chat screen that shows either a conversation with one other user or, when the is_system_msg
 * extra is 1, the list of system messages. In chat mode, onCreate asks the server for the
 * conversation id and then fetches that user's messages, passing the smallest locally stored id.
 * It writes the result into DbMessage and reads it back 20 rows per page, with pull-down loading
 * older pages. messageInfoList_temp holds the loaded rows newest first; initData_show rebuilds
 * messageInfoList oldest first for MyMessageAdapter, and each new, received or older message goes
 * through that rebuild. Sent messages travel over WsManagerNew and carry a reqId that later
 * matches the server reply to the local row, whose state goes from 0 (pending) to 1 (sent) or 2
 * (failed). A broadcast receiver adds incoming messages for the open conversation and runs the
 * block, unblock and report requests.
 */
package com.ts.transer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.common.WrapContentLinearLayoutManager;
import com.ts.transer.dbutils.DbMessage;
import com.ts.transer.model.MessageInfo;
import com.ts.transer.model.MessageInfoSub;
import com.ts.transer.model.MessageInfoSubList;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.recyclerview.SwipeRecyclerView;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.utils.AndroidUtils;
import com.ts.transer.utils.CircleTransform;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.PictureCompressUtil;
import com.ts.transer.websocket.ICallback;
import com.ts.transer.websocket.WsManagerNew;
import com.ts.transer.websocket.WsSendInfo;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements View.OnClickListener for the picture button and
 * SwipeRecyclerView.OnRefreshAndLoadListener so that pulling down loads the next older page from
 * the local database.
 */
public class ActivityMessage extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener{

    private LinearLayout layout_bottom_1;
    private EditText et_content;
    private SwipeRecyclerView listview;
    private SwipeRefreshLayout mSwipeRefreshWidget;

    /**
     * The other user as returned in data.with by QueryMessageInfo; it stays null until that call
     * succeeds, so the focus, click, title-bar and avatar code checks it before use.
     */
    private UserInfo userInfo;
    private MyBroadcastReciver myReceiver;
    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * Created lazily the first time there are rows to show; later changes call
     * notifyDataSetChanged on it instead.
     */
    private MyMessageAdapter messageAdapter;
    /**
     * Display list in oldest-first order, read directly by the adapter; initData_show replaces it
     * with a new list each time, so no other code should keep a reference to an older instance.
     */
    private List<MessageInfoSub> messageInfoList;
    /**
     * Newest-first working list: sent and received messages are inserted at index 0, and older
     * pages are appended at the end, before initData_show reverses it for display.
     */
    private List<MessageInfoSub> messageInfoList_temp;
    /**
     * Screen width in pixels, used by the adapter to size text bubbles and pictures.
     */
    private int ScreenWidth;
    private Context mContext;
    private DbMessage dbMessage;
    private ImageView img_send_pic;
    /**
     * Request codes handed to the image picker and matched again in onActivityResult.
     */
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;

    /**
     * 0 selects the chat flow (QueryConvId), 1 the system flow (QueryMessageInfo_System); 1 also
     * hides the input bar and disables sending and the title-bar dialog.
     */
    private int is_system_msg = 0;  //是否是系统消息
    /**
     * Taken from the intent; 0 is the default when the extra is missing and hides the input bar in
     * initView.
     */
    private int user_id = 0;  //聊天用户id
    private int conv_id = 0;  //聊天室id

    /**
     * can_message comes from the intent and can_reply from the server reply; either one set to 1
     * lets the user type and send pictures without the VIP check.
     */
    private int can_message = 0 ;  //是否可以发消息
    private int can_reply = 0 ;  //是否可以回复

    /**
     * Own avatar URL read from shared preferences and drawn on the user's own bubbles.
     */
    private String photo_url_me= ""; //自己头像

    /**
     * initParam runs first because initView and the branch at the end of this method read
     * is_system_msg and user_id. requestWindowFeature must precede setContentView, as Android
     * requires, and the ActivityBase header setters are called before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //主题布局，顶部布局和底部布局功能
        initParam();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message);
        RelativeLayout container = findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.ic_more);
        super.onCreate(savedInstanceState);

        //页面初始化开始
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);

        dbMessage = new DbMessage(mContext);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Pixel width of the default display; the adapter fields that depend on it are computed
        // when the adapter is first constructed, which happens after this assignment.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        // The receiver takes the three actions handled in MyBroadcastReciver.onReceive; it is
        // registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's lifetime.
        myReceiver = new ActivityMessage.MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ts.transer.messagedetail");
        intentFilter.addAction("com.ts.transer.userpage_block");
        intentFilter.addAction("com.ts.transer.userpage_report");
        MarketUtils.registerReceiverNotExported(mContext, myReceiver, intentFilter);

        // Both lists start empty so the adapter, SendMessage and the receiver can work on them
        // before any server data arrives.
        messageInfoList = new ArrayList<>();
        messageInfoList_temp = new ArrayList<>();

        // An empty string means no avatar is loaded for the user's own bubbles.
        photo_url_me = sp.getString("photo_url", "");

        //其它功能
        initView();
        // Chat mode needs the conversation id before messages can be loaded, so it goes through
        // QueryConvId; system mode loads its list directly with no database paging.
        if(is_system_msg == 0) {
            QueryConvId();
        }else if(is_system_msg == 1){
            QueryMessageInfo_System();
        }

        //初始化图片加载器
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    /**
     * Each missing extra falls back to 0: chat mode, no user (which hides the input bar) and no
     * free messaging.
     */
    private void initParam(){
        user_id = getIntent().getIntExtra("user_id",0);
        is_system_msg = getIntent().getIntExtra("is_system_msg",0);
        can_message = getIntent().getIntExtra("can_message",0);
    }

    private void initView(){
        layout_bottom_1 = findViewById(R.id.layout_bottom_1);
        et_content = findViewById(R.id.et_content);
        img_send_pic = findViewById(R.id.img_send_pic);
        img_send_pic.setOnClickListener(this);

        mSwipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
        listview = findViewById(R.id.listview);

        // Sets the pull-down indicator colours and places it 50 dp below the top, converted to
        // pixels for the current display.
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget.setProgressViewOffset(true,-50,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // The list forwards pull-down events from mSwipeRefreshWidget to this activity's
        // onRefresh.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget,this);
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());

        // Returning true consumes the touch, so the list cannot be scrolled while an older page is
        // loading and mIsRefreshing is set.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });

        // On focus in chat mode, with the user loaded: a status of 8 or 9 shows the
        // disable_account_tip_1 toast and moves focus to the title so the input loses it.
        // Otherwise the empty branches keep focus in the input when any one condition holds:
        // can_message, can_reply, own is_vip preference, a match, or a VIP other user who has
        // already sent. If none holds, the user is sent to ActivityPayVIP or, when
        // CheckSupportGooglePlay is false, shown a dialog that cannot be dismissed by cancelling.
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    if(is_system_msg == 0) {
                        if(userInfo != null) {
                            if (userInfo.status == 8 || userInfo.status == 9) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                                // Making the title focusable and requesting focus takes focus away
                                // from et_content.
                                tv_title.setFocusable(true);
                                tv_title.setFocusableInTouchMode(true);
                                tv_title.requestFocus();
                            } else {
                                if(can_message == 1){

                                }else if(can_reply == 1){

                                }else if(sp.getInt("is_vip", 0) == 1){

                                }else if(userInfo.is_match == 1){

                                }else if(userInfo.is_vip == 1 && userInfo.is_other_side_sent == 1){

                                }else{
                                    // The VIP payment screen is opened at index 0 only when
                                    // MarketUtils reports Google Play support; otherwise a dialog
                                    // with the zhifu_tip text is shown.
                                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                                        Intent intent = new Intent();
                                        intent.setClass(mContext, ActivityPayVIP.class);
                                        intent.putExtra("index", 0);
                                        startActivity(intent);
                                        tv_title.setFocusable(true);
                                        tv_title.setFocusableInTouchMode(true);
                                        tv_title.requestFocus();
                                    } else {
                                        Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                                        builder_1.setCannel(false);
                                        builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                                        builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tv_title.setFocusable(true);
                                                tv_title.setFocusableInTouchMode(true);
                                                tv_title.requestFocus();
                                                dialog.dismiss();
                                            }
                                        });
                                        builder_1.create().show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reads the trimmed text; an all-space entry counts as empty.
                String content = et_content.getEditableText().toString().trim();
                // Returning true marks the action handled with nothing sent; returning false after
                // SendMessage lets the default editor action run.
                if (content.equals("")) {
                    return true;
                } else {
                    if(is_system_msg == 0) {
                        SendMessage(content);
                    }
                    return false;
                }
            }
        });

        // A system list or a missing user id has no one to write to, so the input bar is removed
        // from the layout.
        if (is_system_msg == 1 || user_id == 0) {
            layout_bottom_1.setVisibility(View.GONE);
        }
    }

    /**
     * Chat titles read "nickname, age" from userInfo, so this must run only after userInfo is set;
     * system mode uses the system string.
     */
    private void setView_title(){
        if(is_system_msg == 0){
            super.ShowTopTitle(userInfo.nickname+", "+userInfo.age);
        }else if(is_system_msg == 1){
            super.ShowTopTitle(getResources().getString(R.string.system));
        }
    }

    /**
     * Step one of the chat flow: fetch the conversation id, then the smallest message id stored
     * locally for it, then QueryMessageInfo. A failure closes the screen, since nothing can be
     * loaded without the id.
     */
    private void QueryConvId(){
        ApiClient.getApiService().QueryConvId(token,user_id).enqueue(new BaseCallback<MessageInfo>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfo>> call, MessageInfo data) {
                if(data != null){
                    conv_id = data.conv_id;
                    // The DbMessage result is narrowed from long to int to match the request
                    // parameter.
                    min_id = (int)dbMessage.selectMinIdByUserId(user_id,conv_id);
                    QueryMessageInfo();
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfo>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfo>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
                finish();
            }
        });

    }

    /**
     * min_id is sent to the server; total is not read here; page is 1-based and advances by one on
     * each pull-down; per_page sets the local page size.
     */
    private int min_id = 0;
    private int total = 0;
    private int page = 1;
    private int per_page = 20;
    private int flash_type = 1;  //1-首次加载  3-下拉加载更多本地数据
    /**
     * Requests page 1 with a size of 9999 for this user and min_id, so one call brings the whole
     * server list. On success, the other user, conversation id and can_reply are taken from the
     * reply, the title is set, the chat is marked read, the rows are stored, and the first local
     * page is shown. A null body still shows local data; a failed call only stops the loading
     * dialog.
     */
    private void QueryMessageInfo(){
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().QueryMessageSubList(token,1,9999,user_id,min_id).enqueue(new BaseCallback<MessageInfoSubList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                if(data != null){
                    // These replace the values from QueryConvId and the intent defaults, and the
                    // title, input gating and adapter read them from here on.
                    conv_id = data.conv_id;
                    userInfo = data.with;
                    can_reply = data.can_reply;
                    setView_title();
                    MarkRead();
                    if(data.list != null && data.list.size() >0){
                        // Rows are stamped with user, conversation, direction and formatted time
                        // before storage so later local queries can filter and show them.
                        dbMessage.insertMessageListBySql(initData_insert(data.list));
                    }
                    QueryMessageInfoLocal();
                }else{
                    // With no user id the title falls back to the support string, because
                    // setView_title needs userInfo.
                    if(user_id == 0){
                        ShowTopTitle(getResources().getString(R.string.support));
                    }
                    QueryMessageInfoLocal();
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfoSubList>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfoSubList>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * System mode skips the database: the server list is stamped, reversed and shown in one step.
     * The refresh flags are cleared on both success and failure because onRefresh in this mode
     * does no loading of its own.
     */
    private void QueryMessageInfo_System(){
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().QuerySystemMessageList(token).enqueue(new BaseCallback<MessageInfoSubList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                if(data != null){
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    setView_title();
                    if(data.list != null && data.list.size() >0) {
                        initData_show(initData_insert(data.list));
                        messageAdapter = new MyMessageAdapter();
                        listview.setAdapter(messageAdapter);
                        // Position messageInfoList.size() lies just past the last message, where
                        // getItemViewType places the extra footer or blank row, so this scrolls to
                        // the bottom of the list.
                        listview.scrollToPosition(messageInfoList.size());
                    }
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfoSubList>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfoSubList>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                mIsRefreshing = false;
                mSwipeRefreshWidget.setRefreshing(false);
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * On success it broadcasts com.ts.transer.refreshmessage so other screens listening for that
     * action can update their message lists.
     */
    private void MarkRead(){
        ApiClient.getApiService().markRead(token,conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                Intent intent = new Intent();
                intent.setAction("com.ts.transer.refreshmessage");
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Reads page `page` of per_page rows for this user and conversation from DbMessage, newest
     * first. When flash_type is 1 (first load) the page becomes the working list, a new adapter is
     * set and the view jumps to the newest message. When flash_type is 3 (pull-down) the older
     * rows go at the end of the working list and the spinner stops. In either mode an empty page
     * disables pull-down for good, since there is nothing older.
     */
    private void QueryMessageInfoLocal(){
        List<MessageInfoSub> tempList = dbMessage.selectMessageInfoByUserId(user_id,conv_id,page,per_page);
        if(flash_type == 1){
            if(tempList != null && tempList.size() > 0){
                messageInfoList_temp = tempList;
                initData_show(messageInfoList_temp);
                messageAdapter = new MyMessageAdapter();
                listview.setAdapter(messageAdapter);
                listview.scrollToPosition(messageInfoList.size());
            }else{
                mSwipeRefreshWidget.setEnabled(false);
            }
        }else if(flash_type == 3){
            mIsRefreshing = false;
            mSwipeRefreshWidget.setRefreshing(false);
            if(tempList != null && tempList.size() > 0){
                for(int i=0;i<tempList.size();i++){
                    messageInfoList_temp.add(tempList.get(i));
                }
                initData_show(messageInfoList_temp);
                if(messageAdapter != null){
                    messageAdapter.notifyDataSetChanged();
                    // Keeps the message that was on top before the load in view. With 20 rows
                    // shown and a full older page of 20 loaded on page 2, size is 40 and the
                    // target is 40 - (2-1)*20 = 20, the old top. With only 5 older rows, size 25
                    // gives 25 - 20 = 5, again the old top, which now follows the 5 new rows.
                    listview.scrollToPosition(messageInfoList.size()-(page-1)*per_page);
                }
            }else{
                mSwipeRefreshWidget.setEnabled(false);
            }
        }
    }

    //数据保存
    private List<MessageInfoSub> initData_insert(List<MessageInfoSub> dataList){
        // Stamps each row in place and returns the same objects in a new list: state 1 (already on
        // the server), this user and conversation, msg_type 2 when the other user sent it and 1
        // when it was sent to them. A row matching neither keeps its msg_type. The time in seconds
        // becomes the yyyy/MM/dd HH:mm:ss text in addtime, using the device time zone.
        List<MessageInfoSub> tempList = new ArrayList<MessageInfoSub>();
        for(int i=0;i<dataList.size();i++){
            final MessageInfoSub model = dataList.get(i);
            model.user_id = user_id;
            model.state = 1;
            model.conv_id = conv_id;
            if(model.from_id == user_id){
                model.msg_type = 2;
            }else if(model.to_id == user_id){
                model.msg_type = 1;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The L suffix keeps seconds times 1000 in long arithmetic before building the Date.
            Date dt = new Date(model.time * 1000L);
            model.addtime = sdf.format(dt);
            tempList.add(model);
        }

        return tempList;
    }

    //数据显示
    private void initData_show(List<MessageInfoSub> dataList){
        // First pass: walks the newest-first input from the end, so messageInfoList comes out
        // oldest first. Each picture message (CheckMessageType 2) with an hour difference from now
        // over 24 is rewritten, in the database and in memory, to the pic_before1 text, which the
        // adapter shows as an expired picture. Rows whose addtime fails to parse are left
        // unchanged.
        messageInfoList = new ArrayList<>();
        for(int i=dataList.size()-1;i>=0;i--){
            messageInfoList.add(dataList.get(i));
            final MessageInfoSub model = dataList.get(i);
            if(MarketUtils.CheckMessageType(model.message) == 2){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try{
                    Date begin_date = sdf.parse(model.addtime);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);
                    Date end_date = new Date();
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);
                    long diff = MarketUtils.dateDiff("hh",begin_calendar,end_calendar);
                    if(diff > 24){
                        //图片超过24小时，标记为过期
                        dbMessage.updateMessageContent(getResources().getString(R.string.pic_before1), model.id);
                        model.message = getResources().getString(R.string.pic_before1);
                    }
                }catch (Exception e){
                }
            }
        }

        // Second pass marks which rows show a time header: the first row, then any row more than
        // 10 minutes after the last row that showed one. With rows at 10:00, 10:05, 10:12 and
        // 10:20, the flags are shown, hidden, shown (12 minutes after 10:00) and hidden (8 minutes
        // after 10:12).
        String tempDate = "";
        for(int i=0;i<messageInfoList.size();i++){
            MessageInfoSub model = messageInfoList.get(i);
            if(tempDate.equals("")){
                tempDate = model.addtime;
                model.show_time = true;
            }else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try{
                    Date begin_date = sdf.parse(tempDate);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);
                    Date end_date = sdf.parse(model.addtime);
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);
                    long diff = MarketUtils.dateDiff("mi",begin_calendar,end_calendar);
                    // The gap is measured from the last row that showed its time, not from the
                    // previous row, so a long run of messages a few minutes apart still gets a
                    // header about every 10 minutes.
                    if(diff > 10){
                        tempDate = model.addtime;
                        model.show_time = true;
                    }else{
                        model.show_time = false;
                    }
                }catch (Exception e){
                }
            }
        }
    }

    //发送消息
    private void SendMessage(String content){
        // Sends text through the socket and shows it at once as a pending row. The request id is
        // the current uptime in milliseconds, since getAndIncrement returns the starting value;
        // the same id goes into the local row so replies and failures can find it.
        WsSendInfo model = new WsSendInfo();
        model.type = "chat";
        model.to_id = String.valueOf(user_id);
        model.text = content;
        model.reqCount = 1;
        AtomicLong seqId =new AtomicLong(SystemClock.uptimeMillis());
        final long tempId = seqId.getAndIncrement();
        model.reqId = tempId;
        // The reply carries the server message id as "id" and the echoed request id as "_id".
        // Success stores the server id against that request id in DbMessage, marks the matching
        // displayed row sent and broadcasts refreshmessage. On failure, only the text "error"
        // marks the row failed, in memory and in the database; any other text is shown as a toast
        // and leaves the row pending.
        WsManagerNew.getInstance().sendReq(model, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                try{
                    final JSONObject jsonObject = new JSONObject(String.valueOf(o));
                    int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                    long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0L);
                    dbMessage.updateMessageInfo(msg_id, reqId);
                    for(int i=0;i<messageInfoList.size();i++){
                        MessageInfoSub model = messageInfoList.get(i);
                        if(model.reqId == reqId){
                            model.state = 1;
                            break;
                        }
                    }
                    if(messageAdapter != null){
                        messageAdapter.notifyDataSetChanged();
                    }

                    Intent intent = new Intent();
                    intent.setAction("com.ts.transer.refreshmessage");
                    mContext.sendBroadcast(intent);
                }catch (Exception e){
                }
            }

            @Override
            public void onFail(WsSendInfo sendInfo ,String msg) {
                if(msg.equals("error")){
                    for(int i=0;i<messageInfoList.size();i++){
                        MessageInfoSub model = messageInfoList.get(i);
                        if(model.reqId == sendInfo.reqId){
                            model.state = 2;
                            dbMessage.updateMessageStateByReqId(model.reqId,2);
                            break;
                        }
                    }
                    if(messageAdapter != null){
                        messageAdapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
                }
            }
        }, 10*1000L);

        // The optimistic row has id 0 until the server reply supplies one, msg_type 1 so it draws
        // on the right, and state 0 so the adapter shows a progress bar.
        final MessageInfoSub messageInfo = new MessageInfoSub();
        messageInfo.id = 0;
        messageInfo.reqId = tempId;
        messageInfo.user_id = user_id;
        messageInfo.conv_id = conv_id;
        messageInfo.msg_type = 1;
        messageInfo.message = content;
        long time = System.currentTimeMillis()/1000;
        messageInfo.time = time;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dt = new Date( time * 1000L);
        messageInfo.addtime = sdf.format(dt);
        messageInfo.state = 0;
        dbMessage.insertMessageInfoBySql(messageInfo);
        // Index 0 is the newest position in the working list; initData_show then rebuilds the
        // display list and the time headers, including this row.
        messageInfoList_temp.add(0,messageInfo);
        initData_show(messageInfoList_temp);
        // The first message of an empty conversation has no adapter yet, so one is created here.
        if(messageAdapter == null){
            messageAdapter = new MyMessageAdapter();
            listview.setAdapter(messageAdapter);
        }else{
            messageAdapter.notifyDataSetChanged();
        }
        listview.scrollToPosition(messageInfoList.size());
        et_content.setText("");
    }

    //拉黑
    private void BlockUser(){
        // On success it broadcasts com.ts.transer.blockuser with is_blocked 1 and the user id,
        // then sets userInfo.is_blocked so the receiver and the title-bar dialog see the new state
        // without a reload.
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().BlockUser(token,user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.ts.transer.blockuser");
                intent.putExtra("is_blocked",1);
                intent.putExtra("user_id",user_id);
                mContext.sendBroadcast(intent);
                userInfo.is_blocked = 1;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Mirror of BlockUser: the broadcast carries is_blocked 0 and userInfo is updated to match.
     */
    private void UnBlockUser(){
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().UnBlockUser(token,user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.ts.transer.blockuser");
                intent.putExtra("is_blocked",0);
                intent.putExtra("user_id",user_id);
                mContext.sendBroadcast(intent);
                userInfo.is_blocked = 0;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    //举报
    private void ReportUser(){
        // Sends the report and shows a success toast; no local state changes.
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().ReportUser(token,user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }


    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * The user menu opens only in chat mode once QueryMessageInfo has supplied the conversation id
     * and userInfo, and it receives the current block state.
     */
    @Override
    public void TopRightButtonClick() {
        if(is_system_msg == 0) {
            if(conv_id != 0 && userInfo != null) {
                Dialog_OperateUser.Builder builder = new Dialog_OperateUser.Builder(mContext, userInfo.is_blocked);
                builder.setCannel(true);
                builder.create().show();
            }
        }
    }

    /**
     * Back closes the screen directly and returns true so the key is not handled again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Same gating as the input's focus listener, but a permitted user goes on to the permission
     * check and picture picker, and the fallback dialog here can be cancelled. The API 23
     * annotation is required because checkAndRequestPermission carries it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        if(v == img_send_pic){
            if(is_system_msg == 0 && userInfo != null) {
                if (userInfo.status == 8 || userInfo.status == 9) {
                    Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                } else {
                    if(can_message == 1){
                        checkAndRequestPermission();
                    }else if(can_reply == 1){
                        checkAndRequestPermission();
                    }else if(sp.getInt("is_vip", 0) == 1){
                        checkAndRequestPermission();
                    }else if(userInfo.is_match == 1){
                        checkAndRequestPermission();
                    }else if(userInfo.is_vip == 1 && userInfo.is_other_side_sent == 1){
                        checkAndRequestPermission();
                    }else {
                        if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityPayVIP.class);
                            intent.putExtra("index", 0);
                            startActivity(intent);
                            tv_title.setFocusable(true);
                            tv_title.setFocusableInTouchMode(true);
                            tv_title.requestFocus();
                        } else {
                            Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
                            builder_1.setCannel(true);
                            builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
                            builder_1.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder_1.create().show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects whichever of the read-storage, camera and write-storage permissions are missing. If
     * none are missing the picker opens at once; otherwise only the missing ones are requested,
     * and onRequestPermissionsResult reopens the flow. Below API 23 the picker opens without a
     * runtime check.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查该权限是否已经获取
            List<String> lackedPermission = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // 权限都已经有了，那么直接选择图片
            if (lackedPermission.size() == 0) {
                choisePicture();
            }
            // 否则，申请缺少的权限
            else {
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }else{
            choisePicture();
        }
    }
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Offers the camera, without cropping, or the gallery list limited to one image. Each choice
     * starts the picker with its own request code, and the result comes back in onActivityResult.
     */
    private void choisePicture(){
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false)
                        .build();
                ISNav.getInstance().toCameraActivity(ActivityMessage.this, config, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISListConfig config = new ISListConfig.Builder()
                        .multiSelect(true)
                        .rememberSelected(false)
                        .statusBarColor(Color.parseColor("#5BCEF9"))
                        .titleBgColor(Color.parseColor("#5BCEF9"))
                        .needCamera(false)
                        .maxNum(1)
                        .build();
                ISNav.getInstance().toListActivity(ActivityMessage.this, config, REQUEST_LIST_CODE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * True from the start of a pull-down load until QueryMessageInfoLocal or the system callbacks
     * clear it; the list's touch listener blocks touches while it is set.
     */
    private boolean mIsRefreshing = false;
    /**
     * Loading at the bottom is not used: the newest messages are already shown and older ones come
     * in through onRefresh.
     */
    @Override
    public void onUpLoad() {

    }

    @Override
    public void onRefresh() {
        // The page counter advances before the read, and the local read runs synchronously, so the
        // spinner stops inside QueryMessageInfoLocal.
        if(is_system_msg == 0) {
            flash_type = 3;
            page++;
            mIsRefreshing = true;
            QueryMessageInfoLocal();
        }else if(is_system_msg == 1){
            // all system messages are shown already: nothing older to load
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    /**
     * The gallery returns a "result" string list and only its first path is used; the camera
     * returns one "result" string. Cancelled or empty results send nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            if(pathList != null && pathList.size() > 0){
                OperatePicture(pathList.get(0));
            }
        } else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            OperatePicture(path);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens only when every requested permission was granted; any denial leaves the
        // screen as it was.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            boolean is_all = true;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    is_all = false;
                    break;
                }
            }
            if(is_all){
                choisePicture();
            }
            return;
        }
    }

    /**
     * Loads the file, scales it through PictureCompressUtil.ratio with 500 by 500 bounds, encodes
     * it as base64 and sends it as a chat message prefixed with the pic_before string. The adapter
     * later strips that prefix by its length. Any exception drops the picture without feedback.
     */
    private void OperatePicture(String path){
        try {
            Bitmap bitmap = MarketUtils.openImage(path);
            PictureCompressUtil util = new PictureCompressUtil();
            Bitmap bitmap1 = util.ratio(bitmap, 500F, 500F);
            String base64Str = MarketUtils.bitmapToBase64(bitmap1);
            SendMessage(getResources().getString(R.string.pic_before)+base64Str);
        }catch (Exception e){

        }
    }


    /**
     * Own messages (msg_type 1) use the right-hand layout and all others the left; the last
     * adapter position is an extra row, a footer when isFullScreen is set and an empty TextView
     * otherwise.
     */
    public class MyMessageAdapter extends SwipeRecyclerViewAdapter {

        /**
         * Counts only messages; the extra last row is accounted for in getItemViewType.
         */
        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        private static final int TYPE_FOOTER  = 1;  //说明是带有Footer的
        private static final int TYPE_NULL  = -1;
        /**
         * TYPE_ITEM_1 goes with any msg_type other than 1, TYPE_ITEM_2 with msg_type 1.
         */
        protected static final int TYPE_ITEM_1  = 10; //对方的消息
        protected static final int TYPE_ITEM_2  = 11; //自己的消息

        /**
         * Max width of an own text bubble while it is pending or failed. On a 1080 px screen at
         * density 3: (1080 - 60) * 0.8 = 816, minus 105 for 35 dp, gives 711 px.
         */
        private int tempWidth = (int) ((ScreenWidth - MarketUtils.dip2px(mContext,20))*0.8)-MarketUtils.dip2px(mContext,35);
        /**
         * Placeholder width for expired or unreadable pictures, 40% of the screen, for example 432
         * px on a 1080 px screen; placeholders are 1.22 times as tall, so 527 px.
         */
        private int picMaxWidth = (int)(ScreenWidth * 0.4);

        /**
         * The extra last row is checked first; positions before it map to a message, so
         * messageInfoList is never indexed out of range.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (!isFullScreen && position + 1 == getItemCount()) {
                type = TYPE_NULL;
            }else if(isFullScreen && position + 1 == getItemCount()) {
                type = TYPE_FOOTER;
            }else{
                final MessageInfoSub model = messageInfoList.get(position);
                if(model.msg_type == 1){
                    type = TYPE_ITEM_2;
                }else{
                    type = TYPE_ITEM_1;
                }
            }

            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if(viewType == TYPE_FOOTER) {
                // The footer holder is also kept in footerHolder, a field set here but not
                // declared in this class.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            }else if(viewType == TYPE_NULL){
                holder = new NullViewHolder(new TextView(parent.getContext()));
            }else if(viewType == TYPE_ITEM_1){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_1(view);
            }else if(viewType == TYPE_ITEM_2){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_2(view);
            }

            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // The footer's footerRiv view is hidden.
                h.footerRiv.setVisibility(View.GONE);
            }
            else if (holder instanceof ItemViewHolder_1) {
                final MessageInfoSub model = messageInfoList.get(position);
                if (model.show_time) {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.GONE);
                }

                // The other user's avatar is loaded only when the profile is known and its status
                // is neither 8 nor 9; otherwise the image view keeps its layout default or a
                // recycled image.
                if (userInfo != null && userInfo.status != 8 && userInfo.status != 9) {
                    if (userInfo.photo_url != null && !userInfo.photo_url.equals("")) {
                        Picasso.with(mContext).load(userInfo.photo_url)
                                .placeholder(R.mipmap.head_default)
                                .transform(new CircleTransform())
                                .into(((ItemViewHolder_1) holder).img_head);
                    }
                }

                // In system mode the app launcher icon replaces the avatar.
                if(is_system_msg == 1){
                    Picasso.with(mContext).load(R.mipmap.ic_launcher)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder_1) holder).img_head);
                }

                ((ItemViewHolder_1) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the profile needs a loaded user in chat mode, and status 8 or 9
                        // shows the same toast as the input check instead.
                        if (userInfo != null && is_system_msg == 0) {
                            if (userInfo.status == 8 || userInfo.status == 9) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserPage.class);
                                intent.putExtra("user_id", user_id);
                                intent.putExtra("nickname",userInfo.nickname);
                                startActivity(intent);
                            }
                        }
                    }
                });

                // Type 1 text is rendered as HTML. Any other type is treated as a picture: text
                // containing pic_before1 is shown as expired, and the rest is decoded from base64
                // after removing the pic_before prefix.
                if (MarketUtils.CheckMessageType(model.message) == 1) {
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.GONE);
                    ((ItemViewHolder_1) holder).tv_content.setText(Html.fromHtml(model.message));
                } else {
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.VISIBLE);
                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) {
                        //图片已过期
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(picMaxWidth, (int)(picMaxWidth * 1.22));
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params);
                        ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    }else {
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.GONE);
                        // The substring assumes the message begins with the pic_before text, as
                        // OperatePicture builds it, and skips exactly that many characters.
                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));
                        if(bitmap != null){
                            int tempW = bitmap.getWidth();
                            int tempH = bitmap.getHeight();
                            // MarketUtils derives the display size from the screen width and the
                            // bitmap's own dimensions.
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, tempW, tempH);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_1) holder).img_picture.setLayoutParams(params);
                            ((ItemViewHolder_1) holder).img_picture.setImageBitmap(bitmap);
                            ((ItemViewHolder_1) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityShowPicture.class);
                                    // The full message, prefix included, goes to the viewer.
                                    intent.putExtra("base64Pic",model.message);
                                    startActivity(intent);
                                }
                            });
                        }else {
                            //图片解析失败
                            ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(picMaxWidth, (int)(picMaxWidth * 1.22));
                            ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params);
                            ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            }
            else if (holder instanceof ItemViewHolder_2) {
                final MessageInfoSub model = messageInfoList.get(position);
                if (model.show_time) {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.GONE);
                }

                if (photo_url_me != null && !photo_url_me.equals("")) {
                    Picasso.with(mContext).load(photo_url_me)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder_2) holder).img_head);
                }

                // State 0 shows a progress bar, 2 an error icon that retries the send on tap, 1
                // neither. The narrower max width from tempWidth is applied only in states 0 and
                // 2, making room for the icon.
                if (model.state == 0) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);
                } else if (model.state == 1) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                } else if (model.state == 2) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);
                    ((ItemViewHolder_2) holder).img_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row is shown as pending again before the resend, and the same
                            // reqId is reused, so the server reply and DbMessage.updateMessageInfo
                            // can match the stored row.
                            model.state = 0;
                            messageAdapter.notifyDataSetChanged();
                            WsSendInfo sendInfo = new WsSendInfo();
                            sendInfo.type = "chat";
                            sendInfo.to_id = String.valueOf(user_id);
                            sendInfo.text = model.message;
                            sendInfo.reqCount = 1;
                            sendInfo.reqId = model.reqId;
                            WsManagerNew.getInstance().sendReq(sendInfo, new ICallback() {
                                @Override
                                public void onSuccess(Object o) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(String.valueOf(o));
                                        int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                                        long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0L);
                                        dbMessage.updateMessageInfo(msg_id, reqId);
                                        model.state = 1;
                                        if (messageAdapter != null) {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFail(WsSendInfo sendInfo, String msg) {
                                    // Only the text "error" marks the row failed again, and that
                                    // change is made in memory only; other failure texts leave it
                                    // pending.
                                    if (msg.equals("error")) {
                                        model.state = 2;
                                        if (messageAdapter != null) {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }, 10 * 1000L);
                        }
                    });
                }

                if (MarketUtils.CheckMessageType(model.message) == 1) {
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).tv_content.setText(Html.fromHtml(model.message));
                } else {
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.VISIBLE);
                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) {
                        //图片已过期
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(picMaxWidth, (int)(picMaxWidth * 1.22));
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params);
                        ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    }else {
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.GONE);
                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));
                        if(bitmap != null){
                            int tempW = bitmap.getWidth();
                            int tempH = bitmap.getHeight();
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, tempW, tempH);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_2) holder).img_picture.setLayoutParams(params);
                            ((ItemViewHolder_2) holder).img_picture.setImageBitmap(bitmap);

                            ((ItemViewHolder_2) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A picture on the user's own side opens full size only once
                                    // the send has succeeded.
                                    if(model.state == 1){
                                        Intent intent = new Intent();
                                        intent.setClass(mContext, ActivityShowPicture.class);
                                        intent.putExtra("base64Pic",model.message);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }else {
                            //图片解析失败
                            ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(picMaxWidth, (int)(picMaxWidth * 1.22));
                            ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params);
                            ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            }
        }

        /**
         * Holder for own messages; unlike ItemViewHolder_1 it also holds the send progress bar and
         * the retry icon.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_error;
            public ProgressBar progressBar;
            public ImageView img_head;
            public LinearLayout layout_text;
            public LinearLayout layout_picture;
            public CardView cardview_pic;
            public ImageView img_picture;
            public LinearLayout layout_picture_noinfo;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_2(View itemView) {
                super(itemView);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_content = itemView.findViewById(R.id.tv_content);
                img_error = itemView.findViewById(R.id.img_error);
                progressBar = itemView.findViewById(R.id.progressBar);
                img_head = itemView.findViewById(R.id.img_head);
                layout_text = itemView.findViewById(R.id.layout_text);
                layout_picture = itemView.findViewById(R.id.layout_picture);
                cardview_pic = itemView.findViewById(R.id.cardview_pic);
                img_picture = itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = itemView.findViewById(R.id.tv_msg_noinfo);
            }
        }

        /**
         * Holder for the other user's messages and for system messages.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_head;
            public LinearLayout layout_text;
            public LinearLayout layout_picture;
            public CardView cardview_pic;
            public ImageView img_picture;
            public LinearLayout layout_picture_noinfo;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_1(View itemView) {
                super(itemView);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_content = itemView.findViewById(R.id.tv_content);
                img_head = itemView.findViewById(R.id.img_head);
                layout_text = itemView.findViewById(R.id.layout_text);
                layout_picture = itemView.findViewById(R.id.layout_picture);
                cardview_pic = itemView.findViewById(R.id.cardview_pic);
                img_picture = itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = itemView.findViewById(R.id.tv_msg_noinfo);
            }
        }
    }

    /**
     * Handles three actions: a new incoming message, a block or unblock request from the user
     * menu, and a report request.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An incoming message is shown only if its sender is the user of this screen;
            // broadcasts for other senders are ignored here.
            if (action.equals("com.ts.transer.messagedetail")) {
                final int from_id = intent.getIntExtra("from_id", 0);
                final int message_id = intent.getIntExtra("message_id", 0);
                long time = intent.getLongExtra("time", 0L);
                String content = intent.getStringExtra("content");

                if(from_id == user_id) {
                    // The row is stored as received (msg_type 2) and already delivered (state 1),
                    // with the time in seconds converted as in initData_insert.
                    final MessageInfoSub messageInfo = new MessageInfoSub();
                    messageInfo.id = message_id;
                    messageInfo.reqId = 0L;
                    messageInfo.user_id = user_id;
                    messageInfo.conv_id = conv_id;
                    messageInfo.msg_type = 2;
                    messageInfo.message = content;
                    messageInfo.time = time;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date dt = new Date(time * 1000L);
                    messageInfo.addtime = sdf.format(dt);
                    messageInfo.state = 1;
                    dbMessage.insertMessageInfoBySql(messageInfo);
                    messageInfoList_temp.add(0,messageInfo);
                    initData_show(messageInfoList_temp);
                    if(messageAdapter == null){
                        messageAdapter = new MyMessageAdapter();
                        listview.setAdapter(messageAdapter);
                    }else{
                        messageAdapter.notifyDataSetChanged();
                        // The view follows the new message only if the user was already at the
                        // bottom, so reading older messages is not interrupted.
                        if(MarketUtils.isSlideToBottom(listview)){
                            listview.scrollToPosition(messageAdapter.getItemCount() - 1);
                        }
                    }
                    // The new message is marked read at once because the conversation is open.
                    MarkRead();
                }
            }
            // When the user is not blocked, blocking first needs confirmation in a dialog whose
            // block button is the negative one; when already blocked, the user is unblocked at
            // once without a dialog.
            if (action.equals("com.ts.transer.userpage_block")) {
                if (userInfo.is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMessage.this);
                    builder.setCannel(false);
                    builder.setIcon(R.mipmap.ic_dialog_cry);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(String.format(getResources().getString(R.string.block_content), userInfo.nickname));
                    builder.setNegativeButton(getResources().getString(R.string.block),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BlockUser();
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (userInfo.is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.ts.transer.userpage_report")) {
                // The report is sent straight away, with no confirmation.
                ReportUser();
            }
        }
    }
}
