/*
 * A push alert arriving, and the rules it rests on: AlertInboxStore's inbox and
 * NotificationChannels' choice of channel.
 */
package com.dorvevex.agenda;

import static com.dorvevex.agenda.TestSite.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric.setupService builds the service and runs its onCreate. JUnit makes a fresh test
     * instance, and so a fresh service, for each test method.
     */
    private final DorveVexFirebaseMessagingService service = Robolectric.setupService(DorveVexFirebaseMessagingService.class);

    /**
     * Reads Robolectric's shadow of the app's NotificationManager. The count is of notifications
     * still posted, so a second post under the same notification id would not add to it.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Parses the inbox the store keeps under "alerts_inbox" in the shared preferences. The "[]"
     * default makes a store that was never written read as an empty array rather than fail to
     * parse.
     */
    private static JSONArray inbox() throws Exception {
        return new JSONArray(prefs().getString("alerts_inbox", "[]"));
    }

    @Test
    public void alertIsSavedAndPostedOnceOnTheChosenSoundsChannel() throws Exception {
        // The sound is chosen before any message arrives, so the channel picked for the first
        // alert already reflects CHIME.
        prefs().edit().putString(NotificationChannels.PREF_SOUND, NotificationChannels.CHIME).apply();
        service.onMessageReceived(new RemoteMessage("m1", Map.of(), "Walk", "Meet at five"));
        // The same message id "m1" arrives a second time. The assertions below expect it to be
        // neither posted nor saved again: one notification and one inbox entry.
        service.onMessageReceived(new RemoteMessage("m1", Map.of(), "Walk", "Meet at five"));
        service.onMessageReceived(new RemoteMessage("m2", Map.of("other", "x"), null, null));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("dorvevex_alert_paw_chime_v1", notification.getChannelId());
        assertEquals("Walk", notification.extras.getString(Notification.EXTRA_TITLE));
        // Robolectric's PendingIntent shadow hands back the Intent the notification would fire
        // when tapped. Here that Intent opens the alerts screen with the alert's id as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationChannels.OPEN_ALERTS_ACTION, open.getAction());
        assertEquals("m1", open.getStringExtra("tt_alert_id"));
        // The inbox holds the newest entry first, so index 0 is the alert just received.
        JSONObject saved = inbox().getJSONObject(0);
        assertEquals(1, inbox().length());
        assertEquals("m1", saved.getString("id"));
        assertEquals("Meet at five", saved.getString("body"));
        assertTrue(saved.getBoolean("is_new"));
        assertTrue(prefs().getBoolean("alerts_unread", false));
    }

    @Test
    public void dataKeysFillTheTextAndTheIdFallsBackToTheText() throws Exception {
        service.onMessageReceived(new RemoteMessage("m1", Map.of("title", "Data title", "tt_alert_body", "Data body", "tt_alert_id", "a7"), null, null));
        // With no message id and no "tt_alert_id", the saved id is expected to be the default
        // title, a "|" and the body: "DorveVex alert|No title".
        service.onMessageReceived(new RemoteMessage(null, Map.of("body", "No title"), null, null));
        // Index 1 is the first message, because each new entry goes to the front.
        assertEquals("a7", inbox().getJSONObject(1).getString("id"));
        assertEquals("Data body", inbox().getJSONObject(1).getString("body"));
        assertEquals("DorveVex alert|No title", inbox().getJSONObject(0).getString("id"));
        // a blank title gets the default title
        assertEquals("DorveVex alert", inbox().getJSONObject(0).getString("title"));
    }

    @Test
    public void inboxKeepsFiftyNewestFirstAndRemembersClearedIds() throws Exception {
        // All 52 adds report true, although only 50 entries are kept.
        for (int i = 0; i < 52; i++) assertTrue(AlertInboxStore.add(app, "id" + i, "t" + i, "b", "w"));
        assertEquals(50, inbox().length());
        // Newest first: id51 sits at 0 and id2 at 49, so the two oldest, id0 and id1, were
        // dropped.
        assertEquals("id51", inbox().getJSONObject(0).getString("id"));
        assertEquals("id2", inbox().getJSONObject(49).getString("id"));
        // id0 was pushed out of the list, yet re-adding it still returns false. The store
        // remembers ids beyond the 50 it keeps.
        assertFalse(AlertInboxStore.add(app, "id0", "t", "b", "w"));
        // An id that is only whitespace is refused.
        assertFalse(AlertInboxStore.add(app, " ", "t", "b", "w"));

        AlertInboxStore.clear(app);
        assertEquals(0, inbox().length());
        assertFalse(prefs().getBoolean("alerts_unread", true));
        JSONArray server = new JSONArray()
                .put(new JSONObject().put("id", "id51").put("title", "again"))
                .put(new JSONObject().put("id", "s1").put("title", "first").put("created_at", "then"))
                .put(new JSONObject().put("id", "s2").put("title", "second"))
                .put(new JSONObject().put("id", "s2").put("title", "repeat"));
        // id51 is skipped because it was seen before the clear, and the second "s2" is skipped as
        // a duplicate. That leaves s1 and s2, added in array order with each one going to the
        // front, so s2 ends at index 0 and s1 at index 1.
        AlertInboxStore.mergeServerNotifications(app, server);
        assertEquals(2, inbox().length());
        assertEquals("second", inbox().getJSONObject(0).getString("title"));
        // The server's "created_at" field is stored as the entry's "when".
        assertEquals("then", inbox().getJSONObject(1).getString("when"));
    }

    @Test
    public void markReadClearsTheUnreadFlagOnlyWhenNoneIsLeft() throws Exception {
        // Each add goes to the front, so after both adds "b" is at index 0 and "a" at index 1.
        AlertInboxStore.add(app, "a", "t", "b", "w");
        AlertInboxStore.add(app, "b", "t", "b", "w");
        AlertInboxStore.markRead(app, "a");
        assertFalse(inbox().getJSONObject(1).optBoolean("is_new", false));
        // "b" is still unread, so the global unread flag stays set after "a" is marked read.
        assertTrue(prefs().getBoolean("alerts_unread", false));
        AlertInboxStore.markRead(app, "b");
        assertFalse(prefs().getBoolean("alerts_unread", true));
    }

    @Test
    public void unknownSoundsFallBackToDogBark() {
        prefs().edit().putString(NotificationChannels.PREF_SOUND, "cat_meow").apply();
        assertEquals("dog_bark", NotificationChannels.selected(app));
        // A null sound maps to the same dog-bark channel as an unknown one.
        assertEquals("dorvevex_alert_dog_bark_v1", NotificationChannels.channelId(null));
        NotificationChannels.show(app, null, null, null);
        Notification notification = posted().get(0);
        assertEquals("dorvevex_alert_dog_bark_v1", notification.getChannelId());
        // With a null title, show falls back to "DorveVex update". The inbox's default title for a
        // blank title is "DorveVex alert".
        assertEquals("DorveVex update", notification.extras.getString(Notification.EXTRA_TITLE));
        // show is expected to have created five channels on the manager by this point.
        assertEquals(5, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }
}
