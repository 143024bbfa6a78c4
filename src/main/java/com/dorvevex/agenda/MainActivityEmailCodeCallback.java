/*
 * Implements FcmDeviceClient's email code callback. When a result arrives, it passes the success
 * flag and message to a static MainActivity handler, together with the shared array, button,
 * email, password, code, dialog and completion callback it captured earlier.
 */
package com.dorvevex.agenda;

import android.app.AlertDialog;
import android.widget.Button;

public final class MainActivityEmailCodeCallback implements FcmDeviceClient.EmailCodeCallback {
    public final MainActivity activity;
    /**
     * Held by reference, so any write the handler makes to this array is visible to whoever
     * created the callback.
     */
    public final boolean[] confirmed;
    public final Button button;
    public final String email;
    public final String password;
    public final String code;
    public final AlertDialog dialog;
    public final Runnable onDone;

    public MainActivityEmailCodeCallback(MainActivity activity, boolean[] confirmed, Button button, String email, String password, String code, AlertDialog dialog, Runnable onDone) {
        this.activity = activity;
        this.confirmed = confirmed;
        this.button = button;
        this.email = email;
        this.password = password;
        this.code = code;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public final void onResult(boolean success, String message) {
        // The two result values go last, after every captured value.
        MainActivity.onEmailCodeResult(this.activity, this.confirmed, this.button, this.email, this.password, this.code, this.dialog, this.onDone, success, message);
    }
}
