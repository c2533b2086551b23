/*
 * Reads a purchase's product id and token from the store's JSON; bad JSON or a missing key throws
 * JSONException, which the helper's catches turn into a failure.
 */
package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String mSku;
    final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.getString("productId");
        mToken = json.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
