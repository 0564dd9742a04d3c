/*
 * Builds the JSON object that EventParams.add nests for a product list. Each addVirtualCurrency
 * call appends a wrapped entry to a "virtualCurrencies" array, and setRealCurrency sets a single
 * "realCurrency" object.
 */
package com.b.a.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product list: virtual currencies and a real currency.
 */
public class ProductList {
    final JSONObject json = new JSONObject();

    public ProductList addVirtualCurrency(String name, String type, int amount) {
        try {
            JSONArray list = json.optJSONArray("virtualCurrencies");
            // The array is created on the first call only; later calls append to it, so two calls
            // give two entries.
            if (list == null) json.put("virtualCurrencies", list = new JSONArray());
            list.put(new JSONObject().put("virtualCurrency", new JSONObject()
                    .put("virtualCurrencyName", name)
                    .put("virtualCurrencyType", type)
                    .put("virtualCurrencyAmount", amount)));
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return this;
    }

    public ProductList setRealCurrency(String currency, int amount) {
        try {
            // A second call replaces the earlier real currency rather than adding another one.
            json.put("realCurrency", new JSONObject()
                    .put("realCurrencyType", currency)
                    .put("realCurrencyAmount", amount));
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return this;
    }
}
