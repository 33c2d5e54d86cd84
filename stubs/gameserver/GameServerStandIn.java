/*
 * Serves the app's calls on this machine: an HttpServer bound to the host and port of the base URL
 * sends every request under /r to handle. handle decodes the query and the URL-encoded body and
 * passes them to answer, which picks a route by the query's _r. Each route records what it is sent
 * in the public maps and list, and replies with JSON or a minigame path. An unknown route or a
 * JSONException gets a 404 with an empty body.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game server: a small HTTP server on this machine that answers the calls the app
 * makes through HttpHelper (r?_r=advs_init, advs_post, minigame_start_android, donation_android
 * and fcm_token_android) from what it is sent, keeping what it is told. It serves no pages.
 */
public class GameServerStandIn {
    /**
     * Ad counts by "uuid/ad id": {impressions, clicks}.
     */
    public final Map<String, long[]> advCounts = new ConcurrentHashMap<String, long[]>();
    /**
     * Minigame challenges by game id.
     */
    public final Map<Long, String> challenges = new ConcurrentHashMap<Long, String>();
    /**
     * Signed data of every purchase posted.
     */
    public final List<String> purchases = new CopyOnWriteArrayList<String>();
    /**
     * Push registrations by uuid: {token, push setting}.
     */
    public final Map<String, String[]> pushTokens = new ConcurrentHashMap<String, String[]>();

    private final HttpServer server;
    private final AtomicLong lastGameId = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server on this machine, at the port of the app's base URL.
     */
    public GameServerStandIn(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/r", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        try {
            answer = answer(query.get("_r"), query, form);
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected String answer(String route, Map<String, String> query, Map<String, String> form)
            throws JSONException {
        if ("advs_init".equals(route)) {
            long[] counts = advCounts.computeIfAbsent(form.get("uuid") + "/" + form.get("id"),
                    key -> new long[2]);
            return counts("OK", counts);
        }
        if ("advs_post".equals(route)) {
            long[] counts = { Long.parseLong(form.get("imps")), Long.parseLong(form.get("clicks")) };
            advCounts.put(form.get("uuid") + "/" + form.get("id"), counts);
            return counts("SYNC", counts);
        }
        if ("minigame_start_android".equals(route)) {
            long id = lastGameId.incrementAndGet();
            String challenge = Long.toHexString(random.nextLong());
            challenges.put(id, challenge);
            return "minigame?id=" + id + "&c=" + challenge;
        }
        if ("donation_android".equals(route)) {
            String signedData = form.get("signed_data");
            boolean product = signedData != null
                    && new JSONObject(signedData).optString("productId").length() > 0;
            if (!product) {
                return new JSONObject().put("rc", "NG").put("_p", "actions")
                        .put("_r", "coin_purchase_error").toString();
            }
            purchases.add(signedData);
            return new JSONObject().put("rc", "OK").put("_p", "views").put("_r", "coin_complete")
                    .toString();
        }
        if ("fcm_token_android".equals(route)) {
            pushTokens.put(form.get("uuid"), new String[] { form.get("token"), form.get("push") });
            return new JSONObject().put("rc", "OK").toString();
        }
        return null;
    }

    private static String counts(String rc, long[] counts) throws JSONException {
        return new JSONObject().put("rc", rc).put("imps", counts[0]).put("clicks", counts[1])
                .toString();
    }

    private static Map<String, String> parse(String urlEncoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (urlEncoded == null || urlEncoded.isEmpty()) {
            return fields;
        }
        for (String pair : urlEncoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
