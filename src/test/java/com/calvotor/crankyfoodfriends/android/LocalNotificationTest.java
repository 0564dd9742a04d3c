/*
 * Tests LocalNotificationManager together with LocalNotificationService. Scheduling starts the
 * service, which posts the notification under its unique key once the delay passes and then stops
 * itself. An entry with a repeated key replaces the older one, and cancelling edits the service's
 * static list even before the service runs. PrepareNotificationSound copies a sound asset into app
 * files readable by all. setUp clears the static list and service instance, so each test begins
 * with nothing pending and no service running.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    Application app = RuntimeEnvironment.getApplication();
    NativeActivitySmap game;

    @Before
    public void setUp() throws Exception {
        Start.host();
        LocalNotificationService.m_List.clear();
        LocalNotificationService.m_tcInstance = null;
        game = Robolectric.buildActivity(NativeActivitySmap.class).setup().get();
    }

    @Test
    public void startedServicePostsTheNotificationAndStops() throws Exception {
        // A delay of 0 makes the entry due at once; the last argument, 3, is the key and becomes
        // the notification id.
        LocalNotificationManager.StartNotification(game, 0, "Your food is ready", 3);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocalNotificationService> service =
                Robolectric.buildService(LocalNotificationService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Waits for the service to stop itself, which it does after posting, so the notification
        // can be read once this returns.
        Start.until(shadowOf(service.get())::isStoppedBySelf);
        Notification n = shadowOf(nm).getNotification(3);
        assertNotNull(n);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your food is ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, n.icon);
        // Auto-cancel removes the notification when it is tapped; its content intent opens
        // NativeActivitySmap.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(NativeActivitySmap.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The fired entry is removed from the pending list.
        assertTrue(LocalNotificationService.m_List.isEmpty());

        // Scheduled after the worker has stopped the service: it is started again.
        LocalNotificationManager.StartNotification(game, 0, "Again", 4);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sameKeyKeepsOneEntryAndCancelActsWhileTheServiceStarts() {
        // A 60-second delay keeps the entries pending, so the list can be checked; the second
        // entry with key 5 replaces the first and keeps its text.
        LocalNotificationManager.StartNotification(game, 60000, "first", 5);
        LocalNotificationManager.StartNotification(game, 60000, "last", 5);
        assertEquals(1, LocalNotificationService.m_List.size());
        assertEquals("last", LocalNotificationService.m_List.get(0).m_TickerText);

        LocalNotificationManager.StartNotification(game, 60000, "other", 6);
        // Cancelling key 5 leaves only the entry with key 6, and cancel-all empties the list.
        LocalNotificationManager.CancelNotification(game, 5);
        assertEquals(6, LocalNotificationService.m_List.get(0).m_UniqueKey);
        assertEquals(1, LocalNotificationService.m_List.size());
        LocalNotificationManager.CancelAllNotification(game);
        assertTrue(LocalNotificationService.m_List.isEmpty());
    }

    @Test
    public void soundIsCopiedReadableByOthers() throws Exception {
        LocalNotificationService.PrepareNotificationSound(game);
        // The copy is placed in the app's files directory under the output name.
        File copy = app.getFileStreamPath(LocalNotificationService.t_output_sound_file);
        try (InputStream in = app.getAssets().open(LocalNotificationService.t_input_sound_file)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The copy must be readable by other users.
        assertTrue(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }
}
