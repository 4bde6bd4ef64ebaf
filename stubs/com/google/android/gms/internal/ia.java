// Stand-in for Mobile Ads' internal logger (obfuscated name ia): c(String, Throwable) logs an
// error.
package com.google.android.gms.internal;

import android.util.Log;

public final class ia {
    private ia() {
    }

    public static void c(String message, Throwable t) {
        Log.e("Ads", message, t);
    }
}
