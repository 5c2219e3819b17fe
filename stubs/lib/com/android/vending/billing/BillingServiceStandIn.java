package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service (IInAppBillingService, bound by the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending), which
 * cannot be had here. It answers unpaid: billing is supported, the details of the products it
 * knows are given with a price text, and every purchase ends as cancelled (RESULT_CANCELED,
 * RESPONSE_CODE 1), so nothing is ever paid. Only code among the tests may make it pay, by a
 * subclass whose paid() answers true; then the purchase result carries INAPP_PURCHASE_DATA
 * (productId, purchaseToken, developerPayload) and a signature (a digest, not Google's key).
 * The buy intent is an activity PendingIntent whose intent carries the answer the store screen
 * would give: the int extra {@link #EXTRA_RESULT_CODE} and the Intent extra {@link #EXTRA_RESULT}.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String EXTRA_RESULT_CODE = "standin.result_code";
    public static final String EXTRA_RESULT = "standin.result";
    private static final int OK = 0, USER_CANCELED = 1, ERROR = 6;

    /** The store's products: product id → price text. Ids it does not sell get no details. */
    static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("com.ts.transer.vip_6m", "US$59.99");
        PRICES.put("com.ts.transer.vip_3m", "US$39.99");
        PRICES.put("com.ts.transer.vip_1m", "US$19.99");
        PRICES.put("com.ts.transer.boost_72h", "US$9.99");
        PRICES.put("com.ts.transer.boost_24h", "US$4.99");
        PRICES.put("com.ts.transer.boost_12h", "US$2.99");
    }

    private final Context context;
    /** Paid purchases not yet consumed: purchase data JSON by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public BillingServiceStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether a purchase is paid; the plain stand-in never pays. */
    protected boolean paid() {
        return false;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                String price = PRICES.get(id);
                if (price == null)
                    continue;
                try {
                    details.add(new JSONObject()
                            .put("productId", id).put("type", type).put("title", id).put("description", id)
                            .put("price", price).put("price_currency_code", "USD")
                            .put("price_amount_micros", Math.round(Double.parseDouble(price.substring(3)) * 1e6))
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!PRICES.containsKey(sku))
            return response(ERROR);
        Intent result = new Intent();
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        if (paid()) {
            String token = UUID.randomUUID().toString();
            String data;
            try {
                data = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload)
                        .put("purchaseToken", token).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(token, data);
            result.putExtra("RESPONSE_CODE", OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
            buy.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK);
        } else {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            buy.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        }
        buy.putExtra(EXTRA_RESULT, result);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String d : owned.values()) {
            data.add(d);
            signatures.add(sign(d));
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : 8; // 8: item not owned
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
