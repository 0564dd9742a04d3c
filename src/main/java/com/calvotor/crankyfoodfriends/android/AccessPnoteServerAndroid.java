/*
 * Server access variant that stores an OAuth header string, so execute runs a PnoteHttpTask built
 * with that header in place of a plain HttpTask.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;

public class AccessPnoteServerAndroid extends AccessServerAndroid {

	private String m_oAuthHeader;
	
	public AccessPnoteServerAndroid(Activity activity, String machine, int nativeId, boolean isPost, String oAuthHeader) {
		super(activity, machine, nativeId, isPost);
		m_oAuthHeader = oAuthHeader;
	}
	
	@Override
    protected HttpTask CreateHttpTask() {
		return new PnoteHttpTask(m_activity, m_machine, m_nativeHandle, m_isPost, m_oAuthHeader);
    }
	
}
