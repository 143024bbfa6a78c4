/*
 * Handles Firebase Cloud Messaging callbacks. It re-registers a refreshed token when push is
 * enabled, and turns each incoming message into an inbox entry plus a system notification. Display
 * text comes from the notification payload first, then from data keys. An alert is shown only when
 * AlertInboxStore.add returns true, and the alert id chosen here is the key passed to it.
 */
package com.dorvevex.agenda;

import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class DorveVexFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = getSharedPreferences("dorvevex_profile", MODE_PRIVATE);
        // If push is off, the new token is not sent anywhere. The stored email defaults to "" when
        // none is saved.
        if (prefs.getBoolean("push_enabled", false)) {
            FcmDeviceClient.register(this, prefs.getString("push_email", ""), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification payload takes priority. Data "title" and "body" are used only when no
        // notification payload exists, and "tt_alert_title" and "tt_alert_body" fill in whatever
        // is still null.
        String title = notification == null ? remoteMessage.getData().get("title") : notification.getTitle();
        String body = notification == null ? remoteMessage.getData().get("body") : notification.getBody();
        if (title == null) title = remoteMessage.getData().get("tt_alert_title");
        if (body == null) body = remoteMessage.getData().get("tt_alert_body");

        // Only null for both stops here. Empty or blank text continues and gets a default below.
        if (title == null && body == null) {
            Log.d("DorveVexFCM", "Received a message without display text.");
            return;
        }

        if (title == null || title.trim().isEmpty()) title = "DorveVex alert";
        if (body == null || body.trim().isEmpty()) body = "There is an update from The Tail Trails Team.";

        // Id precedence is data "tt_alert_id", then the message id, then title and body joined by
        // "|". For example, title "Walk" and body "Done" give "Walk|Done", so two id-less messages
        // with the same text produce the same id.
        String alertId = remoteMessage.getData().get("tt_alert_id");
        if (alertId == null || alertId.trim().isEmpty()) alertId = remoteMessage.getMessageId();
        if (alertId == null || alertId.trim().isEmpty()) alertId = title + "|" + body;

        if (!saveToAlertsInbox(alertId, title, body)) {
            Log.d("DorveVexFCM", "Ignoring an alert that was already handled or cleared.");
            return;
        }
        NotificationChannels.show(this, title, body, alertId);
    }

    private boolean saveToAlertsInbox(String alertId, String title, String body) {
        Date now = new Date();
        // A display string in the device's local date and time formats, joined by " · ".
        String when = DateFormat.getDateFormat(this).format(now) + " · " + DateFormat.getTimeFormat(this).format(now);
        return AlertInboxStore.add(this, alertId, title, body, when);
    }
}
