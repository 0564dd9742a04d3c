package com.b.a.a;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.b.a.a.http.HttpRequestListener;
import com.b.a.a.http.HttpRequestTask;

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
public class a_2 {
    private static final String TAG = "Analytics";
    private static final a_2 INSTANCE = new a_2();

    private final i settings = new i();
    private final com.b.a.a.http.a http = new com.b.a.a.http.a();
    private Application application;
    private String hashSecret;
    private volatile String url;
    private String userId;
    private String sessionId;

    public static a_2 n() {
        return INSTANCE;
    }

    public void a(Application application) {
        this.application = application;
    }

    public void a(String hashSecret) {
        this.hashSecret = hashSecret;
    }

    public i c() {
        return settings;
    }

    /**
     * Starts the client: the user id is kept per install, the session id is new on every start.
     */
    public void a(String environmentKey, String collectUrl, String engageUrl) {
        SharedPreferences prefs = application.getSharedPreferences("com.b.a.a", Context.MODE_PRIVATE);
        userId = prefs.getString("userID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userID", userId).commit();
        }
        sessionId = UUID.randomUUID().toString();
        url = collectUrl + "/" + environmentKey;
    }

    public void a(final String eventName, e params) throws com.b.a.a.a.e {
        if (url == null) throw new com.b.a.a.a.e("Analytics not started; event " + eventName + " dropped");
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
            throw new IllegalArgumentException(ex);
        }
        String target = hashSecret == null ? url : url + "/hash/" + md5(body + hashSecret);
        http.a(target, body, new HttpRequestListener() {
            public void onRequestSucceeded(HttpRequestTask request) {
                if (settings.a()) Log.d(TAG, "Uploaded event " + eventName);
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
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
