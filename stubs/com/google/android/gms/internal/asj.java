// Stand-in for Mobile Ads' internal client-api factory (obfuscated name asj). a(Context, boolean,
// aso) runs a creation task; with no remote ads service the task itself serves as the settings
// manager it creates.
package com.google.android.gms.internal;

import android.content.Context;

public final class asj {
    asj() {
    }

    public static aso a(Context context, boolean remoteOnly, aso task) {
        return task;
    }
}
