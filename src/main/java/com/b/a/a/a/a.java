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
public class a {
    public static String b() {
        return Build.MODEL;
    }

    public static String c() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** A large or extra-large screen counts as a tablet. */
    public static String d() {
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "TABLET" : "MOBILE_PHONE";
    }

    public static String e() {
        return "ANDROID";
    }

    public static String f() {
        return Build.VERSION.RELEASE;
    }

    public static String g() {
        return Build.MANUFACTURER;
    }

    /** Offset of the default zone now, like "+0900". */
    public static String h() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    public static String j() {
        return Locale.getDefault().getLanguage();
    }
}
