package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationManager {
	/**
	 * delay is in milliseconds from now. The entry is queued even if the service has only just
	 * been asked to start. The service's lock keeps its worker from stopping between the check and
	 * the queueing.
	 */
	static void StartNotification(Activity activity, long delay, String tickerText, int uniqueKey){
		final Context context = activity.getApplicationContext();
		synchronized (LocalNotificationService.class) {
			LocalNotificationService instance = LocalNotificationService.GetInstance();
			if( instance == null ){
				Intent intent = new Intent(context, LocalNotificationService.class);
				activity.startService(intent);
			}
			LocalNotificationService.Update(activity, uniqueKey, tickerText, System.currentTimeMillis() + delay);
		}
	}
	// Entries are queued whether or not the service runs yet, so they are cancelled the same way.
	static void CancelNotification(Activity activity, int uniqueKey){
		LocalNotificationService.Cancel(uniqueKey);
	}
	static void CancelAllNotification(Activity activity){
		LocalNotificationService.CancelAll();
	}
}
