// Stand-in for Google Analytics' Tracker (obfuscated name g): a(Map) send. There is no network, so
// each hit is only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class g {
    g() {
    }

    public void a(Map<String, String> hit) {
        Log.i("Analytics", "Hit: " + hit);
    }
}
