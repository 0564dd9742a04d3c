// A stand-in for the Twitter API and the analytics collect service, on loopback.
// twitter4j reaches it through its twitter4j.* properties, read once when it first builds a
// configuration; the collect client through http.proxyHost (loopback URLs still go direct).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class LoopbackServer {
    /** An event posted to collect: the request path and its JSON body. */
    public record Event(String path, String body) {}

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1);
    /** Request token to the callback given with it. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    /** Verifier to the request token it was issued for. */
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    /** Access tokens issued by /oauth/access_token. */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    /** While set, request tokens are refused (401), as when Twitter rejects the app. */
    public volatile boolean refuseRequestTokens;

    private LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/request_token", ex -> {
            Map<String, String> p = params(ex);
            if (refuseRequestTokens) {
                send(ex, 401, "");
                return;
            }
            String token = "rt" + ids.getAndIncrement();
            callbacks.put(token, p.getOrDefault("oauth_callback", "oob"));
            send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + token
                    + "s&oauth_callback_confirmed=true");
        });
        // Real Twitter shows a sign-in and approval page here; this stub redirects at once to the
        // callback with a fresh verifier, and answers 404 for a token it never issued.
        server.createContext("/oauth/authorize", ex -> {
            String token = params(ex).get("oauth_token");
            String callback = callbacks.get(token);
            if (callback == null) {
                send(ex, 404, "");
                return;
            }
            String verifier = "v" + ids.getAndIncrement();
            verifiers.put(verifier, token);
            ex.getResponseHeaders().set("Location",
                    callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            send(ex, 302, "");
        });
        // Unlike Twitter, no OAuth signature or consumer key is checked here or at
        // statuses/update; only that the verifier was issued for this token, and a verifier works
        // once since it is removed.
        server.createContext("/oauth/access_token", ex -> {
            Map<String, String> p = params(ex);
            String token = p.get("oauth_token");
            if (token == null || !token.equals(verifiers.remove(p.getOrDefault("oauth_verifier", "")))) {
                send(ex, 401, "unknown oauth_verifier");
                return;
            }
            String access = "at" + ids.getAndIncrement();
            accessTokens.add(access);
            send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + access
                    + "s&user_id=1&screen_name=player");
        });
        // Unlike Twitter, duplicate texts are accepted and no length limit is applied; the reply
        // carries only an id, the text, a date and a fixed user 1 named player.
        server.createContext("/1.1/statuses/update.json", ex -> {
            Map<String, String> p = params(ex);
            if (!accessTokens.contains(p.getOrDefault("oauth_token", ""))) {
                send(ex, 401, "");
                return;
            }
            String text = p.get("status");
            statuses.add(text);
            String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            send(ex, 200, "{\"id\":" + ids.getAndIncrement() + ",\"text\":" + JSONObject.quote(text)
                    + ",\"created_at\":\"" + date + "\",\"user\":{\"id\":1,\"name\":\"player\","
                    + "\"screen_name\":\"player\",\"created_at\":\"" + date + "\"}}");
        });
        server.createContext("/collect/api/", ex -> {
            events.add(new Event(ex.getRequestURI().getPath(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            send(ex, 200, "");
        });
        server.start();
    }

    private static LoopbackServer running;

    /** The one server of this run, started and pointed at on the first call. */
    public static synchronized LoopbackServer start() throws IOException {
        if (running == null) {
            running = new LoopbackServer();
            running.pointServicesHere();
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points twitter4j at this server and makes it the JVM's HTTP proxy. */
    private void pointServicesHere() {
        String base = "http://127.0.0.1:" + port();
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Status texts posted to statuses/update.json, in order. */
    public List<String> statuses() {
        synchronized (statuses) {
            return new ArrayList<>(statuses);
        }
    }

    /** Events posted to collect, in order. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The query, form body and OAuth Authorization header parameters of a request. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) {
                p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
