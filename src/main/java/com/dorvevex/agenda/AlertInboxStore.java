/*
 * Stores a capped, newest-first list of alert JSON objects in one SharedPreferences file, next to
 * a separate list of alert ids already seen, so that a repeated alert is not added twice. Each
 * public method reads the inbox string and the seen-id list, rebuilds them in memory and writes
 * the result back with one apply(). readProcessed always folds the current inbox ids into the seen
 * set first, so an alert still in the inbox blocks its id even if that id is missing from the
 * stored list. The alerts_unread flag is set true by adds, false by clear, and recomputed by
 * markRead.
 */
package com.dorvevex.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps DorveVex push alerts in a local inbox and remembers which alert ids were already processed. */
public final class AlertInboxStore {
    private static final String PREFS = "dorvevex_profile";
    private static final String INBOX = "alerts_inbox";
    private static final String PROCESSED = "alerts_processed_ids";
    /**
     * Inbox cap: new alerts are put at the front and the oldest entries past 50 are dropped.
     */
    private static final int MAX_ALERTS = 50;
    /**
     * Seen-id cap: once the set holds more than 2000 ids, trim drops the ids that were inserted
     * earliest.
     */
    private static final int MAX_PROCESSED_IDS = 2000;

    private AlertInboxStore() {}

    /**
     * Returns true only when the id is non-blank and unseen and the alert was stored. Null title,
     * body or when fall back to fixed defaults.
     */
    public static boolean add(Context context, String id, String title, String body, String when) {
        if (id == null || id.trim().isEmpty()) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray oldAlerts = readArray(prefs.getString(INBOX, "[]"));
        LinkedHashSet<String> processed = readProcessed(prefs, oldAlerts);
        // The seen list is written back even for a duplicate, so the inbox ids folded in by
        // readProcessed and any trimming are saved.
        if (processed.contains(id)) {
            persistProcessed(prefs, processed);
            return false;
        }
        processed.add(id);
        JSONObject item = new JSONObject();
        try {
            item.put("id", id)
                .put("title", title == null ? "DorveVex alert" : title)
                .put("body", body == null ? "There is an update from The Tail Trails Team." : body)
                .put("when", when == null ? "" : when)
                .put("is_new", true);
        } catch (Exception e) { return false; }
        JSONArray alerts = new JSONArray();
        alerts.put(item);
        // The new item takes slot 0 and old items fill the rest up to 50; with 50 already stored,
        // the last old one is dropped.
        for (int i = 0; i < oldAlerts.length() && alerts.length() < MAX_ALERTS; i++) {
            JSONObject old = oldAlerts.optJSONObject(i);
            if (old != null) alerts.put(old);
        }
        persist(prefs, alerts, processed, true);
        return true;
    }

