/*
 * Stand-in for the Play Store's billing service (a host that can't be had here). It answers unpaid:
 * it owns only what a test's own() marks, its purchase screen cancels, it cannot sign. It serves its
 * catalog's SKU details, calls an unknown id unavailable and consumes only what is owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.cynetix.framework.util.IabHelper.*;

public class StandInBillingStore extends IInAppBillingService.Stub {
    final Context mContext;
    final Map<String, String> mCatalog;
    final Set<String> mOwned = ConcurrentHashMap.newKeySet();

    /** catalog: product id to price. */
    public StandInBillingStore(Context context, Map<String, String> catalog) {
        mContext = context;
        mCatalog = catalog;
    }

    /** Its id is its purchase token too. */
    public void own(String sku) {
        mOwned.add(sku);
    }

    public boolean owns(String sku) {
        return mOwned.contains(sku);
    }

    static Bundle answer(int response, String key, ArrayList<String> list) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, response);
        bundle.putStringArrayList(key, list);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return ITEM_TYPE_INAPP.equals(type) ? BILLING_RESPONSE_RESULT_OK : 3; // billing unavailable
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList(GET_SKU_DETAILS_ITEM_LIST)) {
            if (mCatalog.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + mCatalog.get(sku) + "\"}");
            }
        }
        return answer(BILLING_RESPONSE_RESULT_OK, RESPONSE_GET_SKU_DETAILS_LIST, details);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // 4: item unavailable, 7: item already owned
        Bundle bundle = answer(!mCatalog.containsKey(sku) ? 4 : owns(sku) ? 7 : BILLING_RESPONSE_RESULT_OK, "", null);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        bundle.putParcelable(RESPONSE_BUY_INTENT, PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : mOwned) {
            data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + sku + "\"}");
        }
        Bundle bundle = answer(BILLING_RESPONSE_RESULT_OK, RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<>(Collections.nCopies(data.size(), "")));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) ? BILLING_RESPONSE_RESULT_OK : 8; // 8: item not owned
    }
}
