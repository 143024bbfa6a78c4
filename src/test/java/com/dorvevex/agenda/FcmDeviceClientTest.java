/*
 * Token refresh, alerts on and off, missed-alert sync and sign-up through FcmDeviceClient, against
 * the site stand-in on localhost.
 */
package com.dorvevex.agenda;

import static com.dorvevex.agenda.TestSite.await;
import static com.dorvevex.agenda.TestSite.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvevex.site.SiteStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmDeviceClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private SiteStandIn site;

    @Before
    public void startSite() throws Exception {
        site = TestSite.start();
    }

    /**
     * The device id the client stores under push_device_token; it is empty before any
     * registration.
     */
    private static String device() {
        return prefs().getString("push_device_token", "");
    }

    private static JSONArray inbox() throws Exception {
        return new JSONArray(prefs().getString("alerts_inbox", "[]"));
    }

    private void queue(String title) throws Exception {
        site.answer("admin/notice", new JSONObject().put("title", title).put("body", "Seen at the park"));
    }

    @Test
    public void registerKeepsTheDeviceIdAndTheFirstPollMergesAndAcknowledges() throws Exception {
        queue("Lost dog");
        FcmDeviceClient.register(app, "owner@example.com", "token-1", (success, message) -> results.add(success + " " + message));
        await(() -> inbox().length() > 0 && site.phones.get(device()).optInt("acked") > 0);
        assertEquals("true This phone is registered for alerts.", results.get(0));
        assertEquals(64, device().length());
        assertEquals("Lost dog", inbox().getJSONObject(0).getString("title"));

        String first = device();
        FcmDeviceClient.register(app, "owner@example.com", "token-2", (success, message) -> results.add(message));
        await(() -> results.size() == 2);
        assertEquals(first, device());
        assertEquals("token-2", site.phones.get(first).getString("fcmToken"));
        // The direct poll returns nothing because the first registration's poll already
        // acknowledged the notice.
        assertEquals(0, site.answer("push/poll", new JSONObject().put("deviceToken", first)).getJSONArray("notifications").length());

        FcmDeviceClient.register(app, "not an email", "token-3", (success, message) -> results.add(success + " " + message));
        await(() -> results.size() == 3);
        assertTrue(results.get(2).startsWith("false A valid email"));
    }

    @Test
    public void syncNoticesPollsOnlyWithAlertsOnAndOnceAMinute() throws Exception {
        FcmDeviceClient.register(app, "sync@example.com", "token", (success, message) -> results.add(message));
        await(() -> results.size() == 1);
        queue("Vet visit");
        FcmDeviceClient.syncNotices(app);
        // Registering alone does not turn alerts on, so this sync does nothing.
        assertEquals(0L, prefs().getLong("push_last_inbox_sync", 0L));

        prefs().edit().putBoolean("push_enabled", true).apply();
        FcmDeviceClient.syncNotices(app);
        long synced = prefs().getLong("push_last_inbox_sync", 0L);
        assertTrue(synced > 0);
        await(() -> inbox().length() == 1);
        queue("Groomer");
        FcmDeviceClient.syncNotices(app);
        assertEquals(synced, prefs().getLong("push_last_inbox_sync", 0L));
    }

    @Test
    public void unregisterRemovesThePhone() throws Exception {
        FcmDeviceClient.register(app, "gone@example.com", "token", (success, message) -> results.add(message));
        await(() -> results.size() == 1);
        FcmDeviceClient.unregister(app);
        await(() -> !site.phones.containsKey(device()));
    }

    @Test
    public void newTokenRegistersAgainOnlyWithAlertsOn() throws Exception {
        DorveVexFirebaseMessagingService service = Robolectric.setupService(DorveVexFirebaseMessagingService.class);
        service.onNewToken("token-off");
        assertEquals("", device());
        prefs().edit().putBoolean("push_enabled", true).putString("push_email", "fresh@example.com").apply();
        service.onNewToken("token-on");
        await(() -> site.phones.containsKey(device()));
        assertEquals("fresh@example.com", site.phones.get(device()).getString("email"));
        assertEquals("token-on", site.phones.get(device()).getString("fcmToken"));
    }

    @Test
    public void registerAppUserReportsOkBannedAndAnUnreachableSite() throws Exception {
        prefs().edit().putString("phone", "+1 555 0100").apply();
        FcmDeviceClient.registerAppUser(app, "user@example.com", (success, banned, message) -> results.add(success + " " + banned + " " + message));
        FcmDeviceClient.registerAppUser(app, TestSite.BANNED, (success, banned, message) -> results.add(success + " " + banned + " " + message));
        await(() -> results.size() == 2);
        assertEquals("true false Your app profile is registered.", results.get(0));
        assertEquals("true true This app account has been disabled.", results.get(1));
        assertEquals("+1 555 0100", site.users.get("user@example.com").getString("phone"));

        site.stop();
        try {
            FcmDeviceClient.registerAppUser(app, "user@example.com", (success, banned, message) -> results.add(success + " " + message));
            await(() -> results.size() == 3);
            assertTrue(results.get(2).startsWith("false Tail Trails could not save this app user yet"));
        } finally {
            TestSite.site = new SiteStandIn(site.port(), List.of(TestSite.BANNED));
        }
    }

    @Test
    public void emailCodesAreSentAndChecked() throws Exception {
        FcmDeviceClient.sendEmailCode("nope", (success, message) -> results.add(success + " " + message));
        FcmDeviceClient.sendEmailCode("code@example.com", (success, message) -> results.add(success + " " + message));
        await(() -> results.size() == 2);
        assertEquals("false Enter a valid email address.", results.get(0));
        assertTrue(results.get(1).startsWith("true"));
        FcmDeviceClient.verifyEmailCode("code@example.com", "000000x", (success, message) -> results.add(success + " " + message));
        FcmDeviceClient.verifyEmailCode("code@example.com", site.codes.get("code@example.com"), (success, message) -> results.add(success + " " + message));
        await(() -> results.size() == 4);
        assertEquals("false That confirmation code is not right.", results.get(2));
        assertEquals("true Email address confirmed.", results.get(3));
    }
}
