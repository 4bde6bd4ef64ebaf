package com.galvilio.strangers.activities.chat;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

// OnClickListener for options in the report Dialog
final class ReportOptionListener implements View.OnClickListener {

    private final ChatActivity chatActivity;

    private final Dialog dialog;

    /**
     * One shared instance for all report options; the pressed option's place in the dialog (1 to 5)
     * is the reason code the report carries.
     */
    ReportOptionListener(ChatActivity chatActivity, Dialog dialog) {
        this.chatActivity = chatActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissed first so the dialog is gone before report runs, which may wait for a video
        // frame.
        dialog.dismiss();

        chatActivity.reportReason = ((ViewGroup) view.getParent()).indexOfChild(view) + 1;
        chatActivity.report();
    }
}
