// Stand-in for Play services' Preconditions (obfuscated name ac): b(String) checkMainThread.
package com.google.android.gms.common.internal;

import android.os.Looper;

public final class ac {
    private ac() {
    }

    public static void b(String errorMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
