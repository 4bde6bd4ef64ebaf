// Stand-in for Play services' GoogleApiAvailability (obfuscated name c_2): a() getInstance,
// a(Context) isGooglePlayServicesAvailable, which always answers 0 (SUCCESS).
package com.google.android.gms.common;

import android.content.Context;

public final class c_2 {
    private static final c_2 instance = new c_2();

    private c_2() {
    }

    public static c_2 a() {
        return instance;
    }

    public int a(Context context) {
        return 0;
    }
}
