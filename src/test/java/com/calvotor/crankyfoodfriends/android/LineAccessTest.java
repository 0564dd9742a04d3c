/*
 * Checks LineAccess. SendMessage starts an ACTION_VIEW intent whose URI is the given prefix
 * followed by the form-encoded text, so "hi there" becomes "hi+there". isAppInstalled is false
 * until the LINE package is installed in the shadow package manager.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineAccessTest {
    @Test
    public void sendsEncodedMessageAndFindsTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LineAccess line = new LineAccess(activity);
        line.SendMessage("line://msg/text/", "hi there");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("line://msg/text/hi+there", sent.getDataString());

        assertFalse(line.isAppInstalled());
        PackageInfo app = new PackageInfo();
        app.packageName = "jp.naver.line.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        // The same LineAccess turns true once the package is installed, so the check runs on each
        // call and is not fixed at construction.
        shadowOf(activity.getPackageManager()).installPackage(app);
        assertTrue(line.isAppInstalled());
    }
}
