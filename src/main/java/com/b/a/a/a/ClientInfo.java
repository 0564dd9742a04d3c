/*
 * Reads device facts from Build, from the system resources' configuration, and from the default
 * locale and time zone. Every method is static and recomputes its value on each call.
 */
package com.b.a.a.a;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device readings for the clientDevice event.
 */
public class ClientInfo {
    public static String deviceName() {
        return Build.MODEL;
    }

    public static String hardwareVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** A large or extra-large screen counts as a tablet. */
    public static String deviceType() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size is one of the ordered SCREENLAYOUT_SIZE constants, so LARGE and XLARGE
        // give TABLET, while SMALL, NORMAL or undefined give MOBILE_PHONE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "TABLET" : "MOBILE_PHONE";
    }

    public static String operatingSystem() {
        return "ANDROID";
    }

    public static String operatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    /** Offset of the default zone now, like "+0900". */
    public static String timezoneOffset() {
        // Pattern Z gives the sign, hours and minutes without a colon, and counts daylight saving
        // in effect at this moment.
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }
}
