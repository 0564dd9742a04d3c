// Stand-in for the AppsFlyer attribution SDK, not the real SDK: logs each call under the tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class d {
    private static final String TAG = "AppsFlyer";

    /** Sets the developer key. */
    public static void b(String devKey) { Log.i(TAG, "b(" + devKey + ")"); }

    /** Reports the app's launch. */
    public static void a(Context context) { Log.i(TAG, "a(" + context + ")"); }

    /** Sets the currency code of later revenue events. */
    public static void c(String currencyCode) { Log.i(TAG, "c(" + currencyCode + ")"); }

    /** Reports an event with its values. */
    public static void a(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "a(" + context + ", " + eventName + ", " + eventValues + ")");
    }
}
