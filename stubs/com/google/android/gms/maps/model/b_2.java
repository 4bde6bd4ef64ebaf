// Stand-in for Google Maps' MapStyleOptions (obfuscated name b_2): a(Context) loads the app's map
// style. The stand-in map draws nothing, so the style holds nothing.
package com.google.android.gms.maps.model;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static b_2 a(Context context) {
        return new b_2();
    }
}
