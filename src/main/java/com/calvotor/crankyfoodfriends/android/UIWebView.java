package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UIWebView {
	/**
	 * Hands the URL to whichever app handles it, such as the browser or LINE.
	 */
	public static void OpenURL(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
