package com.galvilio.strangers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.fragments.IntroductionFragment;
import com.galvilio.strangers.fragments.ProfileFragment;

import util.log.AppLog;

/**
 * Walks the user through the introduction and profile fragments, then opens the home screen.
 */
public class SetupActivity extends BaseActivity implements ProfileFragment.ProfileReadyListener, IntroductionFragment.IntroCallback {

    /**
     * The first fragment shown when using this activity
     */
    private IntroductionFragment welcomeFragment;
    /**
     * The second fragment shown when using this activity
     */
    private ProfileFragment profileFragment;

    /**
     * Displays a setup fragment, replacing whatever is there already.
     * <p/>
     * Only replaces fragment if it is not already shown!
     */
    private void showFragment(int fragmentIndex) {
        // Fragments are created once and reused, so going back to an index shows the same instance
        // with its state.
        AppLog.info("Opening fragment #" + fragmentIndex);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Pick the fragment for the given index
        Fragment fragment;
        switch (fragmentIndex) {
            case 0:
                if (welcomeFragment == null) {
                    welcomeFragment = new IntroductionFragment();
                }

                fragment = welcomeFragment;
                break;
            case 1:
                if (profileFragment == null) {
                    profileFragment = new ProfileFragment();
                }

                fragment = profileFragment;

                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                break;
            default:
                // An unknown index logs and returns without committing the transaction.
                AppLog.error("Tried to show unknown fragment #" + fragmentIndex);
                return;
        }

        // Check if we are replacing ourself with ourself
        if (fragmentManager.findFragmentById(R.id.contentLayout) != null && fragmentManager.findFragmentById(R.id.contentLayout).equals(fragment)) {
            AppLog.warning("Fragment #" + fragmentIndex + " is already shown");
            return;
        }

        if (fragmentIndex != 0) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(R.id.contentLayout, fragment);

        fragmentTransaction.commit();

    }

    /**
     * Sets the Android title bar state.
     */
    public final void setNavigationState(int titleResId, boolean showHomeButton) {
        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        // Without an action bar neither the title nor the home button is changed.
        if (actionBar == null) return;

        actionBar.setDisplayHomeAsUpEnabled(showHomeButton);

        // A positive resource id shows it as the action bar title and hides the activity's own
        // title; 0 or below restores the activity title.
        if (titleResId > 0) {
            actionBar.setDisplayShowTitleEnabled(true);
            setTitleVisible(false);
            actionBar.setTitle(titleResId);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
            setTitleVisible(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.updateActivity(App.ActivityIdentifier.setupActivity, this, true);

        // Initialise the navigation bar mode
        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            // Setup starts with no home button and no custom title until a fragment sets its own
            // state.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        showFragment(0);
    }

    @Override
    protected void onDestroy() {
        // Paired with the true call in onCreate.
        app.updateActivity(App.ActivityIdentifier.setupActivity, this, false);
        super.onDestroy();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.setup_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Action bar home button
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called by a setup fragment when its step is complete.
     */
    @Override
    public final void onProfileReady(Fragment sender) {
        // Senders of any other type are ignored.
        if (sender instanceof IntroductionFragment) {
            // Continue to the profile fragment
            showFragment(1);
        } else if (sender instanceof ProfileFragment) {
            // Continue to home screen
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP removes activities above an existing HomeActivity in the task; this
            // activity is not finished here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
