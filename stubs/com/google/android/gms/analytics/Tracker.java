// Stand-in for Google Analytics' Tracker. There is no network, so each hit is only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "Hit: " + hit);
    }
}
