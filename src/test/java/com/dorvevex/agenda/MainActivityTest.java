/*
 * MainActivity's screen and dialogs (sign-up, phone, alerts, sound, inbox, route), with the site
 * stand-in on localhost.
 */
package com.dorvevex.agenda;

import static com.dorvevex.agenda.TestSite.await;
import static com.dorvevex.agenda.TestSite.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvevex.site.SiteStandIn;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SiteStandIn site;
    private MainActivity activity;

    @Before
    public void startSite() throws Exception {
        site = TestSite.start();
    }

    private void launch(Intent intent) {
        // setup runs create, start and resume, so onResume's inbox sync runs on each launch.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The first view of that type in root whose text or hint is text, or null. */
    private static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private TextView onScreen(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches only the most recently shown dialog.
     */
    private static <T extends TextView> T inDialog(Class<T> type, String text) {
        return find(dialog().getWindow().getDecorView(), type, text);
    }

    /**
     * Idling the main looper runs any queued main-thread work before the test asserts.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the inbox straight from the preferences, bypassing the screen.
     */
    private static JSONObject alert(int index) throws Exception {
        return new JSONArray(prefs().getString("alerts_inbox", "[]")).getJSONObject(index);
    }

    @Test
    public void signUpConfirmsTheEmailRegistersTheUserAndOpensAlerts() throws Exception {
        launch(new Intent());
        click(onScreen("Sign up"));
        click(inDialog(TextView.class, "Send code"));
        assertNotNull(inDialog(TextView.class, "Enter your name and a password."));

        inDialog(EditText.class, "Name").setText("Ann");
        inDialog(EditText.class, "Email").setText("ann@example.com");
        inDialog(EditText.class, "Password").setText("secret");
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(inDialog(TextView.class, "Enter the code from the email."));
        click(inDialog(TextView.class, "Send code"));
        await(() -> inDialog(TextView.class, "We sent a confirmation code to ann@example.com.") != null);
        inDialog(EditText.class, "Code from the email").setText(site.codes.get("ann@example.com"));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        await(() -> site.users.containsKey("ann@example.com"));
        assertEquals("ann@example.com", prefs().getString("push_email", ""));
        assertNotNull(inDialog(TextView.class, "Turn on"));
        assertNotNull(onScreen("Signed up as ann@example.com"));
    }

    @Test
    public void phoneNumberNeedsSevenToFifteenDigitsAndIsSentWithTheEmail() throws Exception {
        prefs().edit().putString("push_email", "phone@example.com").apply();
        launch(new Intent());
        click(onScreen("Phone number"));
        EditText field = inDialog(EditText.class, "Phone number");
        field.setText("555-12");
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Enter 7 to 15 digits.", String.valueOf(field.getError()));
        assertTrue(dialog().isShowing());

        field.setText("+1 555 123 4567");
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog().isShowing());
        assertEquals("+1 555 123 4567", prefs().getString("phone", ""));
        await(() -> site.users.containsKey("phone@example.com"));
        assertEquals("+1 555 123 4567", site.users.get("phone@example.com").getString("phone"));
    }

    @Test
    public void alertsOnRegistersThePhoneAndMergesMissedNoticesAndOffRemovesIt() throws Exception {
        launch(new Intent());
        click(onScreen("Alerts"));
        assertEquals("Sign up with your email first.", ShadowToast.getTextOfLatestToast());

        prefs().edit().putString("push_email", "on@example.com").apply();
        site.answer("admin/notice", new JSONObject().put("title", "Missed walk").put("body", "Yesterday"));
        click(onScreen("Alerts"));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        await(() -> onScreen("● Missed walk") != null);
        String device = prefs().getString("push_device_token", "");
        assertEquals("on@example.com", site.phones.get(device).getString("email"));
        assertNotNull(onScreen("Alerts are on"));

        click(onScreen("Alerts"));
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        await(() -> !site.phones.containsKey(device));
        assertNotNull(onScreen("Alerts are off"));
    }

    @Test
    public void chosenSoundIsSentToTheSiteAndUsedByTheNextAlert() throws Exception {
        prefs().edit().putBoolean("push_enabled", true).putString("push_email", "sound@example.com").apply();
        launch(new Intent());
        click(onScreen("Alert sound"));
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(onScreen("Alert sound: Soft paw chime"));
        await(() -> site.phones.containsKey(prefs().getString("push_device_token", "")));
        assertEquals("paw_chime", site.phones.get(prefs().getString("push_device_token", "")).getString("alertSound"));

        Robolectric.setupService(DorveVexFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("s1", Map.of(), "Hi", "there"));
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("dorvevex_alert_paw_chime_v1", posted.getChannelId());
    }

    @Test
    public void inboxRowTapMarksItReadAndClearEmptiesIt() throws Exception {
        AlertInboxStore.add(app, "a1", "Walk", "Meet at five", "today");
        AlertInboxStore.add(app, "a2", "Vet", "Shots due", "today");
        launch(new Intent());
        assertNotNull(onScreen("2 alerts, some unread"));
        click((View) onScreen("● Walk").getParent());
        assertFalse(alert(1).optBoolean("is_new", false));
        assertTrue(alert(0).optBoolean("is_new", false));
        assertNotNull(onScreen("Walk"));

        click(onScreen("Clear alerts"));
        assertNotNull(onScreen("0 alerts"));
    }

    @Test
    public void tappingAPostedAlertShowsItAndMarksItRead() throws Exception {
        AlertInboxStore.add(app, "a1", "Walk", "Meet at five", "today");
        NotificationChannels.show(app, "Walk", "Meet at five", "a1");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        launch(shadowOf(posted.contentIntent).getSavedIntent());
        assertNotNull(inDialog(TextView.class, "Meet at five"));
        assertFalse(alert(0).optBoolean("is_new", false));
        assertNotNull(onScreen("Walk"));
    }

    @Test
    public void routeButtonsAskForLocationThenDriveTheService() throws Exception {
        launch(new Intent());
        click(onScreen("Start"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(DorveVexRouteRecordingService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        click(onScreen("Stop"));
        assertEquals(DorveVexRouteRecordingService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        click(onScreen("Clear"));
        assertEquals(DorveVexRouteRecordingService.ACTION_CLEAR, shadowOf(app).getNextStartedService().getAction());

        prefs().edit().putBoolean(DorveVexRouteRecordingService.KEY_ACTIVE, true)
                .putString(DorveVexRouteRecordingService.KEY_POINTS, "[[52.0,5.0],[52.1,5.0]]").apply();
        assertNotNull(onScreen("Recording the route: 2 points"));
    }
}
