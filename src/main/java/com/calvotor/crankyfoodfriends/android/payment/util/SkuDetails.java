/*
 * Parses one entry of the service's DETAILS_LIST into its product id, title, description, price
 * and currency code, which Inventory then keys by product id.
 */
package com.calvotor.crankyfoodfriends.android.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品情報
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mCurrency;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Missing fields become empty strings instead of failing; only text that is not a JSON
        // object throws. The price is kept as the string the service gave, not as a number.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
    public String getCurrency() { return mCurrency; }
}
