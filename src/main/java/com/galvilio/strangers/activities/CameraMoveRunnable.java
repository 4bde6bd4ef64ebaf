/*
 * Holds a SearchActivity and a prepared camera update, and applies the update to the activity's
 * map when run. SearchActivity.displayPartnerPosition builds it and posts it with runOnUiThread.
 */
package com.galvilio.strangers.activities;

import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * A Runnable which applies a camera update to the activity's map.
 */
public final class CameraMoveRunnable implements Runnable {
    final SearchActivity activity;
    final com.google.android.gms.maps.CameraUpdate update;

    public CameraMoveRunnable(SearchActivity activity, com.google.android.gms.maps.CameraUpdate update) {
        this.activity = activity;
        this.update = update;
    }

    @Override
    public final void run() {
        // The map is read at run time, not at construction; displayPartnerPosition posts this only
        // after checking googleMap is non-null.
        GoogleMap map = activity.googleMap;
        try {
            map.a.b(update.a);
        } catch (RemoteException ex) {
            // run() cannot declare checked exceptions, so a RemoteException from the map call is
            // rethrown wrapped in the unchecked RuntimeRemoteException.
            throw new RuntimeRemoteException(ex);
        }
    }
}
