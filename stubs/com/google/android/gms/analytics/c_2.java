// Stand-in for Google Analytics' GoogleAnalytics (obfuscated name c_2): a(Context) getInstance,
// b() newTracker. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class c_2 {
    private static c_2 instance;

    private c_2() {
    }

    public static synchronized c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public g b() {
        return new g();
    }
}
