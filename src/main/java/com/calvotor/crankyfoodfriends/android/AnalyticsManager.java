/*
 * Connects the game's analytics, attribution and Chartboost libraries to one activity and turns
 * game events into their event formats. initialize must run first. It starts the analytics client
 * with a key, secret and endpoints chosen by deployment, launches a thread that records a device
 * event, and starts Chartboost. _initialized is set last, so the logging and lifecycle methods
 * that check it do nothing until setup finishes. logAndroidIAP and logAppsFlyer skip that check.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;

import com.appsflyer.d;
import com.b.a.a.AnalyticsClient;
import com.b.a.a.EventParams;
import com.b.a.a.ProductList;
import com.b.a.a.a.ClientInfo;
import com.b.a.a.a.NotStartedException;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
	/**
	 * Set by initialize and passed to every later Chartboost and attribution call.
	 */
	protected static NativeActivitySmapBase _activity;
	protected static boolean _initialized = false;

	public static final String VIRTUAL_CURRENCY = "Stones";

	public static void initialize(NativeActivitySmapBase activity) {
		_activity = activity;

        //initialize Appsflyer
        d.b("YOUR_APPSFLYER_DEV_KEY");
        d.a(activity);

        //prepare deltadna
		boolean isDebug = _activity.getDeployment() != NativeActivitySmapBase.Deployment.PRODUCTION;
		String environmentKey = null;
		String hashSecret = null;
		String collect = null;
		String engage = null;

		if(isDebug) {
			environmentKey = "YOUR_DELTADNA_DEV_ENVIRONMENT_KEY";
			hashSecret = "YOUR_DELTADNA_DEV_HASH_SECRET";
			collect = "http://collect3893ppqng.deltadna.net/collect/api";
            engage = "http://engage3893ppqng.deltadna.net";
		}
		else {
			environmentKey = "YOUR_DELTADNA_LIVE_ENVIRONMENT_KEY";
			hashSecret = "YOUR_DELTADNA_LIVE_HASH_SECRET";
			collect = "http://collect3893ppqng.deltadna.net/collect/api";
			engage = "http://engage3893ppqng.deltadna.net";
		}

		AnalyticsClient.instance().setApplication(activity.getApplication());
		
		AnalyticsClient.instance().setHashSecret(hashSecret);
		
		AnalyticsClient.instance().getSettings().setDebugMode(isDebug);
		
		AnalyticsClient.instance().getSettings().isDebugMode();
		
		AnalyticsClient.instance().getSettings().setDebugMode(true);
		
		AnalyticsClient.instance().startSdk(environmentKey,
				collect,
				engage);
		
		final Context applicationContext = activity.getApplicationContext();

		// The advertising-ID lookup runs on its own thread because Google Play services does not
		// allow it on the main thread and it may block on I/O.
		new Thread( new Runnable() {
			public void run() {
				// Defaults used when the lookup fails or returns null: an empty ID, with tracking
				// treated as limited.
				String clientId = "";
				boolean limitAdTracking = true;
				// Any lookup error, including kinds not listed, is caught, so the device event is
				// still recorded with the defaults.
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
					if(adInfo != null) {
						clientId = adInfo.getId();
						limitAdTracking = adInfo.isLimitAdTrackingEnabled();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

		// Record the client's device info and tracking ID
		    	EventParams clientDevice = new EventParams()
		    		.add("deviceName", ClientInfo.deviceName())
		    		.add("deviceType", ClientInfo.deviceType())
		    		.add("hardwareVersion", ClientInfo.hardwareVersion())
		    		.add("operatingSystem", ClientInfo.operatingSystem())
		    		.add("operatingSystemVersion", ClientInfo.operatingSystemVersion())
		    		.add("manufacturer", ClientInfo.manufacturer())
		    		.add("timezoneOffset", ClientInfo.timezoneOffset())
		    		.add("userLanguage", ClientInfo.languageCode())
		    		.add("trackingID", clientId)
		    		.add("advertisingOptOut", limitAdTracking);
		    		
				try {
					AnalyticsClient.instance().recordEvent("clientDevice", clientDevice);
				} catch (NotStartedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		// start Chartboost
		Chartboost.startWithAppId(_activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
		Chartboost.onCreate(_activity);
		
		_initialized = true;
	}

	static void logItemPurchase(int count, String itemName, int price, String currencyCode) {
		if (!_initialized) return;
	}

	/**
	 * Records premium stones received for a real-currency price, then sends an af_purchase event;
	 * ProductList gets price unchanged, in the units it arrives in.
	 */
	static void logIAP(int stoneCount, String productId, int price, String currencyCode) {
		if (!_initialized) return;

		EventParams transaction = new EventParams().add(
				"transactionName", "Buy Magic Stones").add(
				"productID", productId).add(
				"transactionType", "PURCHASE").add(
				"productsReceived", new ProductList().addVirtualCurrency(VIRTUAL_CURRENCY, "PREMIUM", stoneCount)).add(
				"productsSpent", new ProductList().setRealCurrency(currencyCode, price));

		// If the client has not started, the event is dropped silently.
		try {
			AnalyticsClient.instance().recordEvent("transaction", transaction);
		} catch (NotStartedException e) {
		}
		
		//log Appsflyer
		float finalPrice = (float)price/ 100;
		DecimalFormat precision = new DecimalFormat("#.##");
		precision.format(finalPrice);
		d.c(currencyCode);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// af_revenue is in major units: price is divided by 100, so 499 gives 4.99.
		eventValue.put("af_revenue", finalPrice);
		eventValue.put("af_content_type", "PREMIUM");
		eventValue.put("af_content_id", productId);
		eventValue.put("af_currency", currencyCode);
		eventValue.put("af_quantity", stoneCount);	
		
        d.a(_activity, "af_purchase", eventValue);
	}
	
	/**
	 * Forwards Google Play purchase details to Chartboost analytics, even before initialize has
	 * run.
	 */
	public static void logAndroidIAP(String productTitle, String productDescription, String moneySymbol, String productPrice , String itemCode, String orderId, String orderToken)
	{
		CBAnalytics.trackInAppGooglePlayPurchaseEvent(productTitle, productDescription, moneySymbol, productPrice, itemCode, orderId, orderToken);
	}

	/**
	 * Copies each map entry into one event in the map's iteration order; the event is dropped if
	 * the client has not started.
	 */
	static void logDeltaDNA(String eventName, Map<String, Object> dictionary) {
		if (!_initialized) return;

		EventParams event = new EventParams();

		for (Map.Entry<String, Object> entry : dictionary.entrySet()) {
			event.add(entry.getKey(), entry.getValue());
		}
		try {
			AnalyticsClient.instance().recordEvent(eventName, event);
		} catch (NotStartedException e) {
		}
	}
	
	/**
	 * Hands the event name and map to d.a along with _activity, without checking _initialized.
	 */
	static void logAppsFlyer(String eventName, HashMap<String,Object> dictionary) {
		
		d.a(_activity, eventName, dictionary);
	}
	
	/**
	 * This and the following lifecycle hooks forward to the matching Chartboost call, but only
	 * after initialize has run.
	 */
	public static void onStart() {
		if (!_initialized) return;
		
		Chartboost.onStart(_activity);
	}
	
	public static void onResume() {
		if (!_initialized) return;
		
		Chartboost.onResume(_activity);
	}
	
	public static void onPause() {
		if (!_initialized) return;
		
		Chartboost.onPause(_activity);
	}
	
	public static void onStop() {
		if (!_initialized) return;
		
		Chartboost.onStop(_activity);
	}
	
	public static void onDestroy() {
		if (!_initialized) return;
		
		Chartboost.onDestroy(_activity);
	}
	
	public static void onLowMemory() {
		if (!_initialized) return;
	}
}
