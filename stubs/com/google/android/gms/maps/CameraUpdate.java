// Stand-in for Google Maps' CameraUpdate: a camera target and zoom. The real
// class wraps its data in field a; here the update is its own wrapper.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    public final CameraUpdate a = this;
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
