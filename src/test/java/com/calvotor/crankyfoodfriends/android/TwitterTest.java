/*
 * Drives the OAuth sign-in and tweeting of NativeActivitySmapBase against the loopback server.
 * OAuth opens a browser intent; the test plays the browser by reading the authorize page's
 * redirect, and the callback returns through newIntent. GetOAuthState is read at each step: 0
 * after OAuth starts, 1 when the activity resumes without a callback, 2 once signed in, and -1
 * after ResetState.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    LoopbackServer server;
    ActivityController<NativeActivitySmap> game;

    @Before
    public void setUp() throws Exception {
        Start.host();
        server = LoopbackServer.start();
        game = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume();
        // Called after resume, so each test starts from the reset state whatever the activity did
        // while starting.
        NativeActivitySmapBase.ResetState();
    }

    @Test
    public void browserReturnSignsInAndTweets() throws Exception {
        NativeActivitySmapBase.OAuth();
        assertEquals(0, NativeActivitySmapBase.GetOAuthState());
        Intent view = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Paused first, as Android delivers onNewIntent to a paused activity and resumes it
        // afterwards.
        game.pause();
        // The user's part in the browser: the authorize page redirects to the callback.
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        // Redirects are not followed, so the Location header holding the callback URL can be read.
        page.setInstanceFollowRedirects(false);
        String back = page.getHeaderField("Location");
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
        assertEquals(2, NativeActivitySmapBase.GetOAuthState());

        NativeActivitySmapBase.Tweet("hello");
        // The loopback server records each posted status, and the last one must be the tweet.
        assertEquals("hello", server.statuses().get(server.statuses().size() - 1));
    }

    @Test
    public void failuresAndReset() {
        NativeActivitySmapBase.OAuth();
        // Resuming without a callback intent moves the state from 0 to 1.
        game.pause().resume();
        assertEquals(1, NativeActivitySmapBase.GetOAuthState());

        server.refuseRequestTokens = true;
        try {
            NativeActivitySmapBase.OAuth();
        } finally {
            // The flag is restored even if OAuth throws, so the server goes back to issuing
            // request tokens.
            server.refuseRequestTokens = false;
        }
        // A refused request token leaves the state where it was.
        assertEquals(1, NativeActivitySmapBase.GetOAuthState());
        NativeActivitySmapBase.ResetState();
        assertEquals(-1, NativeActivitySmapBase.GetOAuthState());
    }
}
