/*
 * Passes a non-null Location from a Play services task to LocationTracker.updateLocation; a null
 * result is only logged.
 */
package com.galvilio.strangers.logic;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import util.log.AppLog;

public final class LocationSuccessListener implements OnSuccessListener {
    final LocationTracker locationTracker;

    public LocationSuccessListener(LocationTracker tracker) {
        locationTracker = tracker;
    }

    @Override
    public final void onSuccess(Object obj) {
        // Any non-Location result would fail this cast.
        Location location = (Location) obj;
        // The guard matters because updateLocation calls getProvider and would throw on null.
        if (location == null) {
            AppLog.warn("Received null location from fused location listener");
        } else {
            locationTracker.updateLocation(location);
        }
    }
}
