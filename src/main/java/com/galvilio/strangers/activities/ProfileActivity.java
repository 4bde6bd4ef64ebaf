/*
 * Hosts the profile fragment under an action bar with an up button and the profile_title title,
 * and closes itself once the fragment reports through onProfileReady.
 */
package com.galvilio.strangers.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.galvilio.strangers.R;
import com.galvilio.strangers.fragments.ProfileFragment;

public class ProfileActivity extends BaseActivity implements ProfileFragment.ProfileReadyListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        // Action bar setup is skipped entirely when getSupportActionBar returns null.
        if (actionBar != null) {
            // setup ActionBar
            actionBar.setDisplayHomeAsUpEnabled(true);

            setTitleVisible(false);
            actionBar.setTitle(R.string.profile_title);
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.profile_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation behaves like the back button rather than going to a parent
                // activity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onProfileReady(Fragment fragment) {
        // The fragment argument is ignored; any ready report ends this screen.
        finish();
    }
}
