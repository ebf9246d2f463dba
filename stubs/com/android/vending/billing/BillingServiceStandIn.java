/*
 * Stand-in for Google Play's in-app billing service, not the real store. It answers unpaid: it sells
 * nothing and owns nothing, and every purchase flow ends cancelled, until a test's own calls add
 * products, give it a signing key and mark a product paid. No key ships with it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    /** Owned purchases by token: {purchase data, signature}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private final Set<String> mPaid = new HashSet<String>();
    private PrivateKey mSigningKey;
    private Intent mFlow;

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** A test's call: the store sells this in-app product. */
    public synchronized void addProduct(String sku, String price, String title) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("title", title).toString());
    }

    /** A test's call: the key the store signs purchases with. */
    public synchronized void setSigningKey(PrivateKey key) {
        mSigningKey = key;
    }

    /** A test's call: the next purchase flow for this product is paid. */
    public synchronized void markPaid(String sku) {
        mPaid.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!mProducts.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        mFlow = new Intent("com.android.vending.billing.PURCHASE").putExtra("packageName", packageName)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, mFlow, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * The store's purchase screen answering the flow that getBuyIntent last started: cancelled
     * unless its product was marked paid and a signing key is set; a paid purchase is owned from then on.
     */
    public synchronized ActivityResult finishPurchaseFlow() throws JSONException, GeneralSecurityException {
        Intent flow = mFlow;
        mFlow = null;
        String sku = flow.getStringExtra("sku");
        if (mSigningKey == null || !mPaid.remove(sku)) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "order." + token)
                .put("packageName", flow.getStringExtra("packageName")).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", flow.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(token, new String[] {data, signature});
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
