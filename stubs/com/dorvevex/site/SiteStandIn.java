/*
 * Stand-in for the site's WordPress REST API under /wp-json/dorvevex-mobile/v1/, which
 * FcmDeviceClient posts to and which can't be had here. Every endpoint takes a POST of JSON and
 * answers JSON; the state is kept in memory. Email codes are "mailed" by printing them, and
 * admin/notice, which the app never calls, queues a notice for every registered phone.
 *   SiteStandIn PORT [BANNED_EMAIL ...]
 */
package com.dorvevex.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStandIn {
    private static final String API = "/wp-json/dorvevex-mobile/v1/";
    /** App users by email, as last registered. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The last code sent to each email. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Phones by deviceToken, as last registered, with the id of the last notice they acknowledged. */
    public final Map<String, JSONObject> phones = new ConcurrentHashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();
    private final Set<String> banned;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public SiteStandIn(int port, Collection<String> banned) throws IOException {
        this.banned = new HashSet<>(banned);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SiteStandIn site = new SiteStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Site stand-in at http://localhost:" + site.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath().substring(API.length()), new JSONObject(body));
        } catch (JSONException | IllegalArgumentException exception) {
            status = exception instanceof NoRoute ? 404 : 400;
            reply = new JSONObject(Map.of("message", String.valueOf(exception.getMessage())));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** Answers one endpoint; bad input throws IllegalArgumentException, which is sent as HTTP 400. */
    public synchronized JSONObject answer(String endpoint, JSONObject in) throws JSONException {
        switch (endpoint) {
            case "app-user/register": {
                String email = required(in, "email");
                users.put(email, in);
                boolean isBanned = banned.contains(email);
                return ok(isBanned ? "This app account has been disabled." : "Your app profile is registered.")
                        .put("banned", isBanned);
            }
            case "app-user/send-code": {
                String email = required(in, "email");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("Mail to " + email + ": your confirmation code is " + code);
                return ok("We sent a confirmation code to " + email + ".");
            }
            case "app-user/verify-code": {
                String code = codes.get(in.optString("email"));
                if (code == null || !code.equals(in.optString("code"))) {
                    throw new IllegalArgumentException("That confirmation code is not right.");
                }
                return ok("Email address confirmed.");
            }
            case "push/register": {
                String device = required(in, "deviceToken");
                JSONObject old = phones.get(device);
                phones.put(device, in.put("acked", old == null ? 0 : old.optInt("acked")));
                return ok("This phone is registered for alerts.");
            }
            case "push/poll": {
                int acked = phone(in).optInt("acked");
                JSONArray list = new JSONArray();
                for (JSONObject notice : notices) {
                    if (notice.getInt("id") > acked) list.put(notice);
                }
                return ok(list.length() + " new notices.").put("notifications", list).put("lastNoticeId", notices.size());
            }
            case "push/ack":
                phone(in).put("acked", in.optInt("lastNoticeId"));
                return ok("Acknowledged.");
            case "push/unregister":
                phones.remove(required(in, "deviceToken"));
                return ok("This phone will get no more alerts.");
            case "admin/notice": {
                JSONObject notice = new JSONObject().put("id", notices.size() + 1)
                        .put("title", required(in, "title")).put("body", in.optString("body"))
                        .put("created_at", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                notices.add(notice);
                return ok("Notice " + notices.size() + " queued.");
            }
            default:
                throw new NoRoute();
        }
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("ok", true).put("message", message);
    }

    private static String required(JSONObject in, String key) {
        String value = in.optString(key).trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Missing " + key + ".");
        return value;
    }

    private JSONObject phone(JSONObject in) {
        JSONObject phone = phones.get(required(in, "deviceToken"));
        if (phone == null) throw new IllegalArgumentException("This phone is not registered.");
        return phone;
    }

    private static final class NoRoute extends IllegalArgumentException {
        NoRoute() { super("No route matches this URL."); }
    }
}
