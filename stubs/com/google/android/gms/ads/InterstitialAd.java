// Stand-in for Google Mobile Ads' InterstitialAd. It never has an ad: isLoaded() is false,
// a load reports onAdFailedToLoad(3) (no fill) to the listener on the main thread, and show()
// shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    /** The real class answers isLoaded() through an internal manager in field a; here it is itself. */
    public final InterstitialAd a = this;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(3);
                }
            });
        }
    }

    public void show() {
        Log.w("Ads", "The interstitial " + adUnitId + " has not loaded.");
    }
}
