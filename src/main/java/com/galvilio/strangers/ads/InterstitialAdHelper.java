package com.galvilio.strangers.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.galvilio.strangers.App;

/**
 * Keeps one interstitial ad loaded for the search screen and counts searches between ads. While an
 * ad is showing, the search waits in pendingCallback; it runs when the ad closes or cannot be shown.
 */
public final class InterstitialAdHelper {
    /**
     * The real unit id is not known; this is the same kind of placeholder as the app id in App.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public final Activity activity;
    public final InterstitialAd interstitial;
    public boolean showing;
    public int searchCount;
    public Runnable pendingCallback;

    public InterstitialAdHelper(Activity activity) {
        this.activity = activity;
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(AD_UNIT_ID);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finishAd();
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only matters while a search is waiting for this ad.
                if (showing) {
                    finishAd();
                }
            }
        });
        loadAd();
    }

    final void loadAd() {
        interstitial.loadAd(((App) activity.getApplication()).adRequest);
    }

    /**
     * Ends the ad pause and runs the waiting search once.
     */
    final void finishAd() {
        showing = false;
        Runnable callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
