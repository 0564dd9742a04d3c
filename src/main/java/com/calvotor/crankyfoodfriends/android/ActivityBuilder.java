/*
 * Starts an activity of the given class from any thread by posting the startActivity call to the
 * activity's UI thread.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.Intent;

public class ActivityBuilder {
	
	public static final String TAG = "SMAP_UI ActivityBuilder";
	
	static void create(final Activity activity, final Class<?> activityClass) {
		activity.runOnUiThread(new Runnable() {
			public final void run() {
				Intent intent = new Intent(activity, activityClass);
				activity.startActivity(intent);				
			}});
	}
}
