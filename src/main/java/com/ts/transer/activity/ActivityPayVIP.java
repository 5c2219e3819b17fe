/*
 * Sells VIP plans through Google Play in steps that alternate between the server and the store.
 * onCreate builds the benefit pager and the three plan cards, then starts billing. Once billing
 * connects, GetVIPLevel fetches the server's plans, getPrice_premium asks the store for their
 * prices, and message 101 binds plans and prices to the cards as tags and text. Continue reads the
 * selected card's tag. RequestPay stores the server order id in trx_id and opens the store
 * purchase, and onProductPurchased sends the receipt with that id to VerifyGooglePay, which
 * broadcasts a refresh and closes the screen.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ts.transer.R;
import com.ts.transer.common.BillingManager;
import com.ts.transer.model.OrderInfo;
import com.ts.transer.model.PurchaseInfo;
import com.ts.transer.model.PurchaseInfoList;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * VIP purchase screen, the VIP twin of ActivityPayBoost. The optional int extra "index" is the
 * first benefit page shown: 0 chat, 1 who likes me, 2 filters.
 */
public class ActivityPayVIP extends ActivityBase implements View.OnClickListener {
    /**
     * Store details for the server's product ids, filled by getPrice_premium and read only by
     * message 101.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Plans from GetVIPLevel in server order; null until that call succeeds, and message 101 binds
     * them to cards only when there are exactly three.
     */
    private List<PurchaseInfo> purchaseVec_vip;
    /**
     * One pager page and one indicator dot per entry, so its size of three bounds currentIndex.
     */
    private List<String> topList;                        //文案

    private ViewPager viewpager;
    /**
     * Container of the page indicator dots, emptied and rebuilt by every setView_poing call.
     */
    private LinearLayout layout_dian;
    private LinearLayout layout_6m;
    private TextView tv_6m_price;
    private ImageView img_line_6m;
    private TextView tv_6m_1;
    private TextView tv_6m_save;
    private LinearLayout layout_3m;
    private TextView tv_3m_price;
    private ImageView img_line_3m;
    private TextView tv_3m_1;
    private TextView tv_3m_save;
    private LinearLayout layout_1m;
    private TextView tv_1m_price;
    private ImageView img_line_1m;
    private TextView tv_1m_1;
    private TextView tv_continue;

    /**
     * Pager page on screen, taken first from the "index" extra and then from onPageSelected;
     * setView_poing lights the dot at this position.
     */
    private int currentIndex = 0;
    /**
     * Set by onBillingInitialized; while it is false, Continue is ignored.
     */
    private boolean iap_is_ok = false;
    /**
     * 0 selects layout_6m, 1 layout_3m and 2 layout_1m.
     */
    private int choise_index = 0; //默认选第一个
    /**
     * Id of the plan being bought, set in onClick just before RequestPay and used both for the
     * server order and for the store purchase.
     */
    private String product_id;
    /**
     * Order id from RequestPay, sent back with the store receipt in VerifyGooglePay.
     */
    private String trx_id;
    /**
     * Product ids in the same order as purchaseVec_vip, as sent to the store.
     */
    private ArrayList<String> sku_list_premium;
    /**
     * The activity itself, kept so the anonymous callbacks and the pager code have a context for
     * views and toasts.
     */
    private Context mContext;

