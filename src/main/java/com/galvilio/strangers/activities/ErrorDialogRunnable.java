/*
 * Shows a cancelable alert with the given message and no title. Pressing the acknowledge button
 * and cancelling the dialog both call SearchActivity.performSearch, so every way of closing the
 * dialog sends a new search request.
 */
package com.galvilio.strangers.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.galvilio.strangers.R;

public final class ErrorDialogRunnable implements Runnable {
    private final SearchActivity activity;
    private final String title;
    private final String message;

    public ErrorDialogRunnable(SearchActivity activity, String message) {
        this.activity = activity;
        // The only constructor sets the title to null.
        this.title = null;
        this.message = message;
    }

    @Override
    public final void run() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(true);

        // Cancelling with back or an outside touch retries the search the same way the button
        // does; cancel does not pass through the click listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                activity.performSearch();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.acknowledge), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the search is resent.
                dialog.dismiss();
                activity.performSearch();
            }
        });
        dialog.show();
    }
}
