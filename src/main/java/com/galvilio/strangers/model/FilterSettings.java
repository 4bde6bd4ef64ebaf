/*
 * Builds the filter settings once from two stores: the scalar filters from shared preferences and
 * the country list from the stored country filters. Nothing is written back here.
 */
package com.galvilio.strangers.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvilio.strangers.App;
import com.galvilio.strangers.db.CountryFilter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's search filters. They are loaded from the "StrangersFilters" preferences and the
 * stored country filters; the screens that change them write them back. distance is in km, 0 for
 * unlimited.
 */
public final class FilterSettings {

    public Context context;

    public boolean videoChatEnabled;
    public boolean textChatEnabled;
    public int distance;
    public byte minAge;
    public byte maxAge;
    public List<CountryEntry> countries = new ArrayList<>();

    public FilterSettings(App app) {
        context = app;

        // Missing keys fall back to both chat types on, distance 0 and ages 16 to 99.
        SharedPreferences settings = context.getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
        videoChatEnabled = settings.getBoolean("filterVideoChatEnabled", true);
        textChatEnabled = settings.getBoolean("filterTextChatEnabled", true);
        distance = settings.getInt("filterActualDistance", 0);
        // Ages are stored as ints and cast to byte here; the defaults 16 and 99 keep their values.
        minAge = (byte) settings.getInt("filterMinAge", 16);
        maxAge = (byte) settings.getInt("filterMaxAge", 99);

        Realm realm = Realm.getDefaultInstance();
        // Each stored filter is copied into a plain CountryEntry so the list can still be read
        // after the realm is closed below.
        for (CountryFilter countryFilter : realm.where(CountryFilter.class).findAll()) {
            CountryEntry country = new CountryEntry();
            country.code = countryFilter.getCode();
            country.forced = countryFilter.isForced();
            country.blocked = countryFilter.isBlocked();
            countries.add(country);
        }
        realm.close();
    }
}