    /**
     * Title-bar setters run before super.onCreate. The views are bound before the pager and
     * billing setup use them, and setView then paints the default plan 0 as selected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payvip);
        LinearLayout container = findViewById(R.id.layout);
        SetContentLayout(container);

        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.get_vip));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);

        // A value outside 0 to 2 is reset to 0 in setView_viewpager once the page count is known.
        currentIndex = getIntent().getIntExtra("index", 0);

        initView();
        setView_viewpager();
        // Billing connects asynchronously, so the cards show no price and Continue does nothing
        // until onBillingInitialized runs.
        InitGooglePay();
        setView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        viewpager = findViewById(R.id.viewpager);
        layout_dian = findViewById(R.id.layout_dian);
        layout_6m = findViewById(R.id.layout_6m);
        tv_6m_price = findViewById(R.id.tv_6m_price);
        img_line_6m = findViewById(R.id.img_line_6m);
        tv_6m_1 = findViewById(R.id.tv_6m_1);
        tv_6m_save = findViewById(R.id.tv_6m_save);
        layout_3m = findViewById(R.id.layout_3m);
        tv_3m_price = findViewById(R.id.tv_3m_price);
        img_line_3m = findViewById(R.id.img_line_3m);
        tv_3m_1 = findViewById(R.id.tv_3m_1);
        tv_3m_save = findViewById(R.id.tv_3m_save);
        layout_1m = findViewById(R.id.layout_1m);
        tv_1m_price = findViewById(R.id.tv_1m_price);
        img_line_1m = findViewById(R.id.img_line_1m);
        tv_1m_1 = findViewById(R.id.tv_1m_1);
        tv_continue = findViewById(R.id.tv_continue);

        // All four views share onClick, which tells them apart by object identity.
        layout_6m.setOnClickListener(this);
        layout_3m.setOnClickListener(this);
        layout_1m.setOnClickListener(this);
        tv_continue.setOnClickListener(this);
    }

    //初始化Google Pay
    private void InitGooglePay() {
        // BillingManager forwards each billing event here and consumes a purchase only after
        // onProductPurchased below has returned.
        BillingManager.init(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                Log.w("GooglePay", "onProductPurchased:" + productId);
                // Only a purchase that comes with details reaches the server, together with the
                // order id that RequestPay stored.
                if (details != null)
                    VerifyGooglePay(details.purchaseInfo.responseData, details.purchaseInfo.signature, trx_id);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.w("GooglePay", "onPurchaseHistoryRestored");
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Billing errors are only logged; the screen stays open and the user can pick
                // again.
                Log.w("GooglePay", "onBillingError:" + (error != null ? error.getMessage() : null));
            }

            @Override
            public void onBillingInitialized() {
                Log.w("GooglePay", "onBillingInitialized");
                // Continue is accepted from here on, and plans are fetched only now because their
                // prices need the connected store.
                iap_is_ok = true;
                GetVIPLevel();
            }
        });
    }

    // 添加页卡视图
    private void setView_viewpager() {
        topList = new ArrayList<String>();
        topList.add(getResources().getString(R.string.vip_tip_1));
        topList.add(getResources().getString(R.string.vip_tip_2));
        topList.add(getResources().getString(R.string.vip_tip_3));
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        List<View> mListViews = new ArrayList<View>();
        // One page per text, each with the same VIP icon; the views are built once and reused by
        // the adapter.
        for (int i = 0; i < topList.size(); i++) {
            View convertView = _mInflater.inflate(R.layout.item_vip_desc, null);
            ImageView img_icon = convertView.findViewById(R.id.img_icon);
            TextView tv_desc = convertView.findViewById(R.id.tv_desc);

            tv_desc.setText(topList.get(i));
            img_icon.setImageResource(R.mipmap.ic_userinfo_vip_on);
            mListViews.add(convertView);   // 添加页卡视图
        }

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
        viewpager.setAdapter(adapter);
        // With the limit equal to the page count, all three pages stay attached while the user
        // swipes.
        viewpager.setOffscreenPageLimit(topList.size());

        // An index outside the pages starts on the first one.
        if (currentIndex < 0 || currentIndex >= topList.size())
            currentIndex = 0;

        // Draws the dots for the start page before any page change has happened.
        setView_poing(topList.size());

        /* 设置页卡切换监听 */
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each swipe rebuilds all dots so that only the new page's dot is on.
                currentIndex = position;
                setView_poing(topList.size());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The page of the benefit that brought the user here.
        if (currentIndex != 0) {
            // Jumps to the benefit page given by the extra and redraws the dots for it.
            viewpager.setCurrentItem(currentIndex);
            setView_poing(topList.size());
        }
    }

    // viewpager适配器
    public class MyViewPagerAdapter extends PagerAdapter {
        /**
         * Prebuilt page views; pages are never inflated again, only added to and removed from the
         * container.
         */
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the stored view itself and returns it as the page key, which isViewFromObject
            // then compares by identity.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Left empty, so the adapter restores no saved pager state.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }
    }

    // viewpager动态点
    private void setView_poing(int size) {
        // Clearing first makes each call show exactly size dots rather than adding to the old
        // ones.
        layout_dian.removeAllViewsInLayout();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10dp gap to the right of each dot; the same params object is shared by every dot.
        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);

        // Example: size 3 with currentIndex 1 gives the dots off, on, off.
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if (i == currentIndex) {
                imageView.setImageResource(R.mipmap.ic_vip_dian_on);
            } else {
                imageView.setImageResource(R.mipmap.ic_vip_dian_off);
            }
            imageView.setLayoutParams(params);
            layout_dian.addView(imageView);
        }
    }

    /**
     * Paints every plan, so switching never leaves an earlier highlight behind. layout_1m has no
     * save badge.
     */
    private void setView() {
        // Each branch gives the chosen card its on background, price colour, line and label
        // colour, and grays the other two; any other index changes nothing.
        if (choise_index == 0) {
            layout_6m.setBackgroundResource(R.drawable.bg_vip_6m_on);
            layout_3m.setBackgroundResource(R.drawable.bg_vip_3m_off);
            layout_1m.setBackgroundResource(R.drawable.bg_vip_1m_off);

            tv_6m_save.setBackgroundResource(R.drawable.bg_vip_6m_save_on);
            tv_3m_save.setBackgroundResource(R.drawable.bg_vip_3m_save_off);

            tv_6m_price.setTextColor(getResources().getColor(R.color.vip_textcolor_6m));
            tv_3m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_1m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));

            img_line_6m.setImageResource(R.mipmap.ic_vip_line_6m);
            img_line_3m.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_1m.setImageResource(R.mipmap.ic_vip_line_normal);

            tv_6m_1.setTextColor(getResources().getColor(R.color.vip_textcolor_6m));
            tv_3m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_1m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (choise_index == 1) {
            layout_6m.setBackgroundResource(R.drawable.bg_vip_6m_off);
            layout_3m.setBackgroundResource(R.drawable.bg_vip_3m_on);
            layout_1m.setBackgroundResource(R.drawable.bg_vip_1m_off);

            tv_6m_save.setBackgroundResource(R.drawable.bg_vip_6m_save_off);
            tv_3m_save.setBackgroundResource(R.drawable.bg_vip_3m_save_on);

            tv_6m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_3m_price.setTextColor(getResources().getColor(R.color.vip_textcolor_3m));
            tv_1m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));

            img_line_6m.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_3m.setImageResource(R.mipmap.ic_vip_line_3m);
            img_line_1m.setImageResource(R.mipmap.ic_vip_line_normal);

            tv_6m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_3m_1.setTextColor(getResources().getColor(R.color.vip_textcolor_3m));
            tv_1m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
        } else if (choise_index == 2) {
            layout_6m.setBackgroundResource(R.drawable.bg_vip_6m_off);
            layout_3m.setBackgroundResource(R.drawable.bg_vip_3m_off);
            layout_1m.setBackgroundResource(R.drawable.bg_vip_1m_on);

            tv_6m_save.setBackgroundResource(R.drawable.bg_vip_6m_save_off);
            tv_3m_save.setBackgroundResource(R.drawable.bg_vip_3m_save_off);

            tv_6m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_3m_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_1m_price.setTextColor(getResources().getColor(R.color.vip_textcolor_1m));

            img_line_6m.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_3m.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_1m.setImageResource(R.mipmap.ic_vip_line_1m);

            tv_6m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_3m_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_1m_1.setTextColor(getResources().getColor(R.color.vip_textcolor_1m));
        }
    }

    /**
     *
     * 获取VIP套餐列表
     */
    private void GetVIPLevel() {
        // The loading dialog stays up until one of the two callbacks stops it.
        if (dialog_loading != null)
            dialog_loading.create().show();

        ApiClient.getApiService().GetVIPLevel(token).enqueue(new BaseCallback<PurchaseInfoList>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                // Without plans nothing is priced and the cards stay untagged, so Continue keeps
                // returning early.
                if (data == null || data.vips == null)
                    return;
                purchaseVec_vip = data.vips;
                getPrice_premium();
            }

            @Override
            protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    /**
     *
     * 请求支付VIP
     */
    private void RequestPay() {
        if (dialog_loading != null)
            dialog_loading.create().show();

        // The server creates an order for the product before the store purchase screen is opened.
        ApiClient.getApiService().RequestPay(token, product_id).enqueue(new BaseCallback<OrderInfo>() {
            @Override
            protected void onSuccess(Call<Result<OrderInfo>> call, OrderInfo data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                // Kept before the store purchase starts: onProductPurchased sends it with the receipt.
                trx_id = data.trx_id;
                // The store's answer comes back through onActivityResult to the billing processor,
                // which then calls onProductPurchased or onBillingError.
                BillingManager.purchase(product_id);
            }

            @Override
            protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    /**
     *
     * 验证Google Pay
     */
    private void VerifyGooglePay(String purchaseData, String dataSignature, String trx_id) {
        if (dialog_loading != null)
            dialog_loading.create().show();

        // The server receives the raw purchase data and signature along with its own order id, and
        // checks them there.
        ApiClient.getApiService().VerifyGooglePay(token, purchaseData, dataSignature, trx_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                //刷新个人中心页面数据
                Intent intent = new Intent();
                intent.setAction("com.ts.transer.refreshuserinfo_1");
                sendBroadcast(intent);
                // The screen closes only after the server accepts the receipt; on failure it stays
                // open with the loading dialog stopped.
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    //获取套餐价格列表
    private void getPrice_premium() {
        // Ids are added in plan order so the store query covers exactly the server's plans.
        sku_list_premium = new ArrayList<String>();
        for (int i = 0; i < purchaseVec_vip.size(); i++) {
            sku_list_premium.add(purchaseVec_vip.get(i).id);
        }

        // Runs inside the GetVIPLevel callback; a null or empty answer leaves the cards unpriced
        // and untagged.
        skuDetailsList = BillingManager.getBoostsDetailList(sku_list_premium);
        if (skuDetailsList != null && skuDetailsList.size() > 0)
            iapHandler.sendEmptyMessage(101);
    }

    @Override
    public void onClick(View v) {
        // Choosing a card only repaints it; nothing is bought until Continue is tapped.
        if (v == layout_6m) {
            choise_index = 0;
            setView();
        } else if (v == layout_3m) {
            choise_index = 1;
            setView();
        } else if (v == layout_1m) {
            choise_index = 2;
            setView();
        } else if (v == tv_continue) {
            if (!iap_is_ok)
                return;
            // The tag is the plan bound by message 101; null until the prices have loaded.
            PurchaseInfo model;
            if (choise_index == 0) {
                model = (PurchaseInfo) layout_6m.getTag();
            } else if (choise_index == 1) {
                model = (PurchaseInfo) layout_3m.getTag();
            } else {
                model = (PurchaseInfo) layout_1m.getTag();
            }
            if (model == null)
                return;

            // The server plan's id is used both for the order and, in RequestPay's callback, for
            // the store purchase.
            product_id = model.id;
            RequestPay();
        }
    }

    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * Back always closes the screen; the pager pages have no history to go back through.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Created with the activity on the main thread, so message 101 updates the views on that
     * thread.
     */
    Handler iapHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // Exactly three plans, longest first: 0 → 6 months, 1 → 3 months, 2 → 1 month.
                    // Prices are matched by product id.
                    if (purchaseVec_vip.size() == 3) {
                        PurchaseInfo model_1 = purchaseVec_vip.get(0);
                        layout_6m.setTag(model_1);
                        PurchaseInfo model_2 = purchaseVec_vip.get(1);
                        layout_3m.setTag(model_2);
                        PurchaseInfo model_3 = purchaseVec_vip.get(2);
                        layout_1m.setTag(model_3);

                        // A store entry whose id matches none of the three plans is skipped, and a
                        // plan with no store entry keeps the price text from the layout.
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            SkuDetails model = skuDetailsList.get(i);
                            if (model.productId.equals(model_1.id)) {
                                tv_6m_price.setText(model.priceText);
                            } else if (model.productId.equals(model_2.id)) {
                                tv_3m_price.setText(model.priceText);
                            } else if (model.productId.equals(model_3.id)) {
                                tv_1m_price.setText(model.priceText);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes the store's result to the billing processor, which fires the purchase or error
     * callback. Results the processor does not claim go on to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (!BillingManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }
    }
}
