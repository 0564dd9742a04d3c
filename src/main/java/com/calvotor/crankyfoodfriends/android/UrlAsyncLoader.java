/*
 * Posts to the UI thread the start of an AsyncLoaderTask that loads the URL, passing along the
 * native handle.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;

/**
 * URLを非同期で読み込むための仲介クラス
 */
public class UrlAsyncLoader {
	private static final String TAG = "UrlAsyncLoader";
	public UrlAsyncLoader(final Activity activity, final String url, final int nativeHandle)
	{
		activity.runOnUiThread(new Runnable() { public void run() {
			new AsyncLoaderTask(activity, nativeHandle).execute(url);
		} });
	}
}
