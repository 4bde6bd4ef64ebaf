/*
 * Hosts the two-page home screen, where a ViewPager and a bottom navigation bar drive each other,
 * and starts the app's permission and location flows. onCreate registers this activity with the
 * app, wires pager and navigation, loads the ad, starts the location permission flow and, when
 * Play services is available, configures a dialog builder from string resources. A location grant
 * leads to startLocationUpdates, which feeds the shared LocationTracker. Video chat first passes
 * the camera and microphone permission flow while text chat skips it; both end in performSearch.
 * onRequestPermissionsResult uses the request codes to send each answer back into the matching
 * flow.
 */
package com.galvilio.strangers.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.j;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.AvatarPagerAdapter;
import com.galvilio.strangers.fragments.MatchesFragment;
import com.galvilio.strangers.logic.LocationTracker;
import com.galvilio.strangers.logic.LocationSuccessListener;
import com.galvilio.strangers.logic.LocationUpdateListener;

import java.util.ArrayList;

import timber.log.Timber;

public class HomeActivity extends BaseActivity
{

	/**
	 * Class fields
	 */
	private ShareActionProvider shareActionProvider;

	/**
	 * Activity Lifecycle
	 */
	@Override
	protected final int getLayoutId()
	{
		return R.layout.home_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// General
		super.onCreate(savedInstanceState);
		// The true flag registers this activity with the app; onDestroy makes the same call with
		// false, so the two must stay paired.
		app.updateActivity(App.ActivityIdentifier.homeActivity, this,true);

		// Toolbar
		android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
		if (actionBar != null)
		{
			// Change
			actionBar.setDisplayHomeAsUpEnabled(false);
			// The title is shown by the titleText view instead, made visible only when an action
			// bar exists.
			actionBar.setDisplayShowTitleEnabled(false);

			// Visible
			findViewById(R.id.titleText).setVisibility(View.VISIBLE);
		}

		// Avatar viewpager
		final BottomNavigationView navigation = findViewById(R.id.navigation);
		final ViewPager pager = findViewById(R.id.pager);
		// Page 0 and page 1 of this adapter must match the first two items of the navigation menu,
		// because both listeners below map by position.
		pager.setAdapter(new AvatarPagerAdapter(getSupportFragmentManager()));

		ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int i)
			{
				// Maps page index to the menu item at the same index and clicks it, so swiping
				// keeps the bottom bar in step; swiping to page 1 clicks the second menu item.
				MenuItem selectedItem = navigation.getMenu().getItem(i);
				navigation.findViewById(selectedItem.getItemId()).performClick();
			}
		};
		// Register the page listener on the pager.
		if (pager.mOnPageChangeListeners == null)
			pager.mOnPageChangeListeners = new ArrayList<>();
		// The listener is added straight to the pager's listener list, which is created here first
		// if it is still null.
		pager.mOnPageChangeListeners.add(pageListener);

		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				// Returning false for any other item leaves that item unselected in the bottom
				// bar.
				boolean corresponds = true;

				switch (item.getItemId())
				{
					case R.id.menu_discover:
						pager.setCurrentItem(0);
						break;

					case R.id.menu_friends:
						pager.setCurrentItem(1);
						break;

					default:
						corresponds = false;
						break;
				}

				// Discover selects page 0 and friends page 1; this also runs when the page
				// listener clicks an item, moving the pager to the page it is already on.
				return corresponds;
			}
		});

		// Set fragment to fragment chat history.
		navigation.findViewById(navigation.getMenu().getItem(0).getItemId()).performClick();

		// Advertisement
		AdView adView = findViewById(R.id.adView);
		// The ad uses the app's shared request; a later configuration change reloads it through
		// reloadAdView.
		adView.loadAd(app.adRequest);

		// Location services.
		requestLocationPermission();

		// Google Play Services
		/* Play services available? Set up the rating dialog. */
		if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0)
		{
			// Runs only when Play services reports 0, the success code; the builder's fields
			// receive string resource ids before the builder and then this activity are passed to
			// the static calls below.
			com.a.a.b_2.b_3 dialogBuilder = new com.a.a.b_2.b_3(3, 5);
			dialogBuilder.d = R.string.erd_title;
			dialogBuilder.e = R.string.erd_message;
			dialogBuilder.f = R.string.erd_rate_now;
			dialogBuilder.g = R.string.erd_no_thanks;
			dialogBuilder.h = R.string.erd_remind_me_later;
			com.a.a.b_2.a(dialogBuilder);
			com.a.a.b_2.a(this);
			com.a.a.b_2.b(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Update app
		app.updateActivity(App.ActivityIdentifier.homeActivity, this,false);

		// Deregistration happens before super.onDestroy, while the activity is still in a valid
		// state.
		super.onDestroy();
	}

	/**
	 * Menu & actions
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action gets a plain-text send intent with the share text; the provider may be
		// null, and then no intent is set.
		getMenuInflater().inflate(R.menu.home_actions, menu);

		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		sendIntent.setType("text/plain");
		if (shareActionProvider != null)
			shareActionProvider.setShareIntent(sendIntent);

		// Returning true lets the menu be shown.
		return true;
	}

	/**
	 * Refreshes the matches list from outside, for example from other app code; it relies on the
	 * pager holding an AvatarPagerAdapter.
	 */
	public final void refreshCurrentFragment()
	{
		// Current pager & adapter.
		ViewPager         pager   = (ViewPager) findViewById(R.id.pager);
		AvatarPagerAdapter adapter = (AvatarPagerAdapter) pager.getAdapter();

		// Fragment at hand?
		MatchesFragment fragment = adapter.secondFragment;
		// The second fragment is only present once the adapter has created it, so nothing happens
		// before that.
		if (fragment != null)
			fragment.refreshMatches();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home is handled even though the up arrow is turned off in onCreate, and leads to
				// the normal back behaviour.
				onBackPressed();
				return true;

			case R.id.action_support:
			{
				startActivity(new Intent(this, HelpActivity.class));
				return true;
			}

			case R.id.action_view_profile:
			{
				startActivity(new Intent(this, ProfileActivity.class));
				return true;
			}

			case R.id.action_community_guidelines:
			{
				viewDisclaimer();
				return true;
			}

			case R.id.action_facebook_page:
			{
				// Opens the page URL from resources with whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.facebook_page_url)));
				startActivity(intent);
				return true;
			}

			case R.id.action_about:
			{
				// Current version
				String version = "";
				try
				{
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					// If the package lookup fails, version stays empty and the about text is
					// formatted with an empty string.
					version = pInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e) { }

				// Formatted text
				String text = getResources().getString(R.string.author, version);

				// Dialog + Show
				android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
				// The neutral button only dismisses the dialog; nothing else depends on it.
				dialog.setTitle(R.string.action_about);
				dialog.setMessage(text);
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.acknowledge), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Hide.
						dialogInterface.dismiss();
					}
				});
				dialog.show();
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Filter app UI
	 */
	public void showFilterInfoDialog(View view)
	{
		// Dialog + Show
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
		// Purely an information dialog: it changes no state and its only button dismisses it.
		dialog.setTitle(R.string.filter_dialog_title);
		dialog.setMessage(getResources().getString(R.string.filter_dialog_message));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.acknowledge), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Hide.
				dialogInterface.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Lifecycle app
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		// Android calls this only for configuration changes the activity handles itself, so
		// onCreate does not run again and the ad has to be reloaded here.
		Timber.v("onConfigurationChanged");
		super.onConfigurationChanged(configuration);
		reloadAdView();
	}

	
	/**
	 * Location-services
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * The plain request codes (1 and 3) must stay distinct from the codes sent after an
	 * explanation dialog (2 and 4), because onRequestPermissionsResult re-requests only on the
	 * plain ones.
	 */
	private static final int PERMISSION_DIALOG_REQUEST_LOCATION = 2;
	private static final int PERMISSION_REQUEST_CAMERA_AUDIO = 3;
	private static final int PERMISSION_DIALOG_REQUEST_CAMERA_AUDIO = 4;
	
	private void requestLocationPermission()
	{
		// Below API 23 permissions are granted at install, and once the tracker is listening the
		// prompt is skipped; both cases go straight to startLocationUpdates.
		if (!app.locationTracker.listening && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Only coarse location is requested, which matches the network provider used in
			// startLocationUpdates.
			final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					// Show dialog.
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_location_text);
					builder.setTitle(R.string.permission_location_title);
					builder.setPositiveButton(R.string.acknowledge, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Continue with permission request.
							ActivityCompat.requestPermissions(HomeActivity.this, permissions,
									PERMISSION_DIALOG_REQUEST_LOCATION);
						}
					});
					builder.show();
				}
				else
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this, permissions,
							PERMISSION_REQUEST_LOCATION);
				}
			}
			else
			{
				// Permission already granted, so updates start without any prompt.
				startLocationUpdates();
			}
		}
		else
			startLocationUpdates();
	}
	
	public final void requestCameraAndAudioPermissions()
	{
		// Both permissions are asked for together whenever either one is missing; if both are
		// already granted the search starts at once.
		final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
		// A missing grant for either permission is enough to enter the request flow.
		if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
					||
					ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]))
			{
				// Show dialog.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(R.string.permission_camera_text);
				builder.setTitle(R.string.permission_camera_title);
				builder.setPositiveButton(R.string.acknowledge, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Continue with permission request.
						ActivityCompat.requestPermissions(HomeActivity.this, permissions,
								PERMISSION_DIALOG_REQUEST_CAMERA_AUDIO);
					}
				});
				builder.show();
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CAMERA_AUDIO);
			}
		}
		else
			performSearch();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A denial of a plain request asks again through the explanation dialog, unless the user
		// chose "don't ask again". A denial after the dialog request code is not retried.
		switch (requestCode)
		{
			// After a denial, requestLocationPermission sees shouldShowRequestPermissionRationale
			// as true and so shows the explanation dialog, which sends the next request with code
			// 2.
			case PERMISSION_REQUEST_LOCATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Granted.
					startLocationUpdates();
				}
				else
				{
					// Denied, re-request and show reason (not after "don't ask again").
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
						requestLocationPermission();
				}
				break;
			}
			
			// Code 2 comes from the explanation dialog; a denial here ends the flow until
			// requestLocationPermission runs again.
			case PERMISSION_DIALOG_REQUEST_LOCATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Granted.
					startLocationUpdates();
				}
				break;
			}
			
			
			// Both entries must be granted: the results [GRANTED, DENIED] fail this test and, if a
			// rationale is due, lead back to the explanation dialog.
			case PERMISSION_REQUEST_CAMERA_AUDIO:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED))
				{
					// Granted.
					performSearch();
				}
				else
				{
					// Denied, re-request and show reason (not after "don't ask again").
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
						requestCameraAndAudioPermissions();
				}
				break;
			}
			
			// As with location, a denial after the explanation dialog is final for this attempt.
			case PERMISSION_DIALOG_REQUEST_CAMERA_AUDIO:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED))
				{
					// Granted.
					performSearch();
				}
				break;
			}
		}
	}
	
	/**
	 * Video chat needs the camera and the microphone; the search starts once both are granted.
	 */
	public final void startVideoChat()
	{
		// The search starts directly only when both permissions are already granted; otherwise it
		// waits for the result callback.
		requestCameraAndAudioPermissions();
	}

	public final void startTextChat()
	{
		// Text chat needs neither camera nor microphone, so no permission check comes before the
		// search.
		performSearch();
	}

	/**
	 * All methods related to chatting & disconnecting
	 */
	public final void performSearch()
	{
		// Start searching on the main thread.
		Timber.v("performSearch");
		(new Handler(Looper.getMainLooper())).post(new Runnable()
		{
			// Posted to the main looper so the search runs on the UI thread wherever performSearch
			// is called from. This activity is set as current before the search starts.
			@Override
			public void run()
			{
				// Pass home.
				app.setCurrentActivity(HomeActivity.this);
				
				// Search for new chat.
				app.chatManager.sendSearch();
			}
		});
	}
	
	// Location tracking.
	private void startLocationUpdates()
	{
		// Last known location
		if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app.locationTracker.app.getApplicationContext()) == 0)
		{
			// The fused client is stored on the tracker and built from the application context,
			// not from this activity; its success listener hands the result to the same tracker.
			app.locationTracker.fusedClient = LocationServices.getFusedLocationProviderClient(app.locationTracker.app.getApplicationContext());
			app.locationTracker.fusedClient.a(new j())
					.addOnSuccessListener(new LocationSuccessListener(app.locationTracker));
		}
		
		// Check if location updates have already started.
		if (!app.locationTracker.listening)
		{
			// The network-provider path below runs even without Play services, but only once per
			// tracker because of the listening flag.
			LocationTracker tracker = app.locationTracker;
			
			// Prevent multiple listenings.
			tracker.listening = true;
			
			// Get system locationmanager.
			LocationManager locationManager = (LocationManager) tracker.app.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			
			// Create definite locationlistener.
			LocationUpdateListener locationListener = new LocationUpdateListener(tracker);
			
			// Check permission.
			if (ActivityCompat.checkSelfPermission(tracker.app.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// The listening flag is already true at this point, so later calls skip this block
				// and requestLocationPermission skips its prompt.
				Timber.w("No location permission while we did expect it here.");
			}
			else
			{
				// Immediately request location.
				Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// getLastKnownLocation returns null when the provider holds no cached fix, and
				// then the tracker waits for the first update.
				if (lastLocation != null)
				{
					Timber.i("Last known location found");
					// Passing the cached fix at once lets the tracker have a position before any
					// live update arrives.
					tracker.updateLocation(lastLocation);
				}
				
				// Updates come only from the network provider and only if the device lists it;
				// minimum time and distance of 0 deliver every update the provider reports.
				Timber.i("Available location providers: " + locationManager.getAllProviders().toString());
				
				// Request location-updates.
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				else
					Timber.w("Location Listener: Requested Network Provider doesn't exist.");
			}
		}
	}
}
