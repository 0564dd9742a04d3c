/*
 * Receives Google Cloud Messaging broadcasts and hands each one to GCMIntentService under a wake
 * lock. It also shows a local notification straight away, built from the intent's extras. A push
 * whose extras contain "content-available" is treated as silent and shows a timestamped text with
 * badge 0. Any other push shows its "alert" text with the parsed "badge" number.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;

import java.util.Calendar;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "Pnote Receiver";
	/**
	 * Fixed key passed to LocalNotificationService for every push notification.
	 */
	static final int push_notification_key = 2;

	private static void generateNotification(Context context, String msg, int badge,String launch,String mid) {
		LocalNotificationService.GenerateNotification(context, push_notification_key, msg, System.currentTimeMillis(), badge, launch, mid);
	}

	protected void analyzeIntent(Context context, Intent intent){
        Bundle b = intent.getExtras();
        String launch = b.getString("launch");
        String mid = b.getString("mid");
        // Any non-null value selects the silent path; its text is the current local time,
        // formatted like 2024/01/31, Wed, 14:05:09.
        if (b.getString("content-available") != null) {
        	generateNotification(context, "Receive Silent Noti at "+DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance()), 0, launch, mid);
        } else {
        	// A missing or non-numeric badge shows no number (-1). launch and mid are passed on
        	// even when null.
        	int badge = -1;
        	try {
        		badge = Integer.parseInt(b.getString("badge"));
        	} catch (NumberFormatException e) {
        	}
        	generateNotification(context, b.getString("alert"), badge, launch, mid);
        }
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        // GCMIntentServiceクラスを明示的に指定し、
        // GCMIntentServiceクラス内でonHandleIntent処理をさせる。
        ComponentName comp = new ComponentName(context.getPackageName(),GCMIntentService.class.getName());
        // setComponent changes this intent in place and returns it, so the same intent, with its
        // extras intact, is both started as the wakeful service and parsed below.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
        // Runs in the receiver on the main thread, independently of the service started above, so
        // the notification does not wait for onHandleIntent.
        analyzeIntent(context, intent);
	}
}
