/*
 * When the dialog is shown, passes the activity, the dialog, an input field, a min and max pair
 * and a hint string to a static MainActivity handler, along with the dialog interface that fired
 * the event.
 */
package com.dorvevex.agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivityDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText field;
    public final int min;
    public final int max;
    public final String hint;

    public MainActivityDialogShowListener(MainActivity activity, AlertDialog dialog, EditText field, int min, int max, String hint) {
        this.activity = activity;
        this.dialog = dialog;
        this.field = field;
        // Stored exactly as given; this class never checks that min is at most max.
        this.min = min;
        this.max = max;
        this.hint = hint;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onPhoneDialogShow(this.activity, this.dialog, this.field, this.min, this.max, this.hint, dialogInterface);
    }
}
