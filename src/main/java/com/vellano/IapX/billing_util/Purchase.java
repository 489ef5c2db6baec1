package com.vellano.IapX.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned purchase: the purchase JSON exactly as the billing service signed it, its signature,
 * and the SKU and purchase token read from it.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    String getToken() { return mToken; }
}
