package com.vellano.IapX.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as the billing service describes it (one JSON string of its DETAILS_LIST). */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
