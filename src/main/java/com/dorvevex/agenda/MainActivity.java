/*
 * The app's start and main screen, built in code: the confirmed email and sign-up, the phone
 * number, alerts on or off, the alert sound, the alerts inbox and the route recorder. The static
 * on... handlers do the work of the listener classes beside it, which call them with the
 * values they captured. The screen is drawn again whenever the dorvevex_profile preferences
 * change, so alerts merged by a poll and points from the route service show up as they arrive.
 */
package com.dorvevex.agenda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps only the preferences handle and the root layout; every value the screen shows
 * is read back from the preferences on each redraw, so dialogs, the route service and the alert
 * client change the screen only by writing there.
 */
public class MainActivity extends Activity {
    /**
     * The settings, the alerts inbox and the route points all come from this one preferences file,
     * and the redraw listener watches it.
     */
    private static final String PREFS = "dorvevex_profile";
    /**
     * Request code echoed back to onRequestPermissionsResult, which ignores results that carry any
     * other code.
     */
    private static final int LOCATION_REQUEST = 1;
    /**
     * Parallel to SOUND_NAMES: index i here is the stored sound value and index i there is its
     * label, so the dialog stores SOUNDS[which] and the screen shows SOUND_NAMES[soundIndex()].
     */
    private static final String[] SOUNDS = {"dog_bark", NotificationChannels.PUPPY,
            NotificationChannels.FRIENDLY, NotificationChannels.CHIME, NotificationChannels.HORSE};
    /**
     * Same length and order as SOUNDS; choosing item 3 shows "Soft paw chime" and stores
     * NotificationChannels.CHIME.
     */
    private static final String[] SOUND_NAMES = {"Dog bark", "Puppy yap", "Friendly dog bark",
            "Soft paw chime", "Horse neigh"};

