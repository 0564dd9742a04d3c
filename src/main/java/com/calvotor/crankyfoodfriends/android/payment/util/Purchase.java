/*
 * Parses the signed purchase JSON from the billing service, keeping the product id and purchase
 * token along with the raw JSON and its signature.
 */
package com.calvotor.crankyfoodfriends.android.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入済みアイテムの情報
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString yields an empty string for a missing field, so a purchase without a token
        // reaches consumeAsync empty and fails there with -1007. Text that is not JSON throws in
        // the line above.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
