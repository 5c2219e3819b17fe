package com.ts.transer.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

//Google Play内购管理
public class BillingManager {

    private static BillingProcessor bp;
    private static Activity activity;

    /**
     * Called by every pay screen: the earlier processor is released and the new one binds to the
     * store. No licence key is given, so the library skips its local signature check; purchases
     * are verified by the server (VerifyGooglePay*), which gets the purchase data and signature.
     */
    public static void init(Activity activity, final BillingProcessor.IBillingHandler handler) {
        if (bp != null)
            bp.release();
        BillingManager.activity = activity;
        bp = new BillingProcessor(activity.getApplicationContext(), null,
                new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                handler.onProductPurchased(productId, details);
                // Consumed after the screen has taken the receipt, so the same product can be
                // bought again. Subscriptions are not in the product cache and stay untouched.
                if (bp != null)
                    bp.consumePurchase(productId);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                handler.onPurchaseHistoryRestored();
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                handler.onBillingError(errorCode, error);
            }

            @Override
            public void onBillingInitialized() {
                handler.onBillingInitialized();
            }
        });
    }

    public static BillingProcessor getBillingProcessor() {
        return bp;
    }

    /**
     * Store details of in-app products, asked synchronously; null when the store gives none.
     */
    public static List<SkuDetails> getBoostsDetailList(ArrayList<String> productIds) {
        if (bp == null)
            return null;
        return bp.getPurchaseListingDetails(productIds);
    }

    /**
     * Starts the store's purchase screen on the activity given to init.
     */
    public static boolean purchase(String productId) {
        if (bp == null || activity == null)
            return false;
        return bp.purchase(activity, productId);
    }
}
