/*
 * Uploads the Firebase messaging token over the app connection as a "userFCMToken" event, first
 * from the constructor. It records a failed emit so retryTokenUploadIfNeeded can send again.
 */
package com.galvilio.strangers.logic;

import com.google.firebase.iid.FirebaseInstanceId;
import com.galvilio.strangers.App;

import util.log.AppLog;

import org.json.JSONObject;

public final class PushTokenSender {

    private App app;
    public String token;

    /**
     * Set only after an emit that returned false; the next successful send clears it.
     */
    boolean tokenPending;

    public PushTokenSender(App app) {
        this.app = app;

        // Try to retrieve from Firebase
        token = FirebaseInstanceId.getInstance().getToken();
        sendToken();
    }

    /**
     * Sends the token again if the last attempt failed.
     */
    public final void retryTokenUploadIfNeeded() {
        if (tokenPending)
            sendToken();
    }

    public final void sendToken() {

        if(token != null) {
            JSONObject fields = new JSONObject();
            try {
                fields.put("token", token);
            } catch (Exception e) {
                AppLog.exception(e);
                return;
            }

            // The boolean returned by emit is taken as success.
            tokenPending = !(app.connection.emit("userFCMToken", fields));
            if (!tokenPending)
                AppLog.info("Sent FCM token");
            else
                AppLog.warn("Failed to send FCM token");
        }
    }
}
