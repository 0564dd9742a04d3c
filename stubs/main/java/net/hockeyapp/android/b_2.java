// Stand-in for the HockeyApp crash reporter, not the real SDK: logs each call under the tag "HockeyApp".
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class b_2 {
    /** Registers for crash reports. */
    public static void a(Context context, String appIdentifier) { Log.i("HockeyApp", "a(" + context + ", " + appIdentifier + ")"); }
}
