// Stand-in for Firebase Crash Reporting's FirebaseCrash.
// Nothing is uploaded; both go to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "Reported", t);
    }
}
