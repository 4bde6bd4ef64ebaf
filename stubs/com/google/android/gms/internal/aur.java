// Stand-in for Mobile Ads' internal MobileAdsSettingManager (obfuscated name aur), which App
// drives through an inlined MobileAds.initialize: a() getInstance, a the lock, b the settings
// manager (null until initialized).
package com.google.android.gms.internal;

public final class aur {
    public static final Object a = new Object();
    private static aur instance;
    public aso b;

    private aur() {
    }

    public static aur a() {
        synchronized (a) {
            if (instance == null) {
                instance = new aur();
            }
            return instance;
        }
    }
}
