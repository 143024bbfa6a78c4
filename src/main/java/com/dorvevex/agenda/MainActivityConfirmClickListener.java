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
    public final boolean[] confirmed;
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
    public final boolean[] codeSent;
    public final String[] codeSentTo;
    public final TextView message;
    public final EditText codeField;
    public final Button sendButton;

    public MainActivityConfirmClickListener(MainActivity activity, boolean[] confirmed, EditText nameField, EditText emailField, EditText passwordField, AlertDialog dialog, String email, Runnable onDone, boolean[] codeSent, String[] codeSentTo, TextView message, EditText codeField, Button sendButton) {
        this.activity = activity;
        this.confirmed = confirmed;
        this.nameField = nameField;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.dialog = dialog;
        this.email = email;
        this.onDone = onDone;
        this.codeSent = codeSent;
        this.codeSentTo = codeSentTo;
        this.message = message;
        this.codeField = codeField;
        this.sendButton = sendButton;
    }

    @Override
    public final void onClick(View view) {
        // The arguments keep the same order as the constructor parameters, and the clicked view is
        // added last.
        MainActivity.onConfirmDialogClick(this.activity, this.confirmed, this.nameField, this.emailField, this.passwordField, this.dialog, this.email, this.onDone, this.codeSent, this.codeSentTo, this.message, this.codeField, this.sendButton, view);
    }
}
