package com.b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event parameters. An e or o value is nested as its JSON object.
 */
public class e {
    final JSONObject json = new JSONObject();

    public e a(String key, Object value) {
        if (value instanceof e) value = ((e) value).json;
        else if (value instanceof o) value = ((o) value).json;
        try {
            json.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
        return this;
    }
}
