/*
 * Carries a preferences handle, a key, a value and a stored time into a dialog button press. It
 * hands them, plus the dialog and the pressed button code, to a static MainActivity handler.
 */
package com.dorvevex.agenda;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;
    public final String key;
    public final String value;
    /**
     * Captured once at construction, so a later press does not refresh it.
     */
    public final long time;

    public MainActivityDialogClickListener(MainActivity activity, SharedPreferences preferences, String key, String value, long time) {
        this.activity = activity;
        this.preferences = preferences;
        this.key = key;
        this.value = value;
        this.time = time;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.onAlertsDialogClick(this.activity, this.preferences, this.key, this.value, this.time, dialogInterface, which);
    }
}
