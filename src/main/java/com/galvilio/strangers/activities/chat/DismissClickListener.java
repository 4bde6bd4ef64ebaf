/*
 * Click listener for the report dialog's cancel button: each click just dismisses the dialog
 * passed to it, leaving the chat and reportReason unchanged.
 */
package com.galvilio.strangers.activities.chat;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final ChatActivity chatActivity;

    private final Dialog dialog;

    DismissClickListener(ChatActivity chatActivity, Dialog dialog) {
        this.chatActivity = chatActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
