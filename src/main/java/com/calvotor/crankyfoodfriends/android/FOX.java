/*
 * Every method has an empty body and every getter returns null, so calls through this class have
 * no effect.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;

/*
 *  FOXクラス
 *  ダミークラスなので編集してはいけません
 */
public class FOX {

	public FOX(Activity activity) {
		//ここはダミーです
	}

	public void sendStartSession(Activity activity) {
		//ここはダミーです
	}

	public void SetUrlScheme(Activity activity) {
		//ここはダミーです
	}

	public void sendConversion() {
		//ここはダミーです
	}
	
	public void sendConversion(String orderId, String currency) {
		//ここはダミーです
	}
	
	public void sendLtvConversion(int subsid, String order) {
		//ここはダミーです
	}

	public void sendEvent(Activity act, String key, String area, String order, 
		String category, double val, int num) {
		//ここはダミーです
	}
	
	public void addParam(String k, String v) {
		//ここはダミーです
	}
	
	public void addParam(String k, int v) {
		//ここはダミーです
	}
	
	/**
	 * Callers get null from each of the three getters and must check for it before use.
	 */
	public String getSkuId() {
		return null;
	}
	
	public String getPriceId() {
		return null;
	}
	
	 public String getOutId() {
		 return null;
	 }
}
