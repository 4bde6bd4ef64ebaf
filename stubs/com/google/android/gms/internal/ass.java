// Stand-in for Mobile Ads' internal client-api holder (obfuscated name ass): b() gives the
// client-api factory.
package com.google.android.gms.internal;

public final class ass {
    private static final asj factory = new asj();

    private ass() {
    }

    public static asj b() {
        return factory;
    }
}
