package com.galvilio.strangers.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import timber.log.Timber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Independent static helpers: listing one locale per country, reading JSON strings and dates with
 * fallbacks, parsing ISO timestamps, showing toasts from any thread, and converting dp to pixels.
 */
public final class AppUtils {

    /**
     * Keeps the first locale seen for each two-letter country code that has a non-empty display
     * name, in getAvailableLocales order; en_US and es_US yield only whichever comes first.
     */
    public static List<Locale> listCountryLocales() {
        List<Locale> localeList = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        List<String> countries = new ArrayList<>();

        for (Locale locale : locales) {
            if (locale.getDisplayCountry() == null) continue;
            String country = locale.getCountry();

            if (locale.getDisplayCountry().length() == 0 ||
                country == null || country.length() != 2 || countries.contains(country)) continue;

            countries.add(country);
            localeList.add(locale);
        }
        return localeList;
    }

    public static String optString(JSONObject json, String name) {
        // Both a missing key and an explicit JSON null give "", and a string such as "abc" is
        // returned as is.
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    public static String optStringOr(JSONObject json, String name, String fallback) {
        return json.isNull(name) ? fallback : json.optString(name, fallback);
    }

    public static Date optDate(JSONObject json, String name) {
        Date date = null;
        // A missing key gives "", so the result is a null Date rather than an exception.
        String dateStr = json.optString(name, "");
        if (dateStr != null && !dateStr.isEmpty()) {
            date = parseDate(dateStr);
        }
        return date;
    }

    private static Date parseDate(String date) {
        Date dateObj = null;
        try {
            // A "Z" zone designator is replaced with an explicit +00:00 offset before parsing
            final String normalizedDate = date.replace("Z", "+00:00");
            // Pattern XXX takes an ISO 8601 offset such as +00:00; the format instance is built
            // per call because SimpleDateFormat is not thread-safe.
            dateObj = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                .parse(normalizedDate);
        }
        catch (ParseException e) {
            // The parse failure is passed to Timber.v and null is returned instead of throwing.
            Timber.v(e);
        }
        return dateObj;
    }

    public static void showToast(final Context context, final int message, final int duration) {
        // Posting to the main looper lets callers on any thread ask for a toast, and the toast
        // appears later on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    Timber.w("Tried to showToast with invalid context");
                    return;
                }
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public static float dpToPx(Context context, float dp) {
        // Scales by screen density: 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, context.getResources().getDisplayMetrics());
    }
}
