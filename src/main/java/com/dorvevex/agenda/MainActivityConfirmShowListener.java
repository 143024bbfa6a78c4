/*
 * When a confirmation dialog is shown, forwards to a static MainActivity handler the same set of
 * values that MainActivityConfirmClickListener carries, with the dialog moved to second place. The
 * widgets are live references, so their contents are read only when the handler runs. The boolean
 * and String arrays are shared by reference, so state the handler writes to them stays visible to
 * other holders of those arrays after this event.
 */
package com.dorvevex.agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class MainActivityConfirmShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * Shared arrays, not copies. Updating an element here changes what every other holder of the
     * same array sees.
     */
    public final boolean[] confirmed;
    public final EditText nameField;
    public final EditText emailField;
    public final EditText passwordField;
    public final String email;
    public final Runnable onDone;
    public final boolean[] codeSent;
    public final String[] codeSentTo;
    public final TextView message;
    public final EditText codeField;
    public final Button sendButton;

    public MainActivityConfirmShowListener(MainActivity activity, AlertDialog dialog, boolean[] confirmed, EditText nameField, EditText emailField, EditText passwordField, String email, Runnable onDone, boolean[] codeSent, String[] codeSentTo, TextView message, EditText codeField, Button sendButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.confirmed = confirmed;
        this.nameField = nameField;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.email = email;
        this.onDone = onDone;
        this.codeSent = codeSent;
        this.codeSentTo = codeSentTo;
        this.message = message;
        this.codeField = codeField;
        this.sendButton = sendButton;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The order differs from the click listener: here the dialog comes right after the
        // activity, and the dialog interface is last.
        MainActivity.onConfirmDialogShow(this.activity, this.dialog, this.confirmed, this.nameField, this.emailField, this.passwordField, this.email, this.onDone, this.codeSent, this.codeSentTo, this.message, this.codeField, this.sendButton, dialogInterface);
    }
}
