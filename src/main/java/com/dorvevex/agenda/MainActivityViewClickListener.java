/*
 * Captures an activity, an index, two text views, an unread flag and a count when it is built,
 * and on a click passes all of them, followed by the clicked view, to a static MainActivity
 * handler.
 */
package com.dorvevex.agenda;

import android.view.View;
import android.widget.TextView;

public final class MainActivityViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final TextView label;
    public final TextView detail;
    public final boolean unread;
    public final int count;

    public MainActivityViewClickListener(MainActivity activity, int index, TextView label, TextView detail, boolean unread, int count) {
        this.activity = activity;
        this.index = index;
        this.label = label;
        this.detail = detail;
        this.unread = unread;
        this.count = count;
    }

    @Override
    public final void onClick(View view) {
        // Every value is fixed at construction, so the handler gets the index, flag and count from
        // when the listener was made, not whatever they are at click time.
        MainActivity.onAlertRowClick(this.activity, this.index, this.label, this.detail, this.unread, this.count, view);
    }
}
