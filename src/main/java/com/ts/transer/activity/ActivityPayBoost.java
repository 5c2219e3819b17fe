/*
 * Lets the user pick one of three boost packages and buy it through Google Play billing, with the
 * app server taking part before and after the store purchase. Once the billing client reports
 * ready, the server's package list is fetched and matched to store SKU details. iapHandler then
 * tags the three option layouts with those packages and shows their prices. Pressing continue
 * reads the selected layout's tag, asks the server for an order id, then starts the store
 * purchase. The purchase callback sends the receipt, signature and order id back to the server for
 * verification.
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
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnClickListener itself, so the three option layouts and the continue button all route
 * to onClick.
 */
public class ActivityPayBoost extends ActivityBase implements View.OnClickListener {
    /**
     * Store details for the server's package ids; iapHandler reads them to fill the three price
     * labels.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Packages from the server in the order received; positions 0, 1 and 2 map to layout_72,
     * layout_24 and layout_12.
     */
    private List<PurchaseInfo> purchaseVec_vip;
    /**
     * Its size also sets the page count of the ViewPager and the number of indicator dots.
     */
    private List<String> topList;                        //文案

    private ViewPager viewpager;
    private LinearLayout layout_dian;
    private LinearLayout layout_72;
    private TextView tv_72_price;
    private ImageView img_line_72;
    private TextView tv_72_1;
    private TextView tv_72_save;
    private LinearLayout layout_24;
    private TextView tv_24_price;
    private ImageView img_line_24;
    private TextView tv_24_1;
    private TextView tv_24_save;
    private LinearLayout layout_12;
    private TextView tv_12_price;
    private ImageView img_line_12;
    private TextView tv_12_1;
    private TextView tv_continue;
    private TextView tv_vip_tip;

    /**
     * Page currently shown in the ViewPager; setView_poing highlights the dot at this index.
     */
    private int currentIndex = 0;
    /**
     * Set true only in onBillingInitialized; until then pressing continue does nothing for any
     * option.
     */
    private boolean iap_is_ok = false;
    /**
     * 0, 1 or 2, selecting layout_72, layout_24 or layout_12; setView styles the option with this
     * index as chosen.
     */
    private int choise_index = 0; //默认选第一个
    /**
     * Package id chosen in onClick; RequestPayBoost sends it to the server and then hands it to
     * the store purchase.
     */
    private String product_id;
    /**
     * Server order id from RequestPayBoost, kept until the store reports the purchase so
     * VerifyGooglePay can send it back.
     */
    private String trx_id;
    /**
     * Ids of all server packages in server order, used for the store detail lookup.
     */
    private ArrayList<String> sku_list_premium;
    private Context mContext;

