// Stand-in for the Facebook SDK's app events, not the real SDK: records the activated app ids in FacebookStandIn.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) { FacebookStandIn.activatedApps.add(applicationId); }
}