    /**
     * Maps each server object's created_at to when. The id is added to the seen set inside the
     * loop, so a second object with the same id in one batch is also skipped.
     */
    public static void mergeServerNotifications(Context context, JSONArray notifications) {
        if (notifications == null || notifications.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray oldAlerts = readArray(prefs.getString(INBOX, "[]"));
        LinkedHashSet<String> processed = readProcessed(prefs, oldAlerts);
        ArrayList<JSONObject> additions = new ArrayList<>();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject source = notifications.optJSONObject(i);
            if (source == null) continue;
            String id = source.optString("id", "");
            if (id.isEmpty() || processed.contains(id)) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("id", id)
                    .put("title", source.optString("title", "DorveVex alert"))
                    .put("body", source.optString("body", "There is an update from The Tail Trails Team."))
                    .put("when", source.optString("created_at", ""))
                    .put("is_new", true);
                // The id is marked seen only after every put succeeded, so an item that fails to
                // build is not blocked in a later merge.
                processed.add(id);
                additions.add(item);
            } catch (Exception ignored) {}
        }
        // Even with nothing to add, the seen list is saved, because readProcessed may have folded
        // in inbox ids or trimmed.
        if (additions.isEmpty()) { persistProcessed(prefs, processed); return; }
        JSONArray alerts = new JSONArray();
        // Walks the batch backwards, so the last server entry lands first: a batch [A,B,C] gives
        // C,B,A followed by the old alerts.
        for (int i = additions.size() - 1; i >= 0 && alerts.length() < MAX_ALERTS; i--) alerts.put(additions.get(i));
        for (int i = 0; i < oldAlerts.length() && alerts.length() < MAX_ALERTS; i++) {
            JSONObject old = oldAlerts.optJSONObject(i);
            if (old != null) alerts.put(old);
        }
        persist(prefs, alerts, processed, true);
    }

    /**
     * Does nothing when no unread alert has this id. Removing is_new reads the same as false,
     * because every reader uses optBoolean with a default of false.
     */
    public static void markRead(Context context, String id) {
        if (id == null || id.trim().isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray alerts = readArray(prefs.getString(INBOX, "[]"));
        boolean changed = false, hasUnread = false;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject item = alerts.optJSONObject(i); if (item == null) continue;
            if (id.equals(item.optString("id", "")) && item.optBoolean("is_new", false)) {
                item.remove("is_new"); changed = true;
            }
            // Checked after any removal, so the flag stays true only if some other alert is still
            // unread.
            hasUnread |= item.optBoolean("is_new", false);
        }
        if (changed) prefs.edit().putString(INBOX, alerts.toString()).putBoolean("alerts_unread", hasUnread).apply();
    }

    /**
     * Empties the inbox while keeping every cleared id in the seen list, so a later server merge
     * does not bring those alerts back.
     */
    public static void clear(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray oldAlerts = readArray(prefs.getString(INBOX, "[]"));
        LinkedHashSet<String> processed = readProcessed(prefs, oldAlerts);
        for (int i = 0; i < oldAlerts.length(); i++) {
            JSONObject old = oldAlerts.optJSONObject(i);
            String id = old == null ? "" : old.optString("id", "");
            if (!id.isEmpty()) processed.add(id);
        }
        persist(prefs, new JSONArray(), processed, false);
    }

    /**
     * Text that cannot be parsed gives an empty array, so damaged stored data resets instead of
     * throwing.
     */
    private static JSONArray readArray(String value) { try { return new JSONArray(value); } catch (Exception ignored) { return new JSONArray(); } }
    /**
     * Stored ids come first and inbox ids after them. The insertion order is what trim relies on
     * to drop the oldest ids.
     */
    private static LinkedHashSet<String> readProcessed(SharedPreferences prefs, JSONArray alerts) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        JSONArray processed = readArray(prefs.getString(PROCESSED, "[]"));
        for (int i = 0; i < processed.length(); i++) { String id = processed.optString(i, ""); if (!id.isEmpty()) ids.add(id); }
        for (int i = 0; i < alerts.length(); i++) { JSONObject item = alerts.optJSONObject(i); String id = item == null ? "" : item.optString("id", ""); if (!id.isEmpty()) ids.add(id); }
        trim(ids); return ids;
    }
    private static void persist(SharedPreferences prefs, JSONArray alerts, Set<String> processed, boolean unread) {
        trim(processed); prefs.edit().putString(INBOX, alerts.toString()).putString(PROCESSED, toJson(processed)).putBoolean("alerts_unread", unread).apply();
    }
    /**
     * Touches only the seen list and leaves the inbox and the unread flag as they are.
     */
    private static void persistProcessed(SharedPreferences prefs, Set<String> processed) { trim(processed); prefs.edit().putString(PROCESSED, toJson(processed)).apply(); }
    private static String toJson(Set<String> ids) { JSONArray array = new JSONArray(); for (String id : ids) array.put(id); return array.toString(); }
    /**
     * Removes from the front of the iteration order: with 2003 ids, the first three inserted are
     * removed.
     */
    private static void trim(LinkedHashSet<String> ids) { while (ids.size() > MAX_PROCESSED_IDS) ids.remove(ids.iterator().next()); }
    /**
     * persist takes a plain Set, and this overload trims it only when it is a LinkedHashSet; every
     * caller here passes one.
     */
    private static void trim(Set<String> set) { if (set instanceof LinkedHashSet) trim((LinkedHashSet<String>) set); }
}
