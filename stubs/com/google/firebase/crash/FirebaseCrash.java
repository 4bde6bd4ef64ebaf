// Stand-in for Firebase Crash Reporting's FirebaseCrash: a(String) log, a(Throwable) report.
// Nothing is uploaded; both go to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void a(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void a(Throwable t) {
        Log.e("FirebaseCrash", "Reported", t);
    }
}
