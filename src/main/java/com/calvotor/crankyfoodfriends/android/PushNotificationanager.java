/*
 * Registers the device for Google Cloud Messaging on a background thread. The registration id, or
 * the fact that registration failed, is passed to native callbacks.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushNotificationanager 
{
	private final static String TAG = "smap GCM";
	public static String _SENDER_ID = "";

	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	static native void callback_EnableRegistrationID(String register_id_); 
	static native void callback_ExceptionRegistrationID();
	
	/**
	 * Returns false whenever Play services is unavailable. When the error is one the user can
	 * resolve, it also shows the library's error dialog.
	 */
	static boolean checkPlayServices(Activity a_Activity) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a_Activity);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, a_Activity,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}
	
	static void setSenderID( String a_senderID ){
		_SENDER_ID = a_senderID ;
	}

	/**
	 * setSenderID must run first. A return of true only means registration has started, and its
	 * result arrives later through a callback. The default "" is not null, so it passes the check.
	 */
	static boolean create( Activity a_Activity )
	{
        if( (_SENDER_ID != null && checkPlayServices(a_Activity))){
		    final Context t_applicationContext = a_Activity.getApplicationContext();

	        (new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						GoogleCloudMessaging t_gcm = GoogleCloudMessaging.getInstance( t_applicationContext ) ;
						// register blocks on network I/O, which is why it runs on its own thread.
						// Any exception is reported through callback_ExceptionRegistrationID.
						String t_register_id_ = t_gcm.register( _SENDER_ID ) ;

						callback_EnableRegistrationID( t_register_id_ ) ;
					} catch (Exception e) {
						callback_ExceptionRegistrationID() ;
					}
				}
			})).start();
			return true ;
		}
		
		return false ;
	}

	static void destory( Activity a_Activity )
	{
	}
}
