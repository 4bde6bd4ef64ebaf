/*
 * Sets the action bar title to the video chat label when chatType is 1, or to the text chat label
 * otherwise, and shows the connecting-to-session status.
 */
package com.galvilio.strangers.activities;

import com.galvilio.strangers.R;

/**
 * This Runnable changes the status message to 'Connecting to session...'
 */
public final class ConnectingStatusRunnable implements Runnable {
    final SearchActivity activity;

    public ConnectingStatusRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.getDelegate().getSupportActionBar() != null) {
            activity.getDelegate().getSupportActionBar().setTitle(activity.app.chatManager.chatSettings.chatType == 1 ? R.string.chat_video : R.string.chat_text);
        }
        // The status view is reached through app.searchActivity, the instance registered with the
        // app, not through the activity passed in.
        activity.app.searchActivity.statusText.setText(R.string.status_loading_connect_session);
    }
}
