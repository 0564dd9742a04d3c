package com.calvotor.crankyfoodfriends.android;

import android.content.Context;

import org.apache.http.client.methods.HttpRequestBase;

class PnoteHttpTask extends HttpTask
{
	private final String kOAuthHeaderName = "Authorization";
	private final String kAcceptHeaderName = "Accept";
	private final String kAcceptHeaderValue = "*/*";
	
	private String m_oAuthHeader;
	
	public PnoteHttpTask(Context a_Context, final String a_Machine, int a_NativeHandle, boolean a_IsPost, final String a_OAuthHeader) 
	{
		super(a_Context, a_Machine, a_NativeHandle, a_IsPost);
		
		m_oAuthHeader = a_OAuthHeader;
	}
	
	@Override
	HttpRequestBase onCreateHttpRequest(HttpRequestBase a_Request) 
	{
		// addHeader appends rather than replaces, so a header of the same name that is already set
		// stays alongside this one.
		a_Request.addHeader(kOAuthHeaderName, m_oAuthHeader);
		a_Request.addHeader(kAcceptHeaderName, kAcceptHeaderValue);

		return a_Request;
	}

}