    /**
     * Set in onCreate before the first redraw and before the listener is registered, both of which
     * read it.
     */
    private SharedPreferences prefs;
    /**
     * Vertical root inside the ScrollView; redraw empties and refills it.
     */
    private LinearLayout screen;
    /**
     * Held in a field, because SharedPreferences keeps its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener redraw = (preferences, key) -> redraw();

    /**
     * Order matters: prefs must exist before redraw reads it, and the listener is registered
     * before the first draw so no change is missed.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channels exist before anything can post an alert or look up the selected sound.
        NotificationChannels.create(this);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        // Paired with the unregister in onDestroy, so the listener lives exactly as long as the
        // activity.
        prefs.registerOnSharedPreferenceChangeListener(redraw);
        redraw();
        // On a recreated activity getIntent returns the same launching intent, so only a fresh
        // start opens the alert dialog and marks it read.
        if (savedInstanceState == null) openAlert(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        openAlert(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; FcmDeviceClientTest shows the client then polls
        // only with push_enabled set and not again right after a sync.
        FcmDeviceClient.syncNotices(this);
    }

    @Override protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(redraw);
        super.onDestroy();
    }

    /**
     * Rebuilds every view from scratch in a fixed order: logo, sign-up, phone, alerts switch,
     * sound, inbox rows, route. It is the listener's only action and ignores which key changed, so
     * any write to the file, such as one inbox merge, redraws the whole screen.
     */
    private void redraw() {
        screen.removeAllViews();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.dorvevex_logo);
        logo.setBackgroundResource(R.drawable.home_trail_background);
        screen.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));

        String email = prefs.getString("push_email", "");
        line(screen, email.isEmpty() ? "Not signed up" : "Signed up as " + email);
        // alertsDialog is passed as onDone, so a confirmed sign-up goes straight on to the alerts
        // on/off choice.
        button("Sign up", view -> signUp(this::alertsDialog));
        String phone = prefs.getString("phone", "");
        line(screen, phone.isEmpty() ? "No phone number" : "Phone: " + phone);
        button("Phone number", view -> phoneDialog());
        line(screen, prefs.getBoolean("push_enabled", false) ? "Alerts are on" : "Alerts are off");
        button("Alerts", view -> alertsDialog());
        line(screen, "Alert sound: " + SOUND_NAMES[soundIndex()]);
        button("Alert sound", view -> soundDialog());

        JSONArray alerts = stored("alerts_inbox");
        // The "some unread" suffix comes from the separate alerts_unread flag, not from counting
        // the rows' is_new values.
        line(screen, alerts.length() + " alerts" + (prefs.getBoolean("alerts_unread", false) ? ", some unread" : ""));
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            // Each row's own is_new flag drives both the bullet prefix and the bold title.
            boolean unread = alert.optBoolean("is_new", false);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, 16, 0, 16);
            TextView title = line(row, (unread ? "● " : "") + alert.optString("title"));
            title.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            TextView detail = line(row, alert.optString("when") + "\n" + alert.optString("body"));
            // The row's index and unread state at draw time go to onAlertRowClick, which uses them
            // to find the entry to mark read.
            row.setOnClickListener(new MainActivityViewClickListener(this, i, title, detail, unread, alerts.length()));
            screen.addView(row);
        }
        // Clearing writes to the preferences, so the listener redraws the screen with the count at
        // 0.
        button("Clear alerts", view -> AlertInboxStore.clear(this));

        boolean recording = prefs.getBoolean(DorveVexRouteRecordingService.KEY_ACTIVE, false);
        // The point count is the length of the stored array; for example "[[52.0,5.0],[52.1,5.0]]"
        // counts 2.
        line(screen, (recording ? "Recording the route: " : "Route: ")
                + stored(DorveVexRouteRecordingService.KEY_POINTS).length() + " points");
        button("Start", view -> startRoute());
        button("Stop", view -> route(DorveVexRouteRecordingService.ACTION_STOP));
        button("Clear", view -> route(DorveVexRouteRecordingService.ACTION_CLEAR));
    }

    /**
     * Adds to the given parent and returns the view, so the caller can style it afterwards, as the
     * inbox rows do with their titles.
     */
    private TextView line(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    /**
     * Unlike line, this always adds to the root screen.
     */
    private void button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        screen.addView(button);
    }

    /**
     * The field is not added anywhere; the caller places it in a form or dialog.
     */
    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        return field;
    }

    /**
     * A stored JSON array, or an empty one when there is none or it can't be read.
     */
    private JSONArray stored(String key) {
        // A missing key reads as "[]", and malformed text falls into the catch; both give an empty
        // array.
        try { return new JSONArray(prefs.getString(key, "[]")); } catch (JSONException ignored) { return new JSONArray(); }
    }

    private void say(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void registerAppUser(String email) {
        // The result is shown only as a toast; the banned flag is not acted on here.
        FcmDeviceClient.registerAppUser(this, email, (success, banned, message) -> say(message));
    }

    /** Registers this phone for alerts under the email, with this install's Firebase token. */
    private void registerPush(String email) {
        // The token arrives asynchronously; if fetching it fails, the phone is not registered and
        // only a toast reports it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                say("Could not get this phone's alert token.");
                return;
            }
            FcmDeviceClient.register(this, email, task.getResult(), (success, message) -> say(message));
        });
    }

    private void openAlert(Intent intent) {
        // Intents without the open-alerts action, such as a normal launch, are ignored.
        if (!NotificationChannels.OPEN_ALERTS_ACTION.equals(intent.getAction())) return;
        // Marks the alert read before showing it, using the id carried in the intent's extras; the
        // title and body also come from the extras.
        AlertInboxStore.markRead(this, intent.getStringExtra("tt_alert_id"));
        new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("tt_alert_title"))
                .setMessage(intent.getStringExtra("tt_alert_body"))
                .setPositiveButton("OK", null)
                .show();
    }

    /** Sign-up: name, email, password, a code sent to the email and checked; onDone runs once it is confirmed. */
    private void signUp(Runnable onDone) {
        // The stored email prefills the field and is also handed to the listeners.
        String email = prefs.getString("push_email", "");
        EditText nameField = field("Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText emailField = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(email);
        EditText passwordField = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button send = new Button(this);
        send.setText("Send code");
        EditText codeField = field("Code from the email", InputType.TYPE_CLASS_NUMBER);
        TextView message = new TextView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        for (View view : new View[] {nameField, emailField, passwordField, send, codeField, message}) form.addView(view);
        // The confirm button gets a null listener here and is rewired once shown, so a failed
        // check does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Sign up")
                .setView(form)
                .setPositiveButton("Confirm", null)
                .setNegativeButton("Cancel", null)
                .create();
        // One-element arrays act as mutable boxes shared by the show listener, the click handler
        // and the async callbacks: confirmed and codeSent start false, and codeSentTo starts
        // empty.
        dialog.setOnShowListener(new MainActivityConfirmShowListener(this, dialog, new boolean[] {false}, nameField,
                emailField, passwordField, email, onDone, new boolean[] {false}, new String[] {""}, message, codeField, send));
        dialog.show();
    }

    /**
     * On show, the send button and the dialog's confirm button both go to the click handler, which
     * tells them apart by the clicked view.
     */
    static void onConfirmDialogShow(MainActivity activity, AlertDialog dialog, boolean[] confirmed, EditText nameField, EditText emailField, EditText passwordField, String email, Runnable onDone, boolean[] codeSent, String[] codeSentTo, TextView message, EditText codeField, Button sendButton, DialogInterface dialogInterface) {
        MainActivityConfirmClickListener click = new MainActivityConfirmClickListener(activity, confirmed, nameField,
                emailField, passwordField, dialog, email, onDone, codeSent, codeSentTo, message, codeField, sendButton);
        sendButton.setOnClickListener(click);
        // getButton returns the button only once the dialog is showing, which is why the wiring
        // happens in the show listener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click);
    }

    /**
     * The send button asks for a code: codeSent[0] then says that one was sent, to the email in
     * codeSentTo[0]. Confirm checks the typed code for that email.
     */
    static void onConfirmDialogClick(MainActivity activity, boolean[] confirmed, EditText nameField, EditText emailField, EditText passwordField, AlertDialog dialog, String email, Runnable onDone, boolean[] codeSent, String[] codeSentTo, TextView message, EditText codeField, Button sendButton, View view) {
        // Read on each click, so the address used is whatever the field holds at that moment.
        String address = emailField.getText().toString().trim();
        if (view == sendButton) {
            // Name and password are required only to send a code; confirming does not check them
            // again.
            if (nameField.getText().toString().trim().isEmpty() || passwordField.getText().toString().isEmpty()) {
                message.setText("Enter your name and a password.");
                return;
            }
            message.setText("Sending a code to " + address + "…");
            // codeSent and codeSentTo are set only on success, with the address captured when Send
            // was pressed.
            FcmDeviceClient.sendEmailCode(address, (success, text) -> {
                message.setText(text);
                if (success) {
                    codeSent[0] = true;
                    codeSentTo[0] = address;
                }
            });
            return;
        }
        String code = codeField.getText().toString().trim();
        if (code.isEmpty()) {
            message.setText("Enter the code from the email.");
            return;
        }
        // If the email is edited after sending, confirming stops here; for example, a code sent to
        // one address does not confirm a different one typed afterwards.
        if (!codeSent[0] || !codeSentTo[0].equals(address)) {
            message.setText("Send a code to this email first.");
            return;
        }
        // Disabling the button prevents a second check while one is pending; onEmailCodeResult
        // re-enables it on failure.
        view.setEnabled(false);
        message.setText("Checking the code…");
        FcmDeviceClient.verifyEmailCode(address, code, new MainActivityEmailCodeCallback(activity, confirmed,
                (Button) view, address, passwordField.getText().toString(), code, dialog, onDone));
    }

    /**
     * Always shows the site's message. On success it saves push_email, which triggers a redraw
     * showing the new address, registers the app user, closes the dialog and runs onDone.
     */
    static void onEmailCodeResult(MainActivity activity, boolean[] confirmed, Button button, String email, String password, String code, AlertDialog dialog, Runnable onDone, boolean success, String message) {
        activity.say(message);
        if (!success) {
            button.setEnabled(true);
            return;
        }
        confirmed[0] = true;
        activity.prefs.edit().putString("push_email", email).apply();
        activity.registerAppUser(email);
        dialog.dismiss();
        onDone.run();
    }

    private void phoneDialog() {
        EditText field = field("Phone number", InputType.TYPE_CLASS_PHONE);
        field.setText(prefs.getString("phone", ""));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Phone number")
                .setView(field)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Bounds of 7 and 15 digits, with the error text the field shows when the count is outside
        // them.
        dialog.setOnShowListener(new MainActivityDialogShowListener(this, dialog, field, 7, 15, "Enter 7 to 15 digits."));
        dialog.show();
    }

    /**
     * The save button counts the digits and keeps the dialog open, with the hint as the field's
     * error, while they are outside min..max.
     */
    static void onPhoneDialogShow(MainActivity activity, AlertDialog dialog, EditText field, int min, int max, String hint, DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String phone = field.getText().toString().trim();
            // Only digits count, so separators are allowed; "+1 555 123 4567" has 11 digits and
            // passes, while "555-12" has 5 and fails.
            int digits = phone.replaceAll("\\D", "").length();
            if (digits < min || digits > max) {
                field.setError(hint);
                return;
            }
            // The trimmed text is stored as typed, separators included.
            activity.prefs.edit().putString("phone", phone).apply();
            dialog.dismiss();
            // Does nothing without a confirmed email.
            activity.registerAppUser(activity.prefs.getString("push_email", ""));
        });
    }

    private void alertsDialog() {
        String email = prefs.getString("push_email", "");
        // Alerts are tied to a confirmed email, so without one no dialog opens.
        if (email.isEmpty()) {
            say("Sign up with your email first.");
            return;
        }
        // The time is taken when the dialog opens, not when a button is pressed.
        MainActivityDialogClickListener choice = new MainActivityDialogClickListener(this, prefs, "push_email", email, System.currentTimeMillis());
        new AlertDialog.Builder(this)
                .setTitle("Alerts")
                .setMessage("Get DorveVex alerts on this phone for " + email + "?")
                .setPositiveButton("Turn on", choice)
                .setNegativeButton("Turn off", choice)
                .show();
    }

    /**
     * The time is stored as the last inbox sync, because register polls at once.
     */
    static void onAlertsDialogClick(MainActivity activity, SharedPreferences preferences, String key, String value, long time, DialogInterface dialogInterface, int which) {
        // Turning on stores the flag, the email and the sync time in one apply before registering.
        // Turning off clears the flag and unregisters. Any other which value changes nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            preferences.edit().putBoolean("push_enabled", true).putString(key, value).putLong("push_last_inbox_sync", time).apply();
            activity.registerPush(value);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            preferences.edit().putBoolean("push_enabled", false).apply();
            FcmDeviceClient.unregister(activity);
        }
    }

    private int soundIndex() {
        // Position in SOUNDS of the sound NotificationChannels reports as selected; the same
        // position picks the label and the dialog's checked item.
        return Arrays.asList(SOUNDS).indexOf(NotificationChannels.selected(this));
    }

    /** With alerts on, the site is told the new sound. */
    private void soundDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Alert sound")
                .setSingleChoiceItems(SOUND_NAMES, soundIndex(), (dialog, which) -> {
                    // The choice is saved before dismissing; with alerts on, a new registration
                    // follows, carrying the stored email and a freshly fetched token.
                    prefs.edit().putString(NotificationChannels.PREF_SOUND, SOUNDS[which]).apply();
                    dialog.dismiss();
                    if (prefs.getBoolean("push_enabled", false)) registerPush(prefs.getString("push_email", ""));
                })
                .show();
    }

    /**
     * An unread row is marked read; the preferences' change then draws it again as read.
     */
    static void onAlertRowClick(MainActivity activity, int index, TextView label, TextView detail, boolean unread, int count, View view) {
        // Taps on rows already read do nothing.
        if (!unread) return;
        // Re-reads the inbox at tap time and takes the id at the row's index from it.
        AlertInboxStore.markRead(activity, activity.stored("alerts_inbox").optJSONObject(index).optString("id"));
    }

    private void startRoute() {
        // Without fine location, it asks for the permission and stops; onRequestPermissionsResult
        // calls this again once the user answers.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // From Android 13 (TIRAMISU) on, notification permission is requested in the same
            // prompt, since a foreground service must show a notification.
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                    : new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        startForegroundService(new Intent(this, DorveVexRouteRecordingService.class)
                .setAction(DorveVexRouteRecordingService.ACTION_START));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCATION_REQUEST) return;
        // Checks the permission again instead of reading grantResults, so only fine location needs
        // to be granted for recording to start.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startRoute();
        else say("Route recording needs the location permission.");
    }

    private void route(String action) {
        // Stop and clear use a plain startService; only start goes through startForegroundService.
        startService(new Intent(this, DorveVexRouteRecordingService.class).setAction(action));
    }
}
