/*
 * Defines five alert sounds, each backed by its own high-importance notification channel whose id
 * embeds the sound name. It posts DorveVex alerts on the channel that matches the sound stored
 * in the "dorvevex_profile" preferences. A channel's sound is fixed once it is created, so
 * changing the sound means switching to another channel id, not editing one. show calls create
 * every time, so the channels exist even if nothing else set them up. An unknown or missing stored
 * sound falls back to "dog_bark" at every step.
 */
package com.dorvevex.agenda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationChannels {
    /**
     * Preference key in "dorvevex_profile" that holds one of the five sound names.
     */
    public static final String PREF_SOUND = "notification_sound";
    public static final String PUPPY = "puppy_yap";
    public static final String FRIENDLY = "friendly_bark";
    public static final String CHIME = "paw_chime";
    public static final String HORSE = "horse_neigh";
    /**
     * Works out to "dorvevex_alert_friendly_bark_v1". FRIENDLY is declared above, so it is
     * already set when this is computed.
     */
    public static final String ALERTS = channelId(FRIENDLY);
    public static final String OPEN_ALERTS_ACTION = "com.dorvevex.agenda.OPEN_ALERTS";

    private NotificationChannels() {
    }

    /**
     * Reads the stored sound, defaulting to "dog_bark". A stored string that matches none of the
     * five names also becomes "dog_bark".
     */
    public static String selected(Context context) {
        String value = context.getSharedPreferences("dorvevex_profile", Context.MODE_PRIVATE).getString(PREF_SOUND, "dog_bark");
        if (!valid(value)) return "dog_bark";
        return value;
    }

    public static boolean valid(String value) {
        return PUPPY.equals(value) || FRIENDLY.equals(value) || CHIME.equals(value)
                || HORSE.equals(value) || "dog_bark".equals(value);
    }

    /**
     * Example: "paw_chime" gives "dorvevex_alert_paw_chime_v1", while null or any unrecognised
     * name gives "dorvevex_alert_dog_bark_v1".
     */
    public static String channelId(String sound) {
        if (!valid(sound)) sound = "dog_bark";
        return "dorvevex_alert_" + sound + "_v1";
    }

    /**
     * Maps a sound name to its raw audio resource. Any name not listed, FRIENDLY included, falls
     * through to friendly_bark. create only passes in the five known names.
     */
    private static int resource(String sound) {
        if ("dog_bark".equals(sound)) return R.raw.dog_bark;
        if (PUPPY.equals(sound)) return R.raw.puppy_yap;
        if (CHIME.equals(sound)) return R.raw.paw_chime;
        if (HORSE.equals(sound)) return R.raw.horse_neigh;
        return R.raw.friendly_bark;
    }

    public static void create(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a manager no channels are made, and show still goes on to build its
        // notification.
        if (manager == null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        createChannel(context, manager, "dog_bark", "Dog bark alerts", attributes);
        createChannel(context, manager, PUPPY, "Puppy yap alerts", attributes);
        createChannel(context, manager, FRIENDLY, "Friendly dog bark alerts", attributes);
        createChannel(context, manager, CHIME, "Soft paw chime alerts", attributes);
        createChannel(context, manager, HORSE, "Horse neigh alerts", attributes);
    }

    private static void createChannel(Context context, NotificationManager manager, String sound, String name, AudioAttributes attributes) {
        String id = channelId(sound);
        // An existing channel is left as it is, so repeated create calls do nothing more than this
        // lookup.
        if (manager.getNotificationChannel(id) != null) return;

        // Builds an android.resource URI from the package name and the numeric raw resource id.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resource(sound));
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("DorveVex check-ins and trail updates.");
        channel.setSound(uri, attributes);
        manager.createNotificationChannel(channel);
    }

    public static void show(Context context, String title, String body) {
        show(context, title, body, String.valueOf(System.currentTimeMillis()));
    }

    public static void show(Context context, String title, String body, String alertId) {
        // Makes sure the target channel exists before the notification refers to it.
        create(context);
        String sound = selected(context);

        // The extras use their own fallbacks, and a null alert id becomes the current time in
        // milliseconds as text. This title fallback is "DorveVex alert", while the visible title
        // below uses "DorveVex update" and also replaces an empty title.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(OPEN_ALERTS_ACTION)
                .putExtra("tt_alert_title", title == null ? "DorveVex alert" : title)
                .putExtra("tt_alert_body", body == null ? "There is an update from DorveVex." : body)
                .putExtra("tt_alert_id", alertId == null ? String.valueOf(System.currentTimeMillis()) : alertId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the current milliseconds masked to 31 bits, so it is never negative.
        // Alerts posted at different times get separate pending intents, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of an earlier one.
        PendingIntent pending = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0x7fffffffL), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context, channelId(sound))
                .setSmallIcon(R.drawable.ic_paw_notification)
                .setLargeIcon(Icon.createWithResource(context, R.drawable.ic_paw_notification_large))
                .setContentTitle(title == null || title.isEmpty() ? "DorveVex update" : title)
                .setContentText(body == null ? "There is an update from DorveVex." : body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id uses the same masked-time formula. Two alerts posted in the same
        // millisecond share an id, and the second replaces the first.
        if (manager != null) manager.notify((int) (System.currentTimeMillis() & 0x7fffffffL), notification);
    }
}
