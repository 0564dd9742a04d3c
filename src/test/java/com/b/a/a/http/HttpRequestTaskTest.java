/*
 * Checks HttpRequestTask's retries and failure reporting against a local server. The root context
 * answers 500 with "busy" while the failure counter is positive and 200 with "ok" after that,
 * counting each try; /unchanged answers 304 with no body. Retries are set to 2, so a server that
 * keeps failing sees 3 tries, and one failure followed by a success sees 2.
 */
package com.b.a.a.http;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.b.a.a.AnalyticsClient;
import com.calvotor.crankyfoodfriends.android.Start;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger tries = new AtomicInteger();

    @Test
    public void errorAnswersAreRetriedThenReportedOnTheMainThread() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            tries.incrementAndGet();
            // getAndDecrement tests the old value, so with 1 set the first try fails and the
            // second succeeds.
            byte[] body = (failures.getAndDecrement() > 0 ? "busy" : "ok").getBytes();
            ex.sendResponseHeaders(body[0] == 'b' ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/unchanged", ex -> {
            ex.getRequestBody().readAllBytes();
            // A length of -1 sends no body, so the task's buffer stays empty and the listener
            // hears just "failed ".
            ex.sendResponseHeaders(304, -1);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
            // Set on the singleton's Settings; the expected try counts show that tasks of a fresh
            // NetworkManager read it too.
            AnalyticsClient.instance().getSettings().httpRequestRetries = 2;
            // 100 is more than any number of tries here, so every try fails.
            failures.set(100);
            assertEquals("failed busy", post(url));
            assertEquals(3, tries.get());

            failures.set(1);
            tries.set(0);
            assertEquals("succeeded ok", post(url));
            assertEquals(2, tries.get());

            // An error answer without a body fails too.
            assertEquals("failed ", post(url.replace("collect", "unchanged")));
        } finally {
            server.stop(0);
        }
    }

    /** What the listener heard, on the main thread, and the task's buffer. */
    private static String post(String url) throws Exception {
        // An array is used so the anonymous listener can write the result that this method
        // returns.
        String[] heard = {null};
        new NetworkManager().post(url, "{}", new HttpRequestListener() {
            public void onRequestSucceeded(HttpRequestTask t) { hear("succeeded ", t); }
            public void onRequestFailed(HttpRequestTask t) { hear("failed ", t); }
            public void onRequestProgress(HttpRequestTask t) { hear("progress ", t); }

            private void hear(String what, HttpRequestTask t) {
                // A callback off the main thread records "off main " instead, so the assertion
                // shows the wrong thread.
                heard[0] = (Looper.myLooper() == Looper.getMainLooper() ? what : "off main ") + t.getBuffer();
            }
        });
        Start.until(() -> heard[0] != null);
        return heard[0];
    }
}
