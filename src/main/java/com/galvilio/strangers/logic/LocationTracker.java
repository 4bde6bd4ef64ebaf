/*
 * Keeps the last location from the listener classes and reports changes. updateLocation accepts a
 * fix only if its coordinates differ from the stored ones and it is not a "server" fix replacing
 * an existing one. An accepted fix is stored, sent as a "locationUpdate" event unless its provider
 * is "server", and then announced through app.onLocationUpdated.
 */
package com.galvilio.strangers.logic;

import android.location.Location;

import com.galvilio.strangers.App;

import util.log.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationTracker {

    public App app;

    public com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    public Location lastLocation;

    public boolean listening = false;

    public LocationTracker(App app) {
        this.app = app;
    }

    public final void updateLocation(Location location) {

        AppLog.debug(String.format("Received new %s location: %s", location.getProvider(),
                location.toString()));

        // Check if there is an update
        if ((lastLocation == null ||
                location.getLatitude() != lastLocation.getLatitude() ||
                location.getLongitude() != lastLocation.getLongitude()) &&
                // Do not override device location with server location
                !(location.getProvider().equals("server") && lastLocation != null)) {

            // Example: with a device fix stored, a server fix at new coordinates is dropped. With
            // nothing stored, a server fix is kept but only announced locally. Equal coordinates
            // are always dropped.
            lastLocation = location;

            AppLog.info(String.format("Set new %s location: %s", location.getProvider(), location.toString()));

            sendLocationUpdate();
            app.onLocationUpdated();

        }
    }

    /**
     * Tells the app the location may have changed, whether or not a new fix came in.
     */
    public final void notifyLocationUpdated() {
        app.onLocationUpdated();
    }

    public final void sendLocationUpdate() {
        JSONObject fields = new JSONObject();
        Location location = app.locationTracker.lastLocation;

        // Only send if location is not null or server generated
        if (location == null || location.getProvider().equals("server")) return;

        try {
            // The session id is taken at send time, so it follows the current connection.
            fields.put("sessionIdentifier", app.connection.sessionIdentifier);

            fields.put("latitude", location.getLatitude());
            fields.put("longitude", location.getLongitude());
            fields.put("provider", location.getProvider());

        } catch (JSONException e) {
            AppLog.exception(e);
            // On a JSON failure nothing is emitted.
            return;
        }

        app.connection.emit("locationUpdate", fields);
    }
}
