/*
 * Checks UrlAsyncLoader against the test server from AccessServerAndroidTest. load clears the
 * engine log, starts a loader with id 5, runs the looper until the named call has come the given
 * number of times, and returns the whole log. A successful load reports the status and length,
 * then the body in chunks, then the whole body; a failed one reports error codes instead.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.calvotor.crankyfoodfriends.android.AccessServerAndroidTest.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UrlAsyncLoaderTest {
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String load(String path, String last, int count) throws Exception {
        Engine.clear();
        // The loader is never kept, because constructing it is what starts the load.
        new UrlAsyncLoader(activity, Server.url(path), 5);
        Start.until(() -> Engine.calls(last).size() == count);
        return Engine.calls().toString();
    }

    @Test
    public void loadsPlainAndGzipBodies() throws Exception {
        load("/game", "finish", 1);
        assertArrayEquals(new Object[] {5, 200, 20000}, Engine.calls("receiveResponse").get(0).args);
        int read = 0;
        // The chunk sizes, the second argument of each receiveData, must add up to the announced
        // 20000.
        for (Engine.Call c : Engine.calls("receiveData")) read += (Integer) c.args[1];
        assertEquals(20000, read);
        assertArrayEquals(new Object[] {5, Server.BODY}, Engine.calls("finish").get(0).args);

        load("/gz", "finish", 1);
        // The /gz answer must finish as the same bytes as the plain body.
        assertArrayEquals(Server.BODY, (byte[]) Engine.calls("finish").get(0).args[1]);
    }

    @Test
    public void failedStatusAndNoNetworkGiveErrors() throws Exception {
        assertEquals("[receiveResponse[5, 404, 0], error[5, 2]]", load("/s/404", "error", 1));
        Server.offline(activity);
        int before = Server.requests;
        // Offline, the loader gives error 3 and then error 2 without reaching the server, so the
        // server's request count is unchanged.
        assertEquals("[error[5, 3], error[5, 2]]", load("/game", "error", 2));
        assertEquals(before, Server.requests);
    }
}
