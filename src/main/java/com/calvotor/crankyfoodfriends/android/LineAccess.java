/*
 * Wraps an activity to do two things: send a URL-encoded message by appending it to a caller-given
 * scheme and opening that URI, and check whether one fixed package is installed.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LineAccess {

    // -------------------------------------------------
    // Constant
    // -------------------------------------------------

    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    // -------------------------------------------------
    // Member variable
    // -------------------------------------------------

    private Activity m_activity;

    // -------------------------------------------------
    // Public function
    // -------------------------------------------------

    public LineAccess( Activity activity ) {
        m_activity = activity;
    }

    public void SendMessage( String scheme, String message ) {
        try {
            // The message is form-encoded in UTF-8, so "a b&c" becomes "a+b%26c"; the scheme must
            // already end with whatever separator the target expects.
            String uri = scheme + URLEncoder.encode( message, "UTF-8" );
            UIWebView.OpenURL( m_activity, uri );
        }
        catch( UnsupportedEncodingException e ) {}
    }

    public boolean isAppInstalled() {
        try {
            // A missing package throws NameNotFoundException, which maps to false.
            m_activity.getPackageManager().getApplicationInfo( LINE_PACKAGE_NAME, PackageManager.GET_META_DATA );
            return true;
        }
        catch( PackageManager.NameNotFoundException e ) {
            return false;
        }
    }

}
