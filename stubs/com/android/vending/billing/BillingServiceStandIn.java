// Stand-in for Google Play's billing service, which can't run here. It answers from its input and answers
// unpaid: it owns no purchase unless a test's own call to addPurchase gives it one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    // Owned purchases: purchase token to purchase JSON.
    private final Map<String, JSONObject> purchases = new LinkedHashMap<String, JSONObject>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addPurchase(String type, String sku, String purchaseToken) throws JSONException {
        purchases.put(purchaseToken, new JSONObject().put("type", type).put("productId", sku).put("purchaseToken", purchaseToken));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Each detail carries only productId and type, whereas Google Play's service also gives
        // price and title.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Map<String, String> detail = new LinkedHashMap<String, String>();
            detail.put("productId", sku);
            detail.put("type", type);
            details.add(new JSONObject(detail).toString());
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        // Always answers OK, even for an owned item, where Google Play answers 7.
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (JSONObject purchase : purchases.values()) {
            if (purchase.optString("type").equals(type)) {
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
