/*
 * Route recording: DorveVexRouteRecordingService records fixes from the location manager.
 */
package com.dorvevex.agenda;

import static com.dorvevex.agenda.TestSite.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fix 3 s after the last, past the 2.5 s the service asks for. */
    private void fix(double latitude, float accuracy) {
        // Robolectric's paused main looper advances the system clock by 3 s. Both the wall time
        // and SystemClock.elapsedRealtimeNanos then move past the service's 2.5 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(5.0);
        location.setAccuracy(accuracy);
        // The fix is stamped with both clocks just advanced, so it carries the current time on
        // each.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to every listener registered with the shadow LocationManager. The idle()
        // that follows runs any work those listeners posted to the main looper.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the stored route points. The "[]" default makes a missing key count as 0.
     */
    private static int points() throws Exception {
        return new JSONArray(prefs().getString(DorveVexRouteRecordingService.KEY_POINTS, "[]")).length();
    }

    private static DorveVexRouteRecordingService start(Intent intent) {
        DorveVexRouteRecordingService service = Robolectric.setupService(DorveVexRouteRecordingService.class);
        // setupService does not call onStartCommand, so it is called here directly with flags 0
        // and startId 1. A null intent passed this way stands for a restart by the system.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void recordsGoodFixesAndStopKeepsWhatClearEmpties() throws Exception {
        // Without this grant the service refuses to start, as doesNotStartWithoutFineLocation
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DorveVexRouteRecordingService first = start(new Intent(DorveVexRouteRecordingService.ACTION_START));
        assertTrue(prefs().getBoolean(DorveVexRouteRecordingService.KEY_ACTIVE, false));
        fix(52.0, 10f);
        fix(52.01, 80f);        // too inaccurate
        fix(52.00001, 10f);     // about 1 m from the last
        fix(52.0001, 10f);      // about 11 m
        // 52.0 is kept; the 80 m fix is dropped; 0.00001° of latitude (about 1.1 m) is dropped;
        // 0.0001° (about 11 m) is kept. That gives 2, so the accuracy limit lies between 10 and 80
        // m and the minimum step between 1 and 11 m.
        assertEquals(2, points());
        // The ongoing recording notification is posted under id 8407, and its text leads with the
        // point count.
        Notification ongoing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8407);
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TEXT).startsWith("2 route points recorded"));

        // After the process died, the restart brings a null intent: the stored route goes on, and
        // the new instance records the last known fix once more.
        app.getSystemService(LocationManager.class).removeUpdates(first);
        start(null);
        assertEquals(3, points());

        // Stopping clears KEY_ACTIVE but leaves the 3 stored points alone. Only ACTION_CLEAR
        // empties them.
        start(new Intent(DorveVexRouteRecordingService.ACTION_STOP));
        assertFalse(prefs().getBoolean(DorveVexRouteRecordingService.KEY_ACTIVE, true));
        assertEquals(3, points());
        start(new Intent(DorveVexRouteRecordingService.ACTION_CLEAR));
        assertEquals(0, points());
    }

    @Test
    public void doesNotStartWithoutFineLocation() throws Exception {
        // One point is stored beforehand, so the test can check that a refused start neither
        // activates recording nor clears the route.
        prefs().edit().putString(DorveVexRouteRecordingService.KEY_POINTS, "[[1,2]]").apply();
        start(new Intent(DorveVexRouteRecordingService.ACTION_START));
        assertFalse(prefs().getBoolean(DorveVexRouteRecordingService.KEY_ACTIVE, false));
        assertEquals(1, points());
    }
}
