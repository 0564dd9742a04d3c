package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationManager {
	/**
	 * delay is in milliseconds from now. The entry is queued even if the service has only just
	 * been asked to start.
	 */
	static void StartNotification(Activity activity, long delay, String tickerText, int uniqueKey){
		final Context context = activity.getApplicationContext();
		LocalNotificationService m_instance = LocalNotificationService.GetInstance();
		if( m_instance == null ){
			Intent intent = new Intent(context, LocalNotificationService.class);
			activity.startService(intent);
		}
		LocalNotificationService.Update(activity, uniqueKey, tickerText, System.currentTimeMillis() + delay);
	}
	static void CancelNotification(Activity activity, int uniqueKey){
		LocalNotificationService m_instance = LocalNotificationService.GetInstance();
		// When the service is not running, the stored entry is left in place.
		if( m_instance != null ){
			LocalNotificationService.Cancel(uniqueKey);
		}		
	}
	static void CancelAllNotification(Activity activity){
		LocalNotificationService m_instance = LocalNotificationService.GetInstance();
		if( m_instance != null ){
			LocalNotificationService.CancelAll();
		}		
	}
}
