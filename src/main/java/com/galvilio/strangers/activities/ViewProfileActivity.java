/*
 * Shows another user's profile built only from the launching intent's extras: name, gender, age,
 * an avatar loaded with Glide, distance, and location with a flag. The distance and location logic
 * follows DistanceLocationRunnable. Unlike that class, it accepts missing (null) extras, and it
 * shows "unknown" for a negative distance instead of hiding the field. Everything is filled once
 * in onCreate, and the home button acts as back.
 */
package com.galvilio.strangers.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galvilio.strangers.R;
import com.galvilio.strangers.data.GenderFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import util.log.AppLog;

/**
 * This activity is used to display another user's profile to the current user
 */
public class ViewProfileActivity extends BaseActivity {
    @Override
    protected final int getLayoutId() {
        return R.layout.participant_profile_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity title bar
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setTitle(R.string.profile_title);
        }

        // Try to fill in all the details about the participant. Use the intent attributes that were passed in.
        String firstName = getIntent().getStringExtra("firstName");
        TextView nameView = findViewById(R.id.nameText);
        // A missing or empty name falls back to the anonymous string.
        nameView.setText(firstName == null || firstName.isEmpty() ? getString(R.string.anonymous) : firstName);

        // A missing gender extra reads as 0 and is still passed to GenderFormatter.
        byte gender = getIntent().getByteExtra("gender", (byte) 0);
        TextView genderView = findViewById(R.id.genderText);
        genderView.setText(GenderFormatter.format(gender));

        byte age = getIntent().getByteExtra("age", (byte) 0);
        TextView ageView = findViewById(R.id.ageText);
        // Only 0, including a missing extra, shows the unknown text; a negative byte is printed as
        // a number, e.g. "-5".
        ageView.setText(age != 0 ? Byte.toString(age) : getString(R.string.unknown));

        // Load the avatar
        String avatar = getIntent().getStringExtra("avatar");
        RequestManager glide = Glide.with(this);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().e().g();
        // Without an avatar URL, the bundled default image is loaded through the same Glide
        // request, so both cases share the request options.
        if (avatar == null || avatar.isEmpty()) {
            glide.load(Integer.valueOf(R.drawable.avatar_default_unknown)).apply(options).into((ImageView) findViewById(R.id.avatarImage));
        } else {
            options.b();
            glide.load(avatar).apply(options).into((ImageView) findViewById(R.id.avatarImage));
        }

        // Get distance/location
        // Passed as an int; an absent extra reads as -1, shown as unknown.
        int distance = getIntent().getIntExtra("distance", -1);
        String countryCode = getIntent().getStringExtra("countryCode");
        String city = getIntent().getStringExtra("city");

        // Start the displaying of the data
        AppLog.info("displayLocation");

        // Set the distance and location fields
        long km = distance;
        TextView distanceTextView = findViewById(R.id.distanceText);
        // For example, 5 km shows as round(3.10685) = 3 mi when the default locale's country is
        // the US, and as 5 km otherwise; 0 to 2 shows the "close" text.
        if (km >= 0) {
            if (km >= 3) {
                Locale locale = Locale.getDefault();
                String iso3Country = "";
                try {
                    // If the locale has no three-letter country code, iso3Country stays empty and
                    // kilometres are used.
                    iso3Country = locale.getISO3Country();
                } catch (MissingResourceException e) {
                    // Ignore
                }

                // Format the distance depending on region
                if (iso3Country.equalsIgnoreCase(Locale.US.getISO3Country())) {
                    long mi = Math.round(km * 0.62137);
                    distanceTextView.setText(String.format(this.getResources().getString(R.string.profile_distance_mi), mi));
                } else {
                    distanceTextView.setText(String.format(this.getResources().getString(R.string.profile_distance_km), km));
                }
            } else {
                distanceTextView.setText(R.string.profile_distance_close);
            }
        } else {
            // A negative distance, including a missing extra (read as −1), stays visible as
            // "unknown".
            distanceTextView.setText(R.string.unknown);
        }

        TextView locationTextView = findViewById(R.id.locationText);
        TextView locationHelpText = findViewById(R.id.locationHelpText);
        ImageView flagImageView = findViewById(R.id.locationFlag);
        // Both strings may be null when the extras were not supplied, so they are checked for null
        // before isEmpty.
        if (countryCode != null && !countryCode.isEmpty()) {
            String location;
            // Gives the country's name in the user's language, e.g. "FR" becomes "France" under an
            // English locale.
            Locale countryLocale = new Locale("", countryCode);
            String countryName = countryLocale.getDisplayCountry();

            if (city != null && !city.isEmpty()) {
                location = String.format(this.getResources().getString(R.string.profile_location_city_country), city, countryName);
            } else {
                location = String.format(this.getResources().getString(R.string.profile_location_country), countryName);
            }

            locationTextView.setText(location);
            locationTextView.setVisibility(View.VISIBLE);
            locationHelpText.setVisibility(View.VISIBLE);

            try {
                // The lower-cased code forms the asset path, e.g. "FR" opens flags/fr.png;
                // Locale.US keeps the result the same in every device language.
                InputStream ims = this.getAssets().open("flags/" + countryCode.toLowerCase(Locale.US) + ".png");
                Drawable drawable = Drawable.createFromStream(ims, null);
                flagImageView.setImageDrawable(drawable);
                ims.close();

                flagImageView.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                // If the flag asset is missing, only the flag is hidden and the location text
                // stays visible.
                flagImageView.setVisibility(View.GONE);
                AppLog.warning("Failed to set flag. " + e.toString());
            }

        } else {
            locationTextView.setVisibility(View.INVISIBLE);
            locationHelpText.setVisibility(View.INVISIBLE);
            // With no country, the text views are hidden but keep their space, and the flag is
            // cleared and removed from the layout.
            flagImageView.setImageDrawable(null);
            flagImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Action bar home button
            case android.R.id.home:
                // The action bar's home (up) button behaves exactly like back.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
