/*
 * Adapts the platform LocationListener to LocationTracker. Each non-null fix goes to
 * updateLocation, which drops repeated coordinates and server fixes that would replace a stored
 * one. Status and provider changes are only logged.
 */
package com.galvilio.strangers.logic;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import util.log.AppLog;

import java.util.Locale;

public final class LocationUpdateListener implements LocationListener {
    final LocationTracker locationTracker;

    public LocationUpdateListener(LocationTracker tracker) {
        locationTracker = tracker;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // updateLocation calls getProvider on the fix, so a null fix must stop here.
        if (location == null) {
            AppLog.warn("Received null location from location listener");
        } else {
            locationTracker.updateLocation(location);
        }
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // status is the provider status code, formatted as a plain integer.
        AppLog.debug(String.format(Locale.getDefault(), "Location status changed: %s %d", provider, status));
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
        AppLog.info(String.format(Locale.getDefault(), "Location receiving from %s is enabled", provider));
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
        AppLog.info(String.format(Locale.getDefault(), "Location receiving from %s is disabled", provider));
    }
}