    /**
     * Sets up the title-less window, content container and header through the base class before
     * calling super.onCreate, then builds the screen. initView must run before the other setup
     * calls because they use the view fields it assigns; setView runs last so option 0 is styled
     * as the default selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payboost);
        LinearLayout container = findViewById(R.id.layout);
        SetContentLayout(container);

        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.get_boosts));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);

        // Kept for inflating pages, converting dp and showing toasts from callbacks.
        mContext = this;
        MarketUtils.setStatusBarColor(this,R.color.white);

        initView();
        setView_viptip();
        setView_viewpager();
        InitGooglePay();
        setView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        viewpager = findViewById(R.id.viewpager);
        layout_dian = findViewById(R.id.layout_dian);
        layout_72 = findViewById(R.id.layout_72);
        tv_72_price = findViewById(R.id.tv_72_price);
        img_line_72 = findViewById(R.id.img_line_72);
        tv_72_1 = findViewById(R.id.tv_72_1);
        tv_72_save = findViewById(R.id.tv_72_save);
        layout_24 = findViewById(R.id.layout_24);
        tv_24_price = findViewById(R.id.tv_24_price);
        img_line_24 = findViewById(R.id.img_line_24);
        tv_24_1 = findViewById(R.id.tv_24_1);
        tv_24_save = findViewById(R.id.tv_24_save);
        layout_12 = findViewById(R.id.layout_12);
        tv_12_price = findViewById(R.id.tv_12_price);
        img_line_12 = findViewById(R.id.img_line_12);
        tv_12_1 = findViewById(R.id.tv_12_1);
        tv_continue = findViewById(R.id.tv_continue);
        tv_vip_tip = findViewById(R.id.tv_vip_tip);

        layout_72.setOnClickListener(this);
        layout_24.setOnClickListener(this);
        layout_12.setOnClickListener(this);
        tv_continue.setOnClickListener(this);
    }

    //初始化Google Pay
    private void InitGooglePay() {
        // The handler drives the flow: initialization unlocks purchases and loads packages, and a
        // completed purchase triggers server verification.
        BillingManager.init(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                 Log.w("GooglePay","onProductPurchased:"+productId);
                 // Verification needs the receipt data and signature from details, so a purchase
                 // reported without details is only logged and not sent to the server.
                 if(details!=null)
                     VerifyGooglePay(details.purchaseInfo.responseData,details.purchaseInfo.signature,trx_id);
            }
            @Override
            public void onPurchaseHistoryRestored() {
                Log.w("GooglePay","onPurchaseHistoryRestored");
                for(String sku : BillingManager.getBillingProcessor().listOwnedSubscriptions()) {
                    Log.w("GooglePay","Owned Subscription: " + sku);
                }
            }
            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                Log.w("GooglePay","onBillingError:"+(error != null ? error.getMessage() : null));
            }
            @Override
            public void onBillingInitialized() {
                 Log.w("GooglePay","onBillingInitialized");
                 // The flag is set first so continue works once packages arrive; packages are
                 // loaded only after billing is ready because their prices come from the store.
                 iap_is_ok = true;
                 GetBoostLevel();
            }
        });
    }

    // 添加页卡视图
    private void setView_viewpager()
    {
        topList = new ArrayList<String>();
        topList.add(getResources().getString(R.string.boost_tip_1));
        topList.add(getResources().getString(R.string.boost_tip_2));
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        List<View> mListViews = new ArrayList<View>();
        for(int i=0;i<topList.size();i++)
        {
            String tempStr = topList.get(i);
            // Inflated without a parent; the adapter attaches each page when the pager asks for
            // it.
            View convertView = _mInflater.inflate(R.layout.item_vip_desc, null);
            ImageView img_icon = convertView.findViewById(R.id.img_icon);
            TextView tv_desc = convertView.findViewById(R.id.tv_desc);

            tv_desc.setText(tempStr);

            // Only indices 0 and 1 get an icon; a third text would show whatever image the item
            // layout has by default.
            if(i==0)
            {
                img_icon.setImageResource(R.mipmap.ic_boosts_logo_1);
            }
            else if(i==1)
            {
                img_icon.setImageResource(R.mipmap.ic_boosts_logo_2);
            }
            mListViews.add(convertView);   // 添加页卡视图
        }

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
        viewpager.setAdapter(adapter);
        // A limit equal to the page count keeps every page attached instead of being removed and
        // re-added on swipes.
        viewpager.setOffscreenPageLimit(topList.size());

        setView_poing(topList.size());

        /* 设置页卡切换监听 */
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stores the new page, then the dots are rebuilt so only its dot is on.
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

