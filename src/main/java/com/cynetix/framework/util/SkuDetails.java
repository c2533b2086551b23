/*
 * Reads a product's id and price text from the store's JSON; if either key is missing, the
 * constructor throws JSONException.
 */
package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    final String mSku;
    final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        mSku = details.getString("productId");
        mPrice = details.getString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
