// Stand-in for Google Mobile Ads' AdSize.
package com.google.android.gms.ads;

/**
 * Holds only a name with no width or height, unlike the real class.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
