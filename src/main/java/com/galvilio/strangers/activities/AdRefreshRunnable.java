package com.galvilio.strangers.activities;

import com.google.android.gms.ads.AdView;
import com.galvilio.strangers.R;

/**
 * Reloads the advertisement of the home screen.
 */
public final class AdRefreshRunnable implements Runnable
{
    // Parent activity.
    final HomeActivity activity;

    /**
     * Keeps the activity whose AdView is reloaded.
     */
    public AdRefreshRunnable(HomeActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The AdView is looked up on each run, and the load is skipped when the view is not found.
     */
    @Override
    public final void run()
    {
        // Get AdView.
        AdView adView = activity.findViewById(R.id.adView);
        if (adView != null)
            adView.loadAd(activity.app.adRequest);
    }
}
