// Stand-in for Mobile Ads' internal settings-fetched callback (obfuscated name aus); no settings
// are ever fetched, so it is never called.
package com.google.android.gms.internal;

import android.content.Context;

public final class aus {
    public aus(aur settingManager, Context context) {
    }
}
