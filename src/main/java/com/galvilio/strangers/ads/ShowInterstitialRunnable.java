package com.galvilio.strangers.ads;

/**
 * Shows the loaded interstitial; if none is loaded any more, the waiting search runs at once.
 */
public final class ShowInterstitialRunnable implements Runnable {
    final InterstitialAdHelper helper;

    public ShowInterstitialRunnable(InterstitialAdHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        if (helper.interstitial.a.isLoaded()) {
            helper.interstitial.show();
        } else {
            helper.finishAd();
        }
    }
}
