// Stand-in for the Play services location call object (obfuscated name j) that the app passes to
// FusedLocationProviderClient.a (getLastLocation); it carries nothing.
package com.google.android.gms.location;

public final class j {
    public j() {
    }
}
