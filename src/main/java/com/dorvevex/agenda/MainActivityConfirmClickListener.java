/*
 * Forwards a button click to a static MainActivity handler, passing along the text fields, dialog,
 * email, completion callback, shared arrays, message view, code field and button captured when the
 * listener was built. The widgets are live references, so their current text is read when the
 * click happens. The boolean and String arrays are held by reference, so writes the handler makes
 * to them are seen by every other holder of the same arrays.
 */
package com.dorvevex.agenda;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class MainActivityConfirmClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean[] checked;
    public final EditText nameField;
    public final EditText emailField;
    public final EditText passwordField;
    public final AlertDialog dialog;
    public final String email;
    public final Runnable onDone;
    /**
     * Arrays rather than single values, so a change one click makes can still be read by a later
     * click through this same listener, even though the field itself is final.
     */
    public final boolean[] flags;
    public final String[] values;
    public final TextView message;
    public final EditText codeField;
    public final Button button;

    public MainActivityConfirmClickListener(MainActivity activity, boolean[] checked, EditText nameField, EditText emailField, EditText passwordField, AlertDialog dialog, String email, Runnable onDone, boolean[] flags, String[] values, TextView message, EditText codeField, Button button) {
        this.activity = activity;
        this.checked = checked;
        this.nameField = nameField;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.dialog = dialog;
        this.email = email;
        this.onDone = onDone;
        this.flags = flags;
        this.values = values;
        this.message = message;
        this.codeField = codeField;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The arguments keep the same order as the constructor parameters, and the clicked view is
        // added last.
        MainActivity.onConfirmDialogClick(this.activity, this.checked, this.nameField, this.emailField, this.passwordField, this.dialog, this.email, this.onDone, this.flags, this.values, this.message, this.codeField, this.button, view);
    }
}
