/*
 * Runs AccessServerAndroid and AccessPnoteServerAndroid against a shared local server and checks
 * the engine calls they make, as the Engine stub records them: accessStart, accessing,
 * accessFinished and accessFailed. Each checked call carries the handle given at construction as
 * its first argument. run executes a request and waits for its AsyncTask to finish, and args
 * asserts that a call was made exactly once. The cases cover a chunked GET with Content-MD5, a
 * gzipped POST with a form body and an OAuth header, mapping of statuses and a missing network to
 * error codes, and cancelling a request or changing its handle mid-request.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AccessServerAndroidTest {
    /** The game's server: /s/N answers status N, /gz BODY gzipped, anything else BODY with a Content-MD5. */
    static class Server {
        /**
         * Filled with i % 251, so the 20000 bytes are not uniform, and a dropped or misplaced
         * chunk changes the reassembled body.
         */
        static final byte[] BODY = new byte[20000];
        static HttpServer http;
        /**
         * Volatile because the server thread writes these and the test thread reads them. Each
         * request overwrites the previous one's line, headers and body.
         */
        static volatile int requests;
        static volatile String line, body;
        static volatile Headers headers;

        static String url(String path) throws Exception {
            // The server starts on the first url call and is then shared by every later call.
            if (http == null) {
                for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i % 251);
                // Port 0 lets the system pick a free port, which is read back into the returned
                // URL.
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                http.createContext("/", x -> {
                    String p = x.getRequestURI().getPath();
                    line = x.getRequestMethod() + " " + x.getRequestURI();
                    headers = x.getRequestHeaders();
                    body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
                    requests++;
                    byte[] out = BODY;
                    if (p.startsWith("/s/")) {
                        // For example, /s/503 answers status 503 with length -1, that is, with no
                        // body.
                        x.sendResponseHeaders(Integer.parseInt(p.substring(3)), -1);
                    } else {
                        if (p.equals("/gz")) {
                            ByteArrayOutputStream b = new ByteArrayOutputStream();
                            // The stream is closed before toByteArray so that the gzip trailer is
                            // written.
                            try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(BODY); }
                            out = b.toByteArray();
                            x.getResponseHeaders().set("Content-Encoding", "gzip");
                        } else {
                            // Only the plain reply has Content-MD5, so the gzip case expects an
                            // empty string in accessFinished.
                            x.getResponseHeaders().set("Content-MD5", "md5sum");
                        }
                        x.sendResponseHeaders(200, out.length);
                        x.getResponseBody().write(out);
                    }
                    x.close();
                });
                http.start();
            }
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        static void offline(Activity a) {
            // With no active network, the access fails with code 12 before any request is sent, as
            // the last status test checks.
            shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
    }

    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AccessServerAndroid run(AccessServerAndroid access, String path) throws Exception {
        // The second argument is the parameter string; it is appended as a query for GET and sent
        // as the body for POST.
        access.execute(Server.url(path), "a=1&b=2");
        // Waits until m_task exists and has finished, so all engine calls are recorded before the
        // assertions run.
        Start.until(() -> access.m_task != null && access.m_task.getStatus() == AsyncTask.Status.FINISHED);
        return access;
    }

    private static Object[] args(String name) {
        List<Engine.Call> calls = Engine.calls(name);
        // Exactly one call of that name must exist, so a repeated start or finish fails the test.
        assertEquals(name, 1, calls.size());
        return calls.get(0).args;
    }

    @Test
    public void getHearsStartEachChunkAndFinishWithContentMd5() throws Exception {
        run(new AccessServerAndroid(activity, "agent/1.0", 7, false), "/game");
        assertEquals("GET /game?a=1&b=2", Server.line);
        assertEquals("agent/1.0", Server.headers.getFirst("User-Agent"));
        assertEquals("gzip", Server.headers.getFirst("Accept-Encoding"));
        // accessStart receives the handle, the status and the response length; 20000 is the length
        // of BODY.
        assertArrayEquals(new Object[] {7, 200, 20000}, args("accessStart"));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        // The second argument of each accessing call is one chunk; joined in order, the chunks
        // must equal BODY.
        for (Engine.Call c : Engine.calls("accessing")) chunks.write((byte[]) c.args[1]);
        assertArrayEquals(Server.BODY, chunks.toByteArray());
        // accessFinished gets the whole body again, its length, and the Content-MD5 header value.
        assertArrayEquals(new Object[] {7, Server.BODY, 20000, "md5sum"}, args("accessFinished"));
    }

    @Test
    public void pnotePostSendsFormBodyDeviceNameAndOAuthAndUnpacksGzip() throws Exception {
        // A 51-character device name. The expected User-Agent is its first 49 characters, used
        // instead of the agent string passed in.
        ShadowBuild.setDevice("d123456789d123456789d123456789d123456789d123456789d");
        run(new AccessPnoteServerAndroid(activity, "agent/1.0", 7, true, "OAuth abc"), "/gz");
        assertEquals("POST /gz", Server.line);
        assertEquals("a=1&b=2", Server.body);
        assertEquals("application/x-www-form-urlencoded", Server.headers.getFirst("Content-Type"));
        assertEquals("d123456789d123456789d123456789d123456789d12345678", Server.headers.getFirst("User-Agent"));
        assertEquals("OAuth abc", Server.headers.getFirst("Authorization"));
        assertEquals("*/*", Server.headers.getFirst("Accept"));
        // The gzipped reply is unpacked to the original 20000 bytes, and with no Content-MD5
        // header the last argument is empty.
        assertArrayEquals(new Object[] {7, Server.BODY, 20000, ""}, args("accessFinished"));
    }

    @Test
    public void statusesAndNoNetworkMapToErrors() throws Exception {
        // Pairs of status and expected error code: 404 gives 3; 503, 504 and 408 give 4; 500 and
        // 204 give 15, so a 204 reply is not treated as success.
        int[][] cases = {{404, 3}, {503, 4}, {504, 4}, {408, 4}, {500, 15}, {204, 15}};
        for (int[] c : cases) {
            Engine.clear();
            run(new AccessServerAndroid(activity, "agent/1.0", 7, false), "/s/" + c[0]);
            assertArrayEquals("status " + c[0], new Object[] {7, c[1]}, args("accessFailed"));
        }
        Engine.clear();
        Server.offline(activity);
        int before = Server.requests;
        run(new AccessServerAndroid(activity, "agent/1.0", 7, false), "/game");
        assertArrayEquals(new Object[] {7, 12}, args("accessFailed"));
        // The unchanged request count shows that no connection was attempted.
        assertEquals(before, Server.requests);
    }

    @Test
    public void cancelHandleZeroAndNewHandle() throws Exception {
        AccessServerAndroid cancelled = new AccessServerAndroid(activity, "agent/1.0", 7, false);
        cancelled.execute(Server.url("/game"), "");
        // Lets the main-thread work posted by execute run before cancel is called.
        shadowOf(Looper.getMainLooper()).idle();
        cancelled.cancel(true);
        Start.until(() -> cancelled.m_task.getStatus() == AsyncTask.Status.FINISHED);
        // Cancellation reports code 2 and never reports a finish.
        assertArrayEquals(new Object[] {7, 2}, args("accessFailed"));
        assertEquals(0, Engine.calls("accessFinished").size());

        Engine.clear();
        run(new AccessServerAndroid(activity, "agent/1.0", 0, false), "/game");
        // Handle 0 silences every engine call for that request.
        assertEquals("[]", Engine.calls().toString());

        AccessServerAndroid moved = new AccessServerAndroid(activity, "agent/1.0", 7, false);
        moved.execute(Server.url("/game"), "");
        shadowOf(Looper.getMainLooper()).idle();
        // The handle is changed while the request runs, and the finish is reported with the new
        // handle 9, not 7.
        moved.setNativeInstance(9);
        Start.until(() -> moved.m_task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(9, args("accessFinished")[0]);
    }
}
