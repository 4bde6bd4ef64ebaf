// Stand-in for Google Mobile Ads' AdSize (obfuscated name d_2); g is SMART_BANNER.
package com.google.android.gms.ads;

public final class d_2 {
    public static final d_2 g = new d_2("SMART_BANNER");

    private final String name;

    private d_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
