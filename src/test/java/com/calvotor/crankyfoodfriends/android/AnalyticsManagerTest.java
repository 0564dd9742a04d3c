/*
 * Checks AnalyticsManager against a LoopbackServer that records the HTTP events it receives, and
 * against the AppsFlyer and Chartboost calls seen in the Robolectric log. On game start a
 * clientDevice event is sent, signed by an MD5 hash in its path. IAP and custom events then arrive
 * with the expected JSON parameters, and the SDK lifecycle calls follow the activity. setUp notes
 * how many events the server already holds and clears the static initialized flag; await only
 * searches events after that mark. The second test shows that, before initialization, only
 * AppsFlyer logging and Chartboost purchase tracking are passed on.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.b.a.a.AnalyticsClient;
import com.b.a.a.EventParams;
import com.b.a.a.a.NotStartedException;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private LoopbackServer server;
    private int from;

    @Before
    public void setUp() throws Exception {
        Start.host();
        server = LoopbackServer.start();
        // Events already on the server came from earlier tests; await skips them by starting its
        // search at this index.
        from = server.events().size();
        // The flag is static, so without this reset an earlier test's initialization would carry
        // into this one.
        AnalyticsManager._initialized = false;
    }

    /** The first event received since setUp whose body holds every part. */
    private LoopbackServer.Event await(String... parts) throws Exception {
        // Polls every 20 ms for up to ten seconds, rescanning the whole list since the mark on
        // each pass, because events arrive asynchronously.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<LoopbackServer.Event> all = server.events();
            for (LoopbackServer.Event ev : all.subList(from, all.size())) {
                // An event matches only if its body contains every part, e.g.
                // await("\"clientDevice\"", id) needs both the event name and the advertising id.
                if (Arrays.stream(parts).allMatch(ev.body()::contains)) return ev;
            }
        }
        throw new AssertionError("no event with " + Arrays.toString(parts));
    }

    private static JSONObject params(LoopbackServer.Event ev) throws Exception {
        return new JSONObject(ev.body()).getJSONObject("eventParams");
    }

    private static List<String> log(String tag) {
        List<String> out = new ArrayList<>();
        // Everything from the first "(" on is cut, so "onCreate(...)" becomes "onCreate" and only
        // the call names are compared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg.replaceAll("\\(.*", ""));
        return out;
    }

    @Test
    public void gameStartUploadsDeviceEventAndLogsReachTheServices() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setVersionRelease("15");
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9, so the device event should carry the offset "+0900"; the zone is
        // restored in finally so other tests keep the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ActivityController<NativeActivitySmap> game = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume();
            String id = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
            LoopbackServer.Event device = await("\"clientDevice\"", id);
            // The hash is the MD5 of the body followed by the hash secret, as hex. BigInteger
            // drops leading zeros, so the result is left-padded with zeros to 32 digits before it
            // is compared with the path.
            String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                    (device.body() + "YOUR_DELTADNA_DEV_HASH_SECRET").getBytes("UTF-8"))).toString(16);
            assertEquals("/collect/api/YOUR_DELTADNA_DEV_ENVIRONMENT_KEY/hash/" + String.format("%32s", md5).replace(' ', '0'), device.path());
            JSONObject p = params(device);
            // Joining the six fields with "|" compares them in one assertion, so a failure shows
            // every field at once.
            assertEquals("Pixel 9|Acme|15|+0900|" + Locale.getDefault().getLanguage() + "|" + id, String.join("|",
                    p.getString("deviceName"), p.getString("manufacturer"), p.getString("operatingSystemVersion"),
                    p.getString("timezoneOffset"), p.getString("userLanguage"), p.getString("trackingID")));

            // The price 499 is in minor units: it appears unchanged as realCurrencyAmount, and
            // AppsFlyer receives af_revenue=4.99, i.e. 499/100.
            AnalyticsManager.logIAP(50, "stone_50", 499, "USD");
            AnalyticsManager.logDeltaDNA("levelUp", Map.<String, Object>of("level", 3));
            p = params(await("\"transaction\""));
            assertEquals("{\"virtualCurrencies\":[{\"virtualCurrency\":{\"virtualCurrencyName\":\"Stones\","
                    + "\"virtualCurrencyType\":\"PREMIUM\",\"virtualCurrencyAmount\":50}}]}", p.getString("productsReceived"));
            assertEquals("{\"realCurrency\":{\"realCurrencyType\":\"USD\",\"realCurrencyAmount\":499}}", p.getString("productsSpent"));
            assertEquals(3, params(await("\"levelUp\"")).getInt("level"));
            String purchase = ShadowLog.getLogsForTag("AppsFlyer").stream().filter(l -> l.msg.contains("af_purchase")).findFirst().get().msg;
            assertEquals(true, purchase.contains("af_revenue=4.99"));

            AnalyticsManager.onPause();
            game.pause().stop().destroy();
            // The Chartboost log must show SDK start followed by the full lifecycle, in exactly
            // this order and each once.
            assertEquals(List.of("startWithAppId", "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), log("Chartboost"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void beforeInitializeOnlyAppsFlyerAndPurchaseTrackingAreForwarded() throws Exception {
        // Clearing the private url field via reflection puts the shared client back into its
        // not-started state, so recordEvent throws NotStartedException.
        Field url = AnalyticsClient.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(AnalyticsClient.instance(), null);
        assertThrows(NotStartedException.class, () -> AnalyticsClient.instance().recordEvent("levelUp", new EventParams()));

        AnalyticsClient.instance().setApplication(RuntimeEnvironment.getApplication());
        // After the restart the client can send again, but AnalyticsManager itself still has not
        // been initialized.
        AnalyticsClient.instance().startSdk("key", "http://collect.test/collect/api", null);
        AnalyticsManager.logDeltaDNA("gated", new HashMap<>());
        AnalyticsManager.logIAP(50, "stone_50", 499, "USD");
        AnalyticsManager.onStart();
        AnalyticsManager.onResume();
        AnalyticsManager.onPause();
        AnalyticsManager.onStop();
        AnalyticsManager.onDestroy();
        AnalyticsManager.logAppsFlyer("tutorial", new HashMap<>());
        AnalyticsManager.logAndroidIAP("Stones", "50 Stones", "$", "4.99", "stone_50", "order", "token");
        AnalyticsClient.instance().recordEvent("marker", new EventParams());
        // The marker is recorded after all the gated calls; once it has arrived, the test treats
        // any "gated" event as not sent.
        await("\"marker\"");

        assertEquals(0, server.events().subList(from, server.events().size()).stream().filter(ev -> ev.body().contains("gated")).count());
        // Exactly one AppsFlyer entry is logged, with message "a" once trimmed, so the lifecycle
        // calls are not passed on to AppsFlyer.
        assertEquals(List.of("a"), log("AppsFlyer"));
        // Of the calls made, only the Google Play purchase tracking reaches Chartboost.
        assertEquals(List.of("trackInAppGooglePlayPurchaseEvent"), log("Chartboost"));
    }
}
