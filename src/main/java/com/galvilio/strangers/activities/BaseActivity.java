package com.galvilio.strangers.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;

import timber.log.Timber;

/**
 * Base implementation for all Activities. Takes care of some basic housekeeping.
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Prefixed to every lifecycle log line so the entries show which concrete activity subclass
	 * produced them.
	 */
	private final String tag = "$" + getClass().getSimpleName();
	/**
	 * True only between onResume and onPause; other code can read it to tell whether this activity
	 * is in the foreground.
	 */
	public Boolean resumed = false;

	protected App app;

	private Toolbar toolbar;

	/**
	 * Get Layout for the content section of the Activity
	 */
	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Timber.v(tag + ": onCreate");

		super.onCreate(savedInstanceState);
		// Must run before anything below, because onPause, onResume and the subclasses all
		// dereference app.
		app = (App)getApplication();
		// Rebuilt on every activity creation, so the static ad config follows the latest state of
		// the app object.
		App.adConfig = app.createAdConfig();

		// Layouts without a toolbar view are allowed; the toolbar setup below is then skipped.
		setContentView(getLayoutId());

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			getDelegate().setSupportActionBar(toolbar);
			if (getDelegate().getSupportActionBar() != null) {
				getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}
	
	@Override
	protected void onPause() {
		Timber.v(tag + ": onPause");
		// Cleared before the current-activity reference is dropped, so nothing reads this as
		// resumed while it is no longer current.
		resumed = false;
		clearActivity();

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Timber.v(tag + ": onDestroy");
		// Repeated here because an activity can be destroyed without the pause having cleared it,
		// for example when another activity became current in between.
		clearActivity();

		super.onDestroy();
	}

	/**
	 * Another activity may already have registered itself in its onResume, so clearing
	 * unconditionally would wipe that newer registration.
	 */
	private void clearActivity(){
		// Only clear it if we are the currentActivity
		if (this.equals(app.currentActivity)) {
			app.currentActivity = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Timber.v(tag + ": onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Restore full screen
	 */
	public final void clearTranslucentStatus() {
		// FLAG_TRANSLUCENT_STATUS only exists from KitKat on, so older versions skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * Assumes the layout contains titleText; otherwise the lookup returns null and setVisibility
	 * throws.
	 */
	public final void setTitleVisible(boolean visible){
		((TextView) findViewById(R.id.titleText)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		Timber.v(tag + ": onResume");

		super.onResume();
		// Registered after super.onResume so the app sees this activity as current only once it is
		// resumed.
		app.setCurrentActivity(this);
		resumed = true;

		// Reset the timer
		if (app.connection != null) {
			// Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
			app.connection.lastActivityTime = System.currentTimeMillis() / 1000L;

			// The launch activity is excluded, since it is where returnToLaunch leads and it has
			// to work while disconnected.
			if (!app.connection.isConnected() && !(this instanceof LaunchActivity)){
				app.connection.returnToLaunch();
			}
		}
	}
	
	@Override
	protected void onStop() {
		Timber.v(tag + ": onStop");
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Timber.v(tag + ": onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		Timber.v(tag + ": onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Timber.v(tag + ": onRestart");
		super.onRestart();
	}

	/**
	 * Called when the current Window of the activity gains or loses focus.
	 * This is the best indication of whether this activity is
	 * visible to the user. The default implementation clears the
	 * key tracking state, so should always be called.
	 *
	 * <p>Note that this provides information about global focus state, which
	 * is managed independently of activity lifecycles. As such, while focus
	 * changes will generally have some relation to lifecycle changes (an
	 * activity that is stopped will not generally get window focus), you
	 * should not rely on any particular order between the callbacks here and
	 * those in the other lifecycle methods such as {@link #onResume}.
	 * 
	 * <p>As a general rule, however, a resumed activity will have window
	 * focus...  unless it has displayed other dialogs or popups that take
	 * input focus, in which case the activity itself will not have focus
	 * when the other windows have it.  Likewise, the system may display
	 * system-level windows (such as the status bar notification panel or
	 * a system alert) which will temporarily take window input focus without
	 * pausing the foreground activity.
	 *
	 * @param hasFocus Whether the window of this activity has focus.
	 *
	 * @see #hasWindowFocus()
	 * @see #onResume
	 */

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus){
			Timber.v(tag + ": onWindowFocusChanged: Focus");
			// Remember that we are active
			if (app.connection != null) {
				// Gaining focus counts as user activity just like a resume, so the same seconds
				// timestamp is refreshed.
				app.connection.lastActivityTime = System.currentTimeMillis() / 1000L;
			}
		} else {
			Timber.v(tag + ": onWindowFocusChanged: Lost");
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Replaces the AdView with a freshly created one at the same place and loads a new ad.
	 */
	public final void reloadAdView(){
		// Can be called from any thread; all view changes run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				final AdView oldAdView = findViewById(R.id.adView);
				if (oldAdView == null) {
					Timber.w("Failed to locate adView during reloadAdView");
					return;
				}
				// A new view is built instead of reloading the old one, so the ad size and layout
				// are fitted anew, for example after a rotation.
				final AdView adView = new AdView(BaseActivity.this);
				adView.setAdSize(AdSize.SMART_BANNER);

				String adUnitId = oldAdView.getAdUnitId();
				// Returns before the old view is removed, so a failure leaves the existing ad in
				// place.
				if (adUnitId == null) {
					Timber.e("Invalid adUnitId during reloadAdView");
					return;
				}
				adView.setAdUnitId(adUnitId);
				adView.setLayoutParams(oldAdView.getLayoutParams());

				// Assumes the ad view sits directly inside a RelativeLayout; any other parent type
				// throws ClassCastException.
				final RelativeLayout parent = (RelativeLayout) oldAdView.getParent();

				parent.removeView(oldAdView);
				// Reuses the same id so findViewById and later reloads find the replacement view.
				adView.setId(R.id.adView);

				parent.addView(adView);

				adView.loadAd(app.adRequest);
			}
		});
	}


	/**
	 * Show the Disclaimer view
	 */
	public void viewDisclaimer(){
		Intent i = new Intent(this, DisclaimerActivity.class);
		startActivity(i);
	}

	/**
	 * Show the Disclaimer view
	 */
	public void viewDisclaimer(View v){
		viewDisclaimer();
	}

	/**
	 * Hide the software keyboard
	 */
	public final void hideKeyboard() {   
	    // Check if no view has focus:
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	    // Passing a null token when nothing has focus avoids an NPE; HIDE_NOT_ALWAYS leaves a
	    // keyboard that the user opened explicitly.
	    inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null 
	                    : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}

	
}
