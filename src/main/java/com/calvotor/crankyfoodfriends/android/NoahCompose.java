/*
 * Every method has an empty body, so none of them has any effect. GetNoahID returns null, and
 * IsConnect and GetOfferFlag return false.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.view.View;

public class NoahCompose {
	public NoahCompose(){};
	public NoahCompose(Context context){};
	public void SetDebugMode(boolean sw){};
	public void SetGUID(String guid){};
	public void ShowBannerView(int x,int y,int width,int height){};
	public void ShowBanner(int x,int y,int width,int height,View view){};
	public void CloseBanner(){};
	public void OpenOffer(String url){};
	public String GetNoahID(){return null;};
	public void Connect(){};
	public boolean IsConnect(){return false;};
	public void Commit(){};
	public void ConnectAndCommit(){};
	public void SetBannerEffect(int effect){};
	public void Delete(){};
	public boolean GetOfferFlag(){return false;};
	public void Review(){};
	public void Pause(){};
}
