/*
 * Shows retry feedback on LaunchActivity: the progressStatus text is set to the retrying message
 * on the UI thread, then a short toast appears whose text depends on whether a ready connection
 * was lost or connecting failed.
 */
package com.galvilio.strangers.activities;

import android.widget.TextView;
import android.widget.Toast;

import com.galvilio.strangers.R;
import com.galvilio.strangers.util.AppUtils;

public final class RetryStatusRunnable implements Runnable {

    final LaunchActivity activity;
    final boolean connectionLost;

    public RetryStatusRunnable(LaunchActivity activity, boolean connectionLost) {
        this.activity = activity;
        this.connectionLost = connectionLost;
    }

    public final void run() {
        final LaunchActivity activity = this.activity;
        // The string is resolved before posting, so the UI-thread Runnable only has to set the
        // text.
        final String status = this.activity.getResources().getString(R.string.status_retrying_connection);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) activity.findViewById(R.id.progressStatus)).setText(status);
            }
        });
        // true selects error_connection_lost and false selects error_connection_failed; this call
        // runs on the thread that called run, not inside the posted Runnable.
        AppUtils.showToast(this.activity, connectionLost ? R.string.error_connection_lost : R.string.error_connection_failed, Toast.LENGTH_SHORT);
    }
}
