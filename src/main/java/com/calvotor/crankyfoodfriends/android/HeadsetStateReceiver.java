/*
 * Caches the state reported by the most recent headset-plug broadcast: whether a headset is
 * plugged in, whether it has a microphone, and its name. The getters return these cached values.
 * Until the first broadcast arrives they stay at unplugged, no microphone and null.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetStateReceiver extends BroadcastReceiver {

	private static final String TAG	= "HeadsetStateReceiver";

	private boolean m_bPlugged = false;
	private boolean m_bMicrophone = false;
	private String m_HeadsetType = null;


	public boolean isPlugged()
	{
		return m_bPlugged;
	}

	public boolean isMicrophone()
	{
		return m_bMicrophone;
	}

	public String getHeadsetType()
	{
		return m_HeadsetType;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    final String action = intent.getAction();

	    if (Intent.ACTION_HEADSET_PLUG.equals(action))
	    {
	          // A missing extra defaults to 0, which counts as unplugged; any positive value
	          // counts as plugged.
	          final int state = intent.getIntExtra("state", 0);
	          // Only the exact value 1 counts as having a microphone.
	          final int microphone = intent.getIntExtra("microphone", 0);
	          // May be null when the broadcast carries no name.
	          final String headsetType = intent.getStringExtra("name");

	          // ヘッドホンが接続されているなら
	          if (state > 0)
	          {
	        	  m_bPlugged = true;
	          }
	          else
	          {
	        	  m_bPlugged = false;
	          }

	          // マイクがあるなら
	          if (microphone == 1)
	          {
	        	  m_bMicrophone = true;
	          }
	          else
	          {
	        	  m_bMicrophone = false;
	          }

	          // ヘッドセットタイプを覚える
	          m_HeadsetType = headsetType;

	    }
	}
}
