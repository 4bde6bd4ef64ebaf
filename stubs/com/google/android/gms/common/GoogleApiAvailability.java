// Stand-in for Play services' GoogleApiAvailability: isGooglePlayServicesAvailable always answers 0
// (SUCCESS).
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Unlike the library, never checks the installed Play services.
        return 0;
    }
}
