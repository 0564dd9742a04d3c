/*
 * Background worker started with a wake lock by GcmBroadcastReceiver for each incoming Google
 * Cloud Messaging intent. It reads the message type and extras, and on every path ends by
 * releasing that wake lock. A static pause flag, set through SetPause and read through IsPaused,
 * is shared across the process.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

	private static final String TAG = "Pnote";

	static boolean	m_tAppPaused = false;
	static boolean	IsPaused()			{ return m_tAppPaused; }
	static void 	SetPause(boolean b)	{ m_tAppPaused = b; }



    public GCMIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super(PushNotificationanager._SENDER_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        	if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        		// エラー通知
        		String logText = "messageType: "+messageType+",body:"+extras.toString();
        	} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        		// deleted_message
        		String logText = "messageType: "+messageType+",body:"+extras.toString();
        	} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        		String logText = "messageType: "+messageType+",body:"+extras.toString();
        	}
        }
        // Releases the wake lock taken by startWakefulService in GcmBroadcastReceiver; leaving it
        // out would keep the device awake after each message.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private native void callback_onError(String errorId);
    private native void callback_onRegistered(String regId);
    private native void callback_onUnregistered(String regId);

}
