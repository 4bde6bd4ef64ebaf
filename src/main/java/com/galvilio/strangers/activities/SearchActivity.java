/*
 * Screen shown while the user waits to be paired. onCreate registers for the map, then initSearch
 * resets the UI, may show an interstitial ad first, and calls performSearch. performSearch builds
 * a JSON request from the filter settings and emits "discoverSearch" on the shared Connection.
 * Matches come back through displayPartnerProfile, displayPartnerLocation and
 * displayPartnerPosition, each of which posts a Runnable to the UI thread. onPause stops the chat
 * unless skipPauseCleanup is set, an ad is showing, or a chat has started, so code that leaves the
 * screen on purpose must set the flag or the ad state first.
 */
package com.galvilio.strangers.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.galvilio.strangers.AdConfig;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ads.InterstitialAdHelper;
import com.galvilio.strangers.ads.ShowInterstitialRunnable;
import com.galvilio.strangers.model.CountryEntry;
import com.galvilio.strangers.model.FilterSettings;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.logic.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.log.AppLog;

/**
 * This activity is shown to the user when in 'SEARCH' mode.
 * <p/>
 * In this state they are waiting to be paired with another user for chatting.
 */
public class SearchActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Null until the map-ready callback onMapReady assigns it, so code in this class checks it before
     * each use.
     */
    public GoogleMap googleMap;
    /**
     * When set, the next onPause only resets this flag instead of stopping the chat.
     */
    public boolean skipPauseCleanup;

    /**
     * Assigned in onCreate; ConnectingStatusRunnable also writes to it through app.searchActivity.
     */
    public TextView statusText;
    private Connection connection;
    /**
     * Keeps the showing flag, the searchCount between ads and the pending search callback used by
     * initSearch and onPause.
     */
    private InterstitialAdHelper adHelper;

    @Override
    protected final int getLayoutId() {
        return R.layout.search_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance with the app so other classes can reach it as
        // app.searchActivity; onDestroy unregisters it by passing false.
        app.updateActivity(App.ActivityIdentifier.searchActivity, this, true);
        // adHelper must exist before initSearch runs below, because initSearch reads
        // adHelper.showing first.
        adHelper = new InterstitialAdHelper(this);
        connection = app.connection;

        statusText = (TextView) findViewById(R.id.statusText);
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(app.adRequest);

        // Register for the map; the callback is queued until the map exists
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Throws when called off the main thread.
        Preconditions.checkMainThread("getMapAsync must be called on the main thread.");
        SupportMapFragment.b_2 mapHolder = mapFragment.a;
        if (mapHolder.a != null) {
            mapHolder.a.a(this);
        } else {
            mapHolder.d_4.add(this);
        }

        // Runs once at creation; onNewIntent runs it again when an existing instance is brought
        // back.
        initSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A flag left set from an earlier transition is cleared, so only a flag set after resuming
        // skips the next pause cleanup.
        skipPauseCleanup = false;
        // The screen stays on while searching; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.info("onNewIntent");
        super.onNewIntent(intent);

        skipPauseCleanup = false;
        initSearch();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (googleMap != null) {
            googleMap.a();
        }

        // The checks below run in this order: a set skipPauseCleanup wins even when finishing, and
        // is reset for the next time. Otherwise, a finishing activity always stops the chat.
        // Otherwise, the chat stops unless an interstitial is showing or the state is already
        // CHAT.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Do we want to cleanup this time round?
        if (skipPauseCleanup)
            skipPauseCleanup = false;
            // The activity is finishing
        else if (isFinishing())
            app.chatManager.stopChat(false);
            // Stay in the chat while an interstitial ad is showing or a chat has started
        else if (!adHelper.showing && app.chatManager.state != ChatManager.ChatState.CHAT)
            app.chatManager.stopChat(false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the app no longer hands out this instance.
        app.updateActivity(App.ActivityIdentifier.searchActivity, this, false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The chat is stopped before the default back handling leaves the screen.
        app.chatManager.stopChat(false);
        super.onBackPressed();
    }

    /**
     * Initiates a search for another user to connect to.
     */
    private void initSearch() {
        AppLog.info("init");
        // If we are showing advertising activity, don't try to init
        if (adHelper.showing) {
            return;
        }

        // initSearch only works in the SEARCH state. For example, an onNewIntent that arrives
        // after a chat has started changes nothing.
        if (app.chatManager.state != ChatManager.ChatState.SEARCH) {
            AppLog.warning("Tried to init searchActivity while not in search state");
            return;
        }

        // Reset the UI to the loading state
        AppLog.info("ResetUI");
        // The reset is posted with runOnUiThread, so initSearch may be called from a background
        // thread. It hides the card that SearchDetailsRunnable shows again later.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Set the title to "Discover"
                if (SearchActivity.this.getDelegate().getSupportActionBar() != null) {
                    SearchActivity.this.getDelegate().getSupportActionBar().setTitle(R.string.menu_discover);
                }

                statusText.setText(R.string.status_loading);
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                // This inner call is already on the UI thread, so runOnUiThread runs it at once
                // rather than queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (googleMap != null) {
                            googleMap.a();
                        }
                    }
                });
            }
        });

        // Search right away when flagged, otherwise an interstitial ad may be shown first
        if (app.isInitialized) {
            // The flag is consumed, so only the first search after it is set skips the ad logic;
            // later searches count toward the interstitial.
            app.isInitialized = false;
            performSearch();
        } else {
            Runnable searchCallback = new Runnable() {
                @Override
                public void run() {
                    AppLog.info("Callback called. pre-performSearch");
                    performSearch();
                }
            };
            if (!AdConfig.interstitialEnabled) {
                AppLog.info("Skipping interstitial ad");
                // With interstitials disabled, the search runs at once on the current thread.
                searchCallback.run();
            } else {
                // The number of searches between ads depends on the user's gender
                int interval = AdConfig.interstitialInterval;
                // Without an activity or a profile, or with a gender other than male or female,
                // the default interval is kept.
                if (adHelper.activity != null) {
                    JSONObject profile = ((App) adHelper.activity.getApplication()).connection.profile;
                    if (profile != null) {
                        String gender = profile.optString("gender", "unknown");
                        if (gender.equals("male")) {
                            interval = AdConfig.interstitialIntervalMale;
                        } else if (gender.equals("female")) {
                            interval = AdConfig.interstitialIntervalFemale;
                        }
                    }
                }
                // The count rises before the test. With an interval of 3, searches 1 and 2 go
                // straight through and search 3 shows the ad if one is loaded. If no ad is loaded,
                // the count keeps growing, and the first later search with a loaded ad shows it
                // because of the >= test. An interval of 0 or less never shows ads.
                adHelper.searchCount++;
                if (interval > 0 && adHelper.searchCount >= interval && adHelper.interstitial.a.isLoaded()) {
                    AppLog.info("Showing interstitial ad");
                    adHelper.searchCount = 0;
                    // showing is set before posting, so onPause keeps the chat alive while the ad
                    // is up and initSearch returns early.
                    adHelper.showing = true;
                    // The search is not run here; it is kept in pendingCallback while the ad is
                    // shown after a 2000 ms delay.
                    adHelper.pendingCallback = searchCallback;
                    new Handler(Looper.getMainLooper()).postDelayed(new ShowInterstitialRunnable(adHelper), 2000L);
                } else {
                    AppLog.info("User not ready for interstitial ad");
                    searchCallback.run();
                }
            }
        }
    }

    /**
     * Sends the search request to the server.
     */
    final void performSearch() {
        AppLog.info("performSearch");

        // Only the status text update is posted; the request below is sent on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                statusText.setText(R.string.status_searching);
            }
        });

        // This anonymous Runnable is run directly, not posted, so the request is built and emitted
        // synchronously by the caller.
        new Runnable() {
            @Override
            public final void run() {
                Connection searchConnection = connection;
                AppLog.info("Called sendSearch");
                // The state is checked again because performSearch can run later from an ad
                // callback or an error dialog, after the state has changed.
                if (searchConnection.app.chatManager.state != ChatManager.ChatState.SEARCH) {
                    AppLog.warning("Called sendSearch but chat state isn't in search");
                    return;
                }

                // Build the search request from the user's filter settings
                JSONObject request = new JSONObject();
                try {
                    // The request has this shape: {"sessionIdentifier":…,
                    // "chatTypes":["video","text"], "distance":…, "ages":{"min":…,"max":…},
                    // "forceCountries":["DE"], "blockCountries":[]}.
                    request.put("sessionIdentifier", searchConnection.sessionIdentifier);
                    FilterSettings filter = searchConnection.app.settings.localStore;
                    // If both chat types are disabled, an empty array is sent.
                    JSONArray chatTypes = new JSONArray();
                    if (filter.videoChatEnabled) {
                        chatTypes.put("video");
                    }
                    if (filter.textChatEnabled) {
                        chatTypes.put("text");
                    }
                    request.put("chatTypes", chatTypes);
                    request.put("distance", filter.distance);
                    JSONObject ages = new JSONObject();
                    ages.put("min", filter.minAge);
                    ages.put("max", filter.maxAge);
                    request.put("ages", ages);
                    List<String> forceCountries = new ArrayList<>();
                    List<String> blockCountries = new ArrayList<>();
                    // A country flagged both forced and blocked appears in both lists. Codes are
                    // upper-cased with Locale.US, e.g. "de" becomes "DE".
                    for (CountryEntry country : filter.countries) {
                        if (country.forced) {
                            forceCountries.add(country.code.toUpperCase(Locale.US));
                        }
                        if (country.blocked) {
                            blockCountries.add(country.code.toUpperCase(Locale.US));
                        }
                    }
                    request.put("forceCountries", new JSONArray(forceCountries));
                    request.put("blockCountries", new JSONArray(blockCountries));
                } catch (JSONException ex) {
                    // A JSON error logs and returns without emitting, so no request is sent for
                    // this attempt.
                    AppLog.logException(ex);
                    return;
                }
                searchConnection.emit("discoverSearch", request);
            }
        }.run();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change handled here reloads the ad banner.
        reloadAdView();
    }

    /**
     * Called when the map is ready; centers it on the user's last known location.
     */
    @Override
    public final void onMapReady(GoogleMap map) {
        // Assigned first so displayPartnerPosition, onPause and the UI reset can use the map from
        // now on.
        googleMap = map;

        // Set the default map zoom level around user and center them
        Location location = ((App) getApplication()).locationTracker.lastLocation;
        // Without a last known location, the camera is left unchanged; otherwise it centres on the
        // user at zoom 8.
        if (location != null) {
            com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 8f);
            try {
                map.a.a(update.a);
            } catch (RemoteException ex) {
                // RemoteException is rethrown unchecked, as in CameraMoveRunnable.
                throw new RuntimeRemoteException(ex);
            }
        }

        map.a(com.google.android.gms.maps.model.b_2.a(this));
    }

    /**
     * Shows the partner's gender and age on the card; called by Connection on chatStart.
     */
    public final void displayPartnerProfile(byte gender, byte age) {
        // Posting to the UI thread lets Connection call this from any thread.
        runOnUiThread(new SearchDetailsRunnable(this, gender, age));
    }

    /**
     * Shows the partner's distance, location text and flag.
     */
    public final void displayPartnerLocation(int distance, String countryCode, String city) {
        // DistanceLocationRunnable requires non-null countryCode and city.
        runOnUiThread(new DistanceLocationRunnable(this, distance, countryCode, city));
    }

    /**
     * Moves the map to the partner's position, zoomed out further the farther away they are. Skipped
     * until the map is ready.
     */
    public final void displayPartnerPosition(double latitude, double longitude, int distance) {
        // Positions that arrive before the map is ready are dropped, not queued.
        if (googleMap == null) {
            return;
        }
        // The zoom is 14 − log2(distance + 1), clamped to the range 3 to 12, and is 8 when the
        // distance is unknown (negative). For example, distance 7 gives 14 − 3 = 11, distance 1023
        // gives 14 − 10 = 4, distance 0 gives 14, clamped to 12, and distance 100000 gives about
        // −2.6, clamped to 3.
        float zoom = distance < 0 ? 8f : Math.max(3f, Math.min(12f, 14f - (float) (Math.log(distance + 1) / Math.log(2))));
        com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        // The update is built on the calling thread and applied on the UI thread.
        runOnUiThread(new CameraMoveRunnable(this, update));
    }

    /**
     * A blocking dialog used to display a generic error message to the user.
     */
    public final void showErrorDialog(final String message) {
        // Unlike ErrorDialogRunnable, which resends the search, every way of closing this dialog
        // stops the chat.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog dialog = new AlertDialog.Builder(SearchActivity.this).create();
                String title = null;
                if (title != null) {
                    dialog.setTitle(title);
                }
                dialog.setMessage(message);
                dialog.setCancelable(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with back or an outside touch stops the chat, like the "go
                        // back" button.
                        app.chatManager.stopChat(false);
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, SearchActivity.this.getResources().getString(R.string.goback), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        app.chatManager.stopChat(false);
                    }
                });

                // The positive button also opens the disclaimer, but only when a home activity is
                // currently registered with the app.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, SearchActivity.this.getResources().getString(R.string.action_community_guidelines), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        app.chatManager.stopChat(false);
                        if (app.homeActivity != null) {
                            app.homeActivity.viewDisclaimer(null);
                        }
                    }
                });

                dialog.show();
            }
        });
    }
}
