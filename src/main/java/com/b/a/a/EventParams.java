package com.b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event parameters. An EventParams or ProductList value is nested as its JSON object.
 */
public class EventParams {
    final JSONObject json = new JSONObject();

    public EventParams add(String key, Object value) {
        if (value instanceof EventParams) value = ((EventParams) value).json;
        else if (value instanceof ProductList) value = ((ProductList) value).json;
        try {
            json.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return this;
    }
}
