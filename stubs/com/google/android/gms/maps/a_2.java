// Stand-in for Google Maps' CameraUpdate (obfuscated name a_2): a camera target and zoom. The real
// class wraps its data in field a; here the update is its own wrapper.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class a_2 {
    public final a_2 a = this;
    final LatLng target;
    final float zoom;

    a_2(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
