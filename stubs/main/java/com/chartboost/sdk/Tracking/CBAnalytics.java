// Stand-in for Chartboost's purchase tracking, not the real SDK: logs each call under the tag "Chartboost".
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics {
    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price,
            String currency, String productID, String purchaseData, String purchaseSignature) {
        Log.i("Chartboost", "trackInAppGooglePlayPurchaseEvent(" + String.join(", ", title, description, price,
                currency, productID, purchaseData, purchaseSignature) + ")");
    }
}
