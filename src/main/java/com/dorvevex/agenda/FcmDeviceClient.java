/*
 * Sends JSON POST requests to a server REST API for app-user registration, email code
 * confirmation, push registration, polling for missed alerts, and unregistration. All network work
 * runs on one shared single-thread executor, so requests from different calls run one at a time in
 * the order they were submitted, and results go to optional callbacks on the main looper. Push
 * registration creates a 64-character per-install id, stores it under push_device_token, and
 * syncNotices and unregister read it back later. A successful register polls for missed notices
 * straight away; each poll merges them into AlertInboxStore before acknowledging the last notice
 * id. Retrying flows make three attempts, pausing 1.2 s and then 2.4 s between them.
 */
package com.dorvevex.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Registers Firebase Cloud Messaging device tokens with WordPress for native Tail Trails alerts. */
public final class FcmDeviceClient {
    private static final String TAG = "DorveVexFCM";
    /** The site, or the stand-in that the system property dorvevex.site points at. */
    private static final String SITE = System.getProperty("dorvevex.site", "https://petagenda.example");
    /**
     * There is one worker thread, so the sleeps of a retry loop also delay every request queued
     * behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private FcmDeviceClient() {}

    /**
     * Gives an empty string when the package lookup fails or versionName is null, so the payload
     * always holds a string.
     */
    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) { return ""; }
    }

    /**
     * With no callback, the outcome is only logged.
     */
    public static void registerAppUser(Context context, String email) {
        registerAppUser(context, email, null);
    }

    /**
     * An invalid email returns silently without calling the callback. The phone number comes from
     * stored preferences and is empty when unset; the payload is built on the caller's thread.
     */
    public static void registerAppUser(Context context, String email, AppUserCallback callback) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return;
        try {
            String phone = context.getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE)
                    .getString("phone", "").trim();
            final JSONObject payload = new JSONObject()
                    .put("email", email.trim())
                    .put("phone", phone)
                    .put("appVersion", appVersion(context));
            EXECUTOR.execute(() -> {
                String lastError = "The Tail Trails server could not save this app user.";
                for (int attempt = 0; attempt < 3; attempt++) {
                    try {
                        JSONObject response = new JSONObject(post(SITE + "/wp-json/dorvevex-mobile/v1/app-user/register", payload));
                        // A reply without ok set to true throws, so it is retried the same way as
                        // a network error.
                        if (!response.optBoolean("ok", false)) {
                            throw new IllegalStateException("The server did not confirm this app user record.");
                        }
                        // A banned account is still reported with success true, because the server
                        // handled the request.
                        boolean banned = response.optBoolean("banned", false);
                        String message = response.optString("message",
                                banned ? "This app account has been disabled." : "Your app profile is registered.");
                        reportAppUser(callback, true, banned, message);
                        return;
                    } catch (Exception exception) {
                        // Keeps the most recent failure message for the final report.
                        lastError = exception.getMessage() == null ? lastError : exception.getMessage();
                        Log.w(TAG, "WordPress could not save this app user (attempt " + (attempt + 1) + ")", exception);
                        if (attempt < 2) {
                            // Sleeps 1200 ms after the first failure and 2400 ms after the second;
                            // after the third failure it reports at once.
                            try { Thread.sleep(1200L * (attempt + 1L)); }
                            catch (InterruptedException interrupted) {
                                // Restores the interrupt flag, reports the stop and gives up the
                                // remaining attempts.
                                Thread.currentThread().interrupt();
                                reportAppUser(callback, false, false,
                                        "Registration was interrupted. Reopen Tail Trails to retry.");
                                return;
                            }
                        }
                    }
                }
                reportAppUser(callback, false, false,
                        "Tail Trails could not save this app user yet: " + lastError);
            });
        } catch (JSONException ignored) {}
    }

    public interface AppUserCallback { void onResult(boolean success, boolean banned, String message); }


    public interface EmailCodeCallback { void onResult(boolean success, String message); }

    /**
     * Makes a single attempt with no retry. Unlike registerAppUser, an invalid email here is
     * reported through the callback.
     */
    public static void sendEmailCode(String email, EmailCodeCallback callback) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            reportEmailCode(callback, false, "Enter a valid email address.");
            return;
        }
        try {
            JSONObject payload = new JSONObject().put("email", email.trim());
            EXECUTOR.execute(() -> {
                try {
                    JSONObject response = new JSONObject(post(SITE + "/wp-json/dorvevex-mobile/v1/app-user/send-code", payload));
                    // The server's ok field alone decides success, and its message is shown when
                    // one is present.
                    reportEmailCode(callback, response.optBoolean("ok", false),
                            response.optString("message", "Check your email for the confirmation code."));
                } catch (Exception exception) {
                    reportEmailCode(callback, false, serverMessage(exception));
                }
            });
        } catch (JSONException exception) {
            reportEmailCode(callback, false, "Could not request an email confirmation code.");
        }
    }

    /**
     * The email is not checked locally: null values become empty strings, and the server judges
     * them.
     */
    public static void verifyEmailCode(String email, String code, EmailCodeCallback callback) {
        try {
            JSONObject payload = new JSONObject()
                    .put("email", email == null ? "" : email.trim())
                    .put("code", code == null ? "" : code.trim());
            EXECUTOR.execute(() -> {
                try {
                    JSONObject response = new JSONObject(post(SITE + "/wp-json/dorvevex-mobile/v1/app-user/verify-code", payload));
                    reportEmailCode(callback, response.optBoolean("ok", false),
                            response.optString("message", "Email address confirmed."));
                } catch (Exception exception) {
                    reportEmailCode(callback, false, serverMessage(exception));
                }
            });
        } catch (JSONException exception) {
            reportEmailCode(callback, false, "Could not verify the confirmation code.");
        }
    }


    /**
     * post throws with the HTTP code followed by the response body. If that text contains a '{',
     * everything from the first one onward is parsed and its message field is returned; for
     * example "...HTTP 400: {"message":"Wrong code"}" gives "Wrong code". Otherwise the raw text
     * is returned, or a generic line when there is no message at all.
     */
    private static String serverMessage(Exception exception) {
        String raw = exception.getMessage() == null ? "Tail Trails could not complete email verification. Try again." : exception.getMessage();
        int json = raw.indexOf("{");
        if (json >= 0) {
            try { return new JSONObject(raw.substring(json)).optString("message", raw); } catch (JSONException ignored) {}
        }
        return raw;
    }


    public interface RegistrationCallback {
        void onResult(boolean success, String message);
    }

    public static void register(Context context, String email, String fcmToken) {
        register(context, email, fcmToken, null);
    }

    /**
     * Reports a failure through the callback unless the email is valid and the token is non-blank.
     */
    public static void register(Context context, String email, String fcmToken, RegistrationCallback callback) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || fcmToken == null || fcmToken.trim().isEmpty()) {
            report(callback, false, "A valid email and Firebase token are required to register this phone.");
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE);
        // The same id is reused on every call, so the server can match re-registrations with a new
        // FCM token to this install.
        String stableId = prefs.getString("push_device_token", "");
        if (stableId.isEmpty()) {
            // Two dash-free UUIDs give a 64-character id that is kept for this install.
            stableId = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("push_device_token", stableId).apply();
        }
        final String cleanEmail = email.trim(), token = fcmToken.trim(), deviceId = stableId;
        final JSONObject payload = new JSONObject();
        try {
            payload.put("email", cleanEmail)
                    .put("deviceToken", deviceId)
                    .put("fcmToken", token)
                    .put("appVersion", appVersion(app))
                    .put("alertSound", NotificationChannels.selected(app));
        } catch (JSONException ignored) { return; }
        EXECUTOR.execute(() -> {
            String lastError = "The Tail Trails server could not register this phone.";
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    // Any 2xx reply counts as success, but a body that is not JSON throws here and
                    // is retried.
                    JSONObject json = new JSONObject(post(SITE + "/wp-json/dorvevex-mobile/v1/push/register", payload));
                    report(callback, true, json.optString("message", "This phone is registered for Tail Trails alerts."));
                    // Runs directly on the worker, so this first poll skips the push_enabled check
                    // and the one-minute throttle and does not update push_last_inbox_sync.
                    syncNoticesOnWorker(app, deviceId);
                    return;
                } catch (Exception exception) {
                    lastError = exception.getMessage() == null ? lastError : exception.getMessage();
                    Log.w(TAG, "WordPress could not register this FCM device (attempt " + (attempt + 1) + ")", exception);
                    if (attempt < 2) {
                        try { Thread.sleep(1200L * (attempt + 1L)); } catch (InterruptedException stop) {
                            Thread.currentThread().interrupt();
                            report(callback, false, "Registration was interrupted. Reopen Tail Trails and try again.");
                            return;
                        }
                    }
                }
            }
            report(callback, false,
                    "Tail Trails could not register this phone: " + lastError);
        });
    }

    /** Polls the server for missed alerts, at most once a minute, and merges them into the inbox. */
    public static void syncNotices(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE);
        // Polling happens only while push_enabled is stored as true.
        if (!prefs.getBoolean("push_enabled", false)) return;
        String deviceId = prefs.getString("push_device_token", "");
        // Ids shorter than 40 characters are skipped; ids generated by register are 64.
        if (deviceId.length() < 40) return;
        long now = System.currentTimeMillis();
        long lastSync = prefs.getLong("push_last_inbox_sync", 0L);
        // For example, a call 30 s after the last one returns without polling.
        if (now - lastSync < 60_000L) return;
        // The timestamp is saved before the request is queued, so a poll that fails still blocks
        // retries for the next minute.
        prefs.edit().putLong("push_last_inbox_sync", now).apply();
        EXECUTOR.execute(() -> syncNoticesOnWorker(app, deviceId));
    }

    /** Acknowledges the last notice id only after the polled notifications were merged into the inbox. */
    private static void syncNoticesOnWorker(Context app, String deviceId) {
        try {
            JSONObject request = new JSONObject().put("deviceToken", deviceId);
            JSONObject response = new JSONObject(post(SITE + "/wp-json/dorvevex-mobile/v1/push/poll", request));
            // When the reply has no notifications array this is null, and the merge returns at
            // once.
            JSONArray notifications = response.optJSONArray("notifications");
            AlertInboxStore.mergeServerNotifications(app, notifications);
            int last = response.optInt("lastNoticeId", 0);
            // Notices are acknowledged only for a positive id. Any failure in the poll, merge or
            // acknowledge is only logged; unacknowledged notices come again on a later poll, and
            // the inbox's seen ids drop repeats.
            if (last > 0) {
                post(SITE + "/wp-json/dorvevex-mobile/v1/push/ack",
                        new JSONObject().put("deviceToken", deviceId).put("lastNoticeId", last));
            }
        } catch (Exception exception) {
            Log.w(TAG, "DorveVex could not sync missed alerts from WordPress.", exception);
        }
    }

    /**
     * Posts to the main looper so the callback can touch UI; a null callback is skipped.
     */
    private static void report(RegistrationCallback callback, boolean success, String message) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success, message));
    }

    private static void reportEmailCode(EmailCodeCallback callback, boolean success, String message) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success, message));
    }

    private static void reportAppUser(AppUserCallback callback, boolean success, boolean banned, String message) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success, banned, message));
    }

    /** Removes this phone's push registration from the server. */
    public static void unregister(Context context) {
        String deviceId = context.getApplicationContext()
                .getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE)
                .getString("push_device_token", "");
        // Does nothing if no device id was ever created. The stored id is kept after
        // unregistering.
        if (deviceId.isEmpty()) return;
        JSONObject payload = new JSONObject();
        try { payload.put("deviceToken", deviceId); } catch (JSONException ignored) { return; }
        // Fire-and-forget: nothing reports the result to the caller.
        EXECUTOR.execute(() -> postWithRetry(SITE + "/wp-json/dorvevex-mobile/v1/push/unregister", payload));
    }

    /**
     * Uses the same three attempts and 1.2 s / 2.4 s pauses as the registration loops, but
     * discards the response body.
     */
    private static void postWithRetry(String endpoint, JSONObject payload) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try { post(endpoint, payload); return; }
            catch (Exception exception) {
                Log.w(TAG, "WordPress could not register this FCM device (attempt " + (attempt + 1) + ")", exception);
                if (attempt < 2) {
                    try { Thread.sleep(1200L * (attempt + 1L)); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
    }

    private static String post(String endpoint, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setRequestMethod("POST");
        // The connect timeout is 12 s and the read timeout is 15 s, so one attempt can block the
        // shared worker for roughly half a minute.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream, which may be null, so the body
            // can come back empty.
            InputStream stream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder response = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, so a body spread over several lines is joined into
                    // one string.
                    for (String line; (line = reader.readLine()) != null; ) response.append(line);
                }
            }
            // Only 2xx succeeds; a 302, for instance, has its body read and then throws. The body is
            // kept in the message so serverMessage can pull out the server's explanation.
            if (code < 200 || code >= 300) throw new IllegalStateException("WordPress returned HTTP " + code + ": " + response);
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }
}
