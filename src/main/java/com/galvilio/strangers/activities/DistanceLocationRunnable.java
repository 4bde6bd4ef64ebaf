/*
 * Fills the search card's distance, location and flag views for a matched partner, and is posted
 * to the UI thread by SearchActivity.displayPartnerLocation. The distance is hidden when negative,
 * shown as "close" below 3, and otherwise given in miles when the default locale's country is the
 * US and in kilometres elsewhere. The location line uses the country's display name, with the city
 * when there is one, and the flag image is loaded from assets by country code.
 */
package com.galvilio.strangers.activities;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvilio.strangers.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import util.log.AppLog;

/**
 * This Runnable sets the distance to display in a nice formatted way
 */
public final class DistanceLocationRunnable implements Runnable {
    final SearchActivity activity;
    /**
     * Negative values mean the distance is unknown.
     */
    final int distance;
    final String countryCode;
    final String city;

    public DistanceLocationRunnable(SearchActivity activity, int distance, String countryCode, String city) {
        this.activity = activity;
        this.distance = distance;
        this.countryCode = countryCode;
        this.city = city;
    }

    @Override
    public final void run() {
        // Set the distance and location fields
        long km = distance;
        TextView distanceTextView = activity.findViewById(R.id.distanceText);
        // INVISIBLE keeps the view's space in the layout, so the card keeps its shape when the
        // distance is unknown.
        if (km >= 0) {
            // Distances of 0, 1 or 2 show the "close" text instead of a number.
            if (km >= 3) {
                Locale locale = Locale.getDefault();
                String iso3Country = "";
                try {
                    // getISO3Country throws MissingResourceException when the locale has no
                    // three-letter code; iso3Country then stays empty, does not match the US code,
                    // and the kilometre branch is used.
                    iso3Country = locale.getISO3Country();
                } catch (MissingResourceException e) {
                    // Ignore
                }

                // Format the distance depending on region
                if (iso3Country.equalsIgnoreCase(Locale.US.getISO3Country())) {
                    // Converts kilometres to miles and rounds to the nearest whole mile, e.g. 10
                    // km × 0.62137 = 6.2137, which becomes 6 mi.
                    long mi = Math.round(km * 0.62137);
                    distanceTextView.setText(String.format(activity.getResources().getString(R.string.profile_distance_mi), mi));
                } else {
                    // km is a long, so the profile_distance_km format string must accept an
                    // integer argument.
                    distanceTextView.setText(String.format(activity.getResources().getString(R.string.profile_distance_km), km));
                }
            } else {
                distanceTextView.setText(R.string.profile_distance_close);
            }
            distanceTextView.setVisibility(View.VISIBLE);
        } else {
            distanceTextView.setVisibility(View.INVISIBLE);
        }

        TextView locationTextView = activity.findViewById(R.id.locationText);
        TextView locationHelpText = activity.findViewById(R.id.locationHelpText);
        ImageView flagImageView = activity.findViewById(R.id.locationFlag);
        // countryCode and city must not be null here, because isEmpty is called on them directly.
        if (!countryCode.isEmpty()) {
            String location;
            // A Locale with an empty language and only a country gives the country's name in the
            // user's language, e.g. "DE" becomes "Germany" under an English default locale.
            Locale countryLocale = new Locale("", countryCode);
            String countryName = countryLocale.getDisplayCountry();

            if (!city.isEmpty()) {
                location = String.format(activity.getResources().getString(R.string.profile_location_city_country), city, countryName);
            } else {
                location = String.format(activity.getResources().getString(R.string.profile_location_country), countryName);
            }

            locationTextView.setText(location);
            locationTextView.setVisibility(View.VISIBLE);
            locationHelpText.setVisibility(View.VISIBLE);

            try {
                // The code is lower-cased with Locale.US so the asset name does not depend on the
                // device language, e.g. "DE" opens flags/de.png.
                InputStream ims = activity.getAssets().open("flags/" + countryCode.toLowerCase(Locale.US) + ".png");
                Drawable drawable = Drawable.createFromStream(ims, null);
                flagImageView.setImageDrawable(drawable);
                ims.close();

                flagImageView.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                flagImageView.setVisibility(View.GONE);
                AppLog.warning("Failed to set flag. " + e.toString());
            }
        } else {
            locationTextView.setVisibility(View.INVISIBLE);
            locationHelpText.setVisibility(View.INVISIBLE);
            // The drawable is cleared so a previous partner's flag cannot remain in the view.
            flagImageView.setImageDrawable(null);
            flagImageView.setVisibility(View.GONE);
        }
    }
}
