// Stand-in for Google Cloud Messaging, not the real library: registration ids are derived locally.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) { this.context = context; }

    /**
     * Each call builds a new instance, unlike Google Play services, which gives back one shared
     * instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(context); }

    /** "reg-" + hex MD5 of the sender ids and the package name. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("INVALID_SENDER");
        for (String id : senderIds) if (id == null || id.isEmpty()) throw new IOException("INVALID_SENDER");
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    (String.join(",", senderIds) + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            return "reg-" + String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
