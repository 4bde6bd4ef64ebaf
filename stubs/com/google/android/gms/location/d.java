// Stand-in for Play services' LocationServices (obfuscated name d): a(Context)
// getFusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public final class d {
    private d() {
    }

    public static b a(Context context) {
        return new b(context);
    }
}
