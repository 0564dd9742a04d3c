/*
 * Drives FacebookAccess against FacebookStandIn, whose static accounts and activated-app list
 * setUp clears before every test. Opening a session requests public_profile and publish_actions.
 * Me, friend-list and feed requests then return or record the registered account's data. The
 * status reads 4 after each successful step and 3 after a failed login, or after a request made
 * once the session is closed. Every call is followed by idling the main looper, so its callbacks
 * have run before the result is read.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.FacebookStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookAccessTest {
    Activity activity;
    FacebookAccess fb = new FacebookAccess();

    @Before
    public void setUp() {
        FacebookStandIn.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionMeFriendsFeedAndInstall() {
        FacebookStandIn account = FacebookStandIn.register("100", "201", "202");
        // Before any session exists, the friend list is an empty array, not null.
        assertArrayEquals(new String[0], fb.GetFriendList());
        fb.OpenSession(activity);
        idle();
        assertEquals(4, fb.GetStatus());
        assertEquals(List.of("public_profile", "publish_actions"), account.permissions);

        fb.UpdateMe();
        idle();
        assertEquals("100", fb.GetMyId());
        fb.UpdateFriendList();
        idle();
        assertArrayEquals(new String[] {"201", "202"}, fb.GetFriendList());
        fb.FeedMe("m", "n", "c", "d", "p", "l");
        idle();
        assertEquals(4, fb.GetStatus());
        assertEquals(List.of(Map.of("message", "m", "name", "n", "caption", "c", "description", "d",
                "picture", "p", "link", "l")), account.feed);

        fb.PublishInstall(activity);
        // PublishInstall activates the app under the fb_client_id string resource.
        assertEquals(List.of(activity.getString(R.string.fb_client_id)), FacebookStandIn.activatedApps);

        fb.CloseSession();
        fb.UpdateMe();
        idle();
        // A request made after CloseSession leaves the status at 3.
        assertEquals(3, fb.GetStatus());
    }

    @Test
    public void loginWithNoAccountFails() {
        fb.OpenSession(activity);
        idle();
        assertEquals(3, fb.GetStatus());
    }
}
