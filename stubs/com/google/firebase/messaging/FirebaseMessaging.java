/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken gives this install's token,
 * made once and kept in the app's own preferences, as a finished Task.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        try {
            // Firebase finds the app through its own start-up provider; the stand-in asks Android.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token.isEmpty()) {
                token = "stand-in-fcm-" + UUID.randomUUID();
                prefs.edit().putString("token", token).apply();
            }
            return new Task<>(token, true);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return new Task<>(null, false);
        }
    }
}
