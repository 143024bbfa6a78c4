/*
 * Test helper: starts the site stand-in once on a free localhost port, points FcmDeviceClient's
 * SITE at it (before FcmDeviceClient is first loaded), and waits for FcmDeviceClient's worker.
 */
package com.dorvevex.agenda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorvevex.site.SiteStandIn;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

final class TestSite {
    static final String BANNED = "banned@example.com";
    static SiteStandIn site;

    private TestSite() {}

    static SiteStandIn start() throws IOException {
        if (site == null) {
            site = new SiteStandIn(0, List.of(BANNED));
            System.setProperty("dorvevex.site", "http://localhost:" + site.port());
        }
        return site;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE);
    }

    /** Runs the main looper while the worker thread goes on, until done holds (10 s at most). */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
