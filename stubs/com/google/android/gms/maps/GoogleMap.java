// Stand-in for Google Maps' GoogleMap. It draws nothing; it keeps the camera
// position. The real class sends camera moves through an internal delegate in field a; here the
// map is its own delegate: a.a(update) moveCamera, a.b(update) animateCamera (applied at once).
// a() is clear (there are no markers to remove), a(model.b_2) setMapStyle, a(callback) hands the
// map to an OnMapReadyCallback on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public final GoogleMap a = this;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private com.google.android.gms.maps.model.b_2 style;

    GoogleMap() {
    }

    public void a() {
    }

    public void a(CameraUpdate update) throws RemoteException {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void b(CameraUpdate update) throws RemoteException {
        a(update);
    }

    public boolean a(com.google.android.gms.maps.model.b_2 style) {
        this.style = style;
        return true;
    }

    public void a(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
            }
        });
    }

    @Override
    public String toString() {
        return "GoogleMap(" + cameraTarget + ", zoom " + cameraZoom + ")";
    }
}
