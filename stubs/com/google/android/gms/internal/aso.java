// Stand-in for Mobile Ads' internal settings-manager creation task (obfuscated name aso), which
// here is also the settings manager: a() initialize, a(String, m) fetch the app settings. There
// is no ads service, so both only log.
package com.google.android.gms.internal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class aso {
    public aso(asj factory, Context context) {
    }

    public void a() {
        Log.i("Ads", "Mobile ads initialized (no ads service)");
    }

    public void a(String applicationId, ObjectWrapper callback) {
        Log.i("Ads", "No app settings to fetch for " + applicationId);
    }
}
