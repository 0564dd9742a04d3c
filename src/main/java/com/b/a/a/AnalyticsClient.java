/*
 * Collects analytics events and posts each one as a JSON body through NetworkManager.
 * setApplication must come before startSdk, which loads or creates the per-install user id in
 * shared preferences, makes a session id and sets the upload URL. recordEvent then builds the
 * event JSON from those ids, a UTC timestamp and the EventParams object, and posts it. When a hash
 * secret is set, the URL also carries an MD5 of the body plus the secret. Upload outcomes come
 * back to an anonymous listener that only logs.
 */
package com.b.a.a;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.b.a.a.a.NotStartedException;
import com.b.a.a.http.HttpRequestListener;
import com.b.a.a.http.HttpRequestTask;
import com.b.a.a.http.NetworkManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics client: records events and uploads each one as JSON to the collect service.
 */
public class AnalyticsClient {
    private static final String TAG = "Analytics";
    /**
     * Built eagerly as a singleton, so every caller of instance() shares its settings, ids and
     * NetworkManager.
     */
    private static final AnalyticsClient INSTANCE = new AnalyticsClient();

    private final Settings settings = new Settings();
    private final NetworkManager http = new NetworkManager();
    private Application application;
    private String hashSecret;
    private volatile String url;
    private String userId;
    private String sessionId;

    public static AnalyticsClient instance() {
        return INSTANCE;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setHashSecret(String hashSecret) {
        this.hashSecret = hashSecret;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Starts the client: the user id is kept per install, the session id is new on every start.
     */
    public void startSdk(String environmentKey, String collectUrl, String engageUrl) {
        SharedPreferences prefs = application.getSharedPreferences("com.b.a.a", Context.MODE_PRIVATE);
        userId = prefs.getString("userID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is stored before the session starts, and
            // later starts reuse it.
            prefs.edit().putString("userID", userId).commit();
        }
        sessionId = UUID.randomUUID().toString();
        // Written last on purpose: url is volatile, so a thread that sees it non-null in
        // recordEvent also sees the user and session ids set above. With collectUrl C and key K,
        // it is "C/K".
        url = collectUrl + "/" + environmentKey;
    }

    public void recordEvent(final String eventName, EventParams params) throws NotStartedException {
        // url stays null until startSdk has run, so this is the not-started check; the event is
        // dropped, not queued.
        if (url == null) throw new NotStartedException("Analytics not started; event " + eventName + " dropped");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String body;
        try {
            body = new JSONObject()
                    .put("eventName", eventName)
                    .put("userID", userId)
                    .put("sessionID", sessionId)
                    .put("eventTimestamp", format.format(new Date()))
                    .put("eventParams", params.json)
                    .toString();
        } catch (JSONException ex) {
            // Wrapped as an unchecked exception so that recordEvent declares only
            // NotStartedException.
            throw new IllegalArgumentException(ex);
        }
        // With a secret, "C/K" becomes "C/K/hash/" followed by the 32 hex digits of the MD5 of the
        // exact body sent, with the secret appended before hashing.
        String target = hashSecret == null ? url : url + "/hash/" + md5(body + hashSecret);
        http.post(target, body, new HttpRequestListener() {
            public void onRequestSucceeded(HttpRequestTask request) {
                if (settings.isDebugMode()) Log.d(TAG, "Uploaded event " + eventName);
            }

            // The task keeps its status code private; an error reply's body is in the buffer.
            public void onRequestFailed(HttpRequestTask request) {
                Log.w(TAG, "Upload of event " + eventName + " failed: " + request.getBuffer());
            }

            public void onRequestProgress(HttpRequestTask request) {
            }
        });
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits; %02x on a negative
            // byte prints its unsigned value, so -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected in
            // practice.
            throw new IllegalStateException(ex);
        }
    }
}
