// Stand-in for Play services' Preconditions.
package com.google.android.gms.common.internal;

import android.os.Looper;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkMainThread(String errorMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
