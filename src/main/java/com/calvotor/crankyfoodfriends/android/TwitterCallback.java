/*
 * Finishes Twitter OAuth on a background thread. It takes the oauth_verifier from the callback URI
 * and exchanges it for an access token, using the request token held in NativeActivitySmap.
 */
package com.calvotor.crankyfoodfriends.android;

import android.net.Uri;
import android.os.AsyncTask;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/** 
 * Twitterの認証処理のコールバック
 */ 
public class TwitterCallback extends AsyncTask<Uri, Integer, AccessToken> { 
	private static final String TAG = "twitter_call_back"; 
	private static final String OAUTH_VERIFIER = "oauth_verifier"; 

	@Override 
	protected AccessToken doInBackground(Uri... params) { 
        final Uri l_uri = params[0];
        final String l_verify = l_uri.getQueryParameter( OAUTH_VERIFIER );

        AccessToken l_accessToken = null ; 
        // A missing or empty verifier, or a TwitterException, leaves the result null.
        if (l_verify != null && l_verify.compareTo("") != 0) { 
        	try { 
        		l_accessToken = NativeActivitySmap.s_Twitter.getOAuthAccessToken(NativeActivitySmap.s_Req, l_verify); 
        	} catch (TwitterException e) { 
        	} 
        } 
        return l_accessToken; 
    } 

    @Override 
    protected void onPostExecute(AccessToken result) { 
        // Only calls the superclass, so the token is not stored here.
        super.onPostExecute(result); 
    } 
}
