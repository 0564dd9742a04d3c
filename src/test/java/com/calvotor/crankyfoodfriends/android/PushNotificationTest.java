package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<NativeActivitySmap> game;

    @Before
    public void setUp() throws Exception {
        Start.host();
        game = Robolectric.buildActivity(NativeActivitySmap.class).setup();
    }

    /**
     * Fails at Start.until's 10 s limit if the call never comes, and also fails if the call came
     * more than once.
     */
    static void await(String call) throws Exception {
        Start.until(() -> !Engine.calls(call).isEmpty());
        assertEquals(1, Engine.calls(call).size());
    }

    @Test
    public void createRegistersWithTheSenderId() throws Exception {
        PushNotificationanager.setSenderID("12345");
        assertTrue(PushNotificationanager.create(game.get()));
        await("callback_EnableRegistrationID");
        assertEquals(GoogleCloudMessaging.getInstance(app).register("12345"),
                Engine.calls("callback_EnableRegistrationID").get(0).args[0]);

        // An empty sender id still makes create return true; the failure is reported only later,
        // through the exception callback.
        PushNotificationanager.setSenderID("");
        assertTrue(PushNotificationanager.create(game.get()));
        await("callback_ExceptionRegistrationID");
    }

    Notification receive(Intent push) {
        // The broadcast carries the GCM receive action with this app's package as category, and
        // idling lets the receiver run on the main looper.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Every push read here is expected under notification id 2.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void receivedPushIsShownAndOpensWithItsMid() {
        Notification n = receive(new Intent().putExtra("alert", "Hi").putExtra("badge", "2")
                .putExtra("launch", "shop").putExtra("mid", "m1"));
        // alert becomes the notification text, and badge, given as the string "2", becomes its
        // number.
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.number);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("shop", open.getStringExtra("launch"));

        // The receiver also starts GCMIntentService and holds a wake lock until the service has
        // handled the intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        game.newIntent(open);
        // The mid is read only after the content intent comes back through newIntent, so it must
        // travel in that intent.
        assertEquals("m1", Pnote.GetMID());
    }

    @Test
    public void pushesWithoutABadgeAreShown() {
        // A silent push with no alert still shows a notification, its text starting with a fixed
        // prefix, and without a badge its number is 0.
        Notification n = receive(new Intent().putExtra("content-available", "1"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Receive Silent Noti at "));
        assertEquals(0, n.number);

        n = receive(new Intent().putExtra("alert", "No badge"));
        assertEquals("No badge", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
