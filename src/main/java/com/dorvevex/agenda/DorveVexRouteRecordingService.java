/*
 * Foreground service that records a GPS route as a JSON array of [latitude, longitude] pairs,
 * stored in "dorvevex_profile" under KEY_POINTS, with KEY_ACTIVE marking a recording in
 * progress. The intent action selects the behaviour: START, or a null intent after a sticky
 * restart, begins or resumes; STOP ends and keeps the points; CLEAR ends and empties them. Each
 * accepted fix appends to the in-memory array, rewrites the whole stored array and refreshes the
 * ongoing notification with the point count. savePoints is the single place that keeps the field
 * and the stored string in step.
 */
package com.dorvevex.agenda;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

public final class DorveVexRouteRecordingService extends Service implements LocationListener {
    public static final String PREFS = "dorvevex_profile";
    /**
     * Persists across process death. It decides whether the next start resumes the stored route or
     * begins an empty one.
     */
    public static final String KEY_ACTIVE = "route_recording_active";
    /**
     * Stored as a JSON string such as [[lat,lon],[lat,lon]].
     */
    public static final String KEY_POINTS = "route_recording_points";
    public static final String ACTION_START = "com.dorvevex.agenda.route.START";
    public static final String ACTION_STOP = "com.dorvevex.agenda.route.STOP";
    public static final String ACTION_CLEAR = "com.dorvevex.agenda.route.CLEAR";

    private static final String CHANNEL = "dorvevex_route_recording";
    /**
     * Shared by startForeground, the later notify calls and the pending intent request code, so
     * each update replaces the ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 8407;

    private LocationManager locationManager;
    /**
     * Last accepted fix, kept only in memory. A new service instance starts with null, so its
     * first qualifying fix is always recorded.
     */
    private Location lastSaved;
    private JSONArray points;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a START_STICKY service with a null intent, so null is treated as a
        // start.
        String action = intent == null ? ACTION_START : intent.getAction();
        // CLEAR wipes the stored points as well as the flag, unlike STOP, which keeps them.
        if (ACTION_CLEAR.equals(action)) {
            stopUpdates();
            savePoints(new JSONArray());
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, false).apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopRecording();
            return START_NOT_STICKY;
        }
        // Without fine location permission the service stops before going foreground, and
        // KEY_ACTIVE is left as it was.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Inactive means a fresh route, so the old points are emptied. Active means a resume, so
        // the stored points are reloaded and new fixes are appended to them.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) {
            savePoints(new JSONArray());
            lastSaved = null;
        } else {
            points = readPoints();
        }
        // Set after the branch above, so a sticky restart of this run is seen as a resume.
        preferences.edit().putBoolean(KEY_ACTIVE, true).apply();
        startForeground(NOTIFICATION_ID, notification());
        startLocationUpdates();
        // Asks to be restarted if killed. The restart arrives with a null intent, and with the
        // flag still true it resumes the stored route.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        try {
            // GPS updates at most every 2.5 s and only after 2 m of movement. They are delivered
            // on the main looper, the same thread as the service callbacks, so points is never
            // touched from two threads at once.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2_500L,
                    2f,
                    this,
                    Looper.getMainLooper());
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The last known fix goes through the same filters, so a route can begin before
                // the first live update arrives.
                if (last != null) onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    @Override public void onLocationChanged(Location location) {
        // Rejects fixes without an accuracy value or with an accuracy radius above 60 m.
        if (location == null || !location.hasAccuracy() || location.getAccuracy() > 60f) return;
        // For example, a fix 1.5 m from the last accepted point is dropped, while one 2 m or more
        // away is kept.
        if (lastSaved != null && lastSaved.distanceTo(location) < 2f) return;
        if (points == null) points = readPoints();
        JSONArray pair = new JSONArray();
        // org.json rejects NaN and infinite numbers, so a bad coordinate skips this fix without
        // changing any state.
        try {
            pair.put(location.getLatitude());
            pair.put(location.getLongitude());
        } catch (JSONException ignored) {
            return;
        }
        points.put(pair);
        // Copied, so later changes to the passed Location object cannot shift the spacing
        // reference.
        lastSaved = new Location(location);
        // The whole array is rewritten on every fix, so the cost grows with the length of the
        // route.
        savePoints(points);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Refreshes the point count. setOnlyAlertOnce keeps these repeated updates silent.
        if (manager != null) manager.notify(NOTIFICATION_ID, notification());
    }

    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Ends the recording but keeps the stored points for later reading.
     */
    private void stopRecording() {
        stopUpdates();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, false).apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stopUpdates() {
        // Returns early if the manager was never obtained.
        if (locationManager == null) return;
        try { locationManager.removeUpdates(this); } catch (SecurityException ignored) { }
    }

    /**
     * A stored value that cannot be parsed becomes an empty array, which the next save then writes
     * over.
     */
    private JSONArray readPoints() {
        try {
            return new JSONArray(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_POINTS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * The field and the stored string are always updated together. apply writes to storage in the
     * background.
     */
    private void savePoints(JSONArray value) {
        points = value;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_POINTS, value.toString()).apply();
    }

    private void createChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Low importance keeps the ongoing notification quiet. Creating a channel whose id already
        // exists does not reset it, so running this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Trail route recording",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shown while DorveVex records the admin route in the background.");
        manager.createNotificationChannel(channel);
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // For example, three stored pairs give "3 route points recorded · continues while screen
        // is locked".
        int count = (points == null ? readPoints() : points).length();
        String detail = count + " route points recorded · continues while screen is locked";
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("DorveVex is recording your route")
                .setContentText(detail)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending)
                .build();
    }

    /**
     * Removes location updates and clears only the active flag. The points stay stored, and the
     * flag is written only if it is currently set.
     */
    @Override public void onDestroy() {
        stopUpdates();
        // Keep the captured points but mark recording as no longer active.
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ACTIVE, false)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, false).apply();
        }
        super.onDestroy();
    }
}