        // currentIndex is 0 when called from onCreate, so this only acts if the field holds
        // another page; it then moves the pager there and redraws the dots.
        if(currentIndex != 0) {
            viewpager.setCurrentItem(currentIndex);
            setView_poing(topList.size());
        }
    }

    // viewpager适配器
    public  class MyViewPagerAdapter extends PagerAdapter {
        /**
         * Serves a fixed list of prebuilt views; each position's page object is the view itself.
         */
        private List<View> mListViews;
        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the same view it adds, so isViewFromObject can match page and key by
            // identity.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }


        @Override
        public int getCount() {
            return  mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Left empty, so no adapter state is restored.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }
    }

    // viewpager动态点
    private void setView_poing(int size)
    {
        // Clears and recreates every dot on each call; for size 2 and currentIndex 1 the dots come
        // out off, on.
        layout_dian.removeAllViewsInLayout();

        // One params object is shared by all dots, each with a 10 dp right margin converted to
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);

        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if(i==currentIndex)
            {
                imageView.setImageResource(R.mipmap.ic_vip_dian_on);
            }
            else
            {
                imageView.setImageResource(R.mipmap.ic_vip_dian_off);
            }

            imageView.setLayoutParams(params);
            layout_dian.addView(imageView);
        }
    }

    private void setView(){
        // Restyles all three options from choise_index: the chosen one gets its on background,
        // colored price, line and label, the other two go gray. Only layout_72 and layout_24 have
        // a save badge to toggle. A value outside 0 to 2 changes nothing.
        if(choise_index==0){
            layout_72.setBackgroundResource(R.drawable.bg_vip_6m_on);
            layout_24.setBackgroundResource(R.drawable.bg_vip_3m_off);
            layout_12.setBackgroundResource(R.drawable.bg_vip_1m_off);

            tv_72_save.setBackgroundResource(R.drawable.bg_vip_6m_save_on);
            tv_24_save.setBackgroundResource(R.drawable.bg_vip_3m_save_off);

            tv_72_price.setTextColor(getResources().getColor(R.color.vip_textcolor_6m));
            tv_24_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_12_price.setTextColor(getResources().getColor(R.color.textcolor_gray));

            img_line_72.setImageResource(R.mipmap.ic_vip_line_6m);
            img_line_24.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_12.setImageResource(R.mipmap.ic_vip_line_normal);

            tv_72_1.setTextColor(getResources().getColor(R.color.vip_textcolor_6m));
            tv_24_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_12_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
        }else if(choise_index==1){
            layout_72.setBackgroundResource(R.drawable.bg_vip_6m_off);
            layout_24.setBackgroundResource(R.drawable.bg_vip_3m_on);
            layout_12.setBackgroundResource(R.drawable.bg_vip_1m_off);

            tv_72_save.setBackgroundResource(R.drawable.bg_vip_6m_save_off);
            tv_24_save.setBackgroundResource(R.drawable.bg_vip_3m_save_on);

            tv_72_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_24_price.setTextColor(getResources().getColor(R.color.vip_textcolor_3m));
            tv_12_price.setTextColor(getResources().getColor(R.color.textcolor_gray));

            img_line_72.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_24.setImageResource(R.mipmap.ic_vip_line_3m);
            img_line_12.setImageResource(R.mipmap.ic_vip_line_normal);

            tv_72_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_24_1.setTextColor(getResources().getColor(R.color.vip_textcolor_3m));
            tv_12_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
        }else if(choise_index==2){
            layout_72.setBackgroundResource(R.drawable.bg_vip_6m_off);
            layout_24.setBackgroundResource(R.drawable.bg_vip_3m_off);
            layout_12.setBackgroundResource(R.drawable.bg_vip_1m_on);

            tv_72_save.setBackgroundResource(R.drawable.bg_vip_6m_save_off);
            tv_24_save.setBackgroundResource(R.drawable.bg_vip_3m_save_off);

            tv_72_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_24_price.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_12_price.setTextColor(getResources().getColor(R.color.vip_textcolor_1m));

            img_line_72.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_24.setImageResource(R.mipmap.ic_vip_line_normal);
            img_line_12.setImageResource(R.mipmap.ic_vip_line_1m);

            tv_72_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_24_1.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_12_1.setTextColor(getResources().getColor(R.color.vip_textcolor_1m));
        }
    }

    private void setView_viptip()
    {
        tv_vip_tip.setText(getResources().getString(R.string.boost_tip_3));
    }

    /**
     *
     * 获取订单价格列表
     */
    private void GetBoostLevel() {
        // Shows the loading dialog when there is one and requests the package list with the
        // session token. On success the list is stored and turned into a store price lookup; on
        // failure the dialog closes and the base callback handles the error.
        if(dialog_loading!=null)
            dialog_loading.create().show();

        ApiClient.getApiService().GetBoostLevel(token).enqueue(new BaseCallback<List<PurchaseInfo>>() {
            @Override
            protected void onSuccess(Call<Result<List<PurchaseInfo>>> call, List<PurchaseInfo> data) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();

                // Replaces any earlier list; iapHandler later reads it by position.
                purchaseVec_vip = data;
                getPrice_premium();
            }
            @Override
            protected void onFail(Call<Result<List<PurchaseInfo>>> call, @Nullable Throwable t, @Nullable Response<Result<List<PurchaseInfo>>> response) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    /**
     *
     * 请求支付Boost
     */
    private void RequestPayBoost() {
        // A server order is created for product_id before the store purchase starts, so the order
        // id is known when the purchase callback fires.
        if(dialog_loading!=null)
            dialog_loading.create().show();

        ApiClient.getApiService().RequestPayBoost(token,product_id).enqueue(new BaseCallback<OrderInfo>() {
            @Override
            protected void onSuccess(Call<Result<OrderInfo>> call, OrderInfo data) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();

                // Saved before the purchase starts so onProductPurchased can pass it to
                // VerifyGooglePay.
                trx_id = data.trx_id;
                BillingManager.purchase(product_id);
            }
            @Override
            protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    /**
     *
     * 验证Google Pay
     */
    private void VerifyGooglePay(String purchaseData,String dataSignature,String trx_id) {
        // Sends the store receipt data, its signature and the server order id to the server; the
        // success toast and refresh broadcast happen only after the server accepts them.
        if(dialog_loading!=null)
            dialog_loading.create().show();

        ApiClient.getApiService().VerifyGooglePayBoost(token,purchaseData,dataSignature,trx_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();

                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();

                //刷新个人中心页面数据
                Intent intent = new Intent();
                // The action string must match the receiving screen's filter; the broadcast
                // carries no extras.
                intent.setAction("com.ts.transer.refreshuserinfo_1");
                sendBroadcast(intent);
            }
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading!=null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    //获取套餐价格列表
    private void getPrice_premium()
    {
        // Collects package ids in server order and asks the store for their details. iapHandler is
        // messaged only when at least one detail comes back; with none, the options stay untagged
        // and continue does nothing.
        sku_list_premium = new ArrayList<String>();
        for(int i=0;i<purchaseVec_vip.size();i++)
        {
            sku_list_premium.add(purchaseVec_vip.get(i).id);
        }

        skuDetailsList = BillingManager.getBoostsDetailList(sku_list_premium);
        if(skuDetailsList != null && skuDetailsList.size()>0)
            iapHandler.sendEmptyMessage(101);
    }

    /**
     * Option layouts only change choise_index and restyle; continue reads the PurchaseInfo tagged
     * on the selected layout and starts the order request.
     */
    @Override
    public void onClick(View v) {
        if(v==layout_72){
            choise_index = 0;

            setView();
        }else if(v==layout_24){
            choise_index = 1;

            setView();
        }else if(v==layout_12){
            choise_index = 2;
            setView();
        }else if(v==tv_continue){
            if(choise_index==0){
                // Nothing happens before billing is initialized.
                if(iap_is_ok)
                {
                    PurchaseInfo model = (PurchaseInfo)layout_72.getTag();

                    // The tag stays null until iapHandler has run with exactly three packages, so
                    // an early press is ignored.
                    if(model == null)
                        return;

                    product_id = model.id;
                    RequestPayBoost();
                }
            }else if(choise_index==1){
                if(iap_is_ok)
                {
                    PurchaseInfo model = (PurchaseInfo)layout_24.getTag();

                    if(model == null)
                        return;

                    product_id = model.id;
                    RequestPayBoost();
                }
            }else if(choise_index==2){
                if(iap_is_ok)
                {
                    PurchaseInfo model = (PurchaseInfo)layout_12.getTag();

                    if(model == null)
                        return;

                    product_id = model.id;
                    RequestPayBoost();
                }
            }
        }
    }

    public void TopLeftButtonClick()
    {
        finish();
    }

    /**
     * The back key closes the screen and reports the event as consumed; other keys get the default
     * handling.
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
     * Built with the looper of the thread creating the activity, so handleMessage runs on the UI
     * thread and may touch views.
     */
    Handler iapHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 101:
                    // Acts only when the server returned exactly three packages; any other count
                    // leaves tags and prices unset. For a list [a, b, c], layout_72 is tagged a,
                    // layout_24 b and layout_12 c.
                    if(purchaseVec_vip.size()==3){
                        PurchaseInfo model_1 = purchaseVec_vip.get(0);
                        layout_72.setTag(model_1);
                        PurchaseInfo model_2 = purchaseVec_vip.get(1);
                        layout_24.setTag(model_2);
                        PurchaseInfo model_3 = purchaseVec_vip.get(2);
                        layout_12.setTag(model_3);

                        // Each SKU fills the label of the package whose id matches it; a SKU
                        // matching no package is skipped, and a package without a SKU keeps its
                        // current price text.
                        for(int i=0;i<skuDetailsList.size();i++)
                        {
                            SkuDetails model = skuDetailsList.get(i);
                            if(model.productId.equals(model_1.id)){
                                tv_72_price.setText(model.priceText);
                            }else if(model.productId.equals(model_2.id)){
                                tv_24_price.setText(model.priceText);
                            }else if(model.productId.equals(model_3.id)){
                                tv_12_price.setText(model.priceText);
                            }
                        }

                        layout_12.setClickable(true);
                        layout_24.setClickable(true);
                        layout_72.setClickable(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lets the billing processor consume results from its purchase flow; results it does not
     * recognize go to the base class. Any exception thrown here is caught and dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (!BillingManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception ex){
        }
    }
}
