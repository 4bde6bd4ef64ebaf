/*
 * Drives Home against the backend replacement, each test reaching it through the launch screen. It
 * checks that the bottom navigation and the pager follow each other and that rotation rebuilds the
 * banner. It checks that toolbar menu items start their intents or screens, that dialogs carry
 * their texts and that the rating prompt shows once the stored launch count reaches five. The
 * location tests check that a granted device location is sent as locationUpdate, that a denial is
 * explained once under a second request code, and that a location the server kept from an earlier
 * session serves only until the device reports one.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.adapters.AvatarPagerAdapter;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class HomeActivityTest extends ServerCase {
	private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

	/**
	 * Sends down, move and up at y 300 within 100 ms of uptime, moving from x 300 by dx; a
	 * positive dx drags to the right.
	 */
	private static void swipe(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300 + dx, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
	}

	/** The options menu as the toolbar shows it. */
	private static android.view.Menu menu(HomeActivity home) {
		// Uses the toolbar's own menu, so performIdentifierAction goes through the items the user
		// sees.
		return ((android.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void navigationAndPagerKeepEachOtherInStep() throws Exception {
		HomeActivity home = launchHome();
		BottomNavigationView navigation = home.findViewById(R.id.navigation);
		ViewPager pager = home.findViewById(R.id.pager);
		AvatarPagerAdapter pages = (AvatarPagerAdapter) pager.getAdapter();

		navigation.findViewById(R.id.menu_friends).performClick();
		// mView is each fragment's root view: picking friends must show the second page and hide
		// the first.
		assertEquals(View.VISIBLE, pages.secondFragment.mView.getVisibility());
		assertEquals(View.GONE, pages.firstFragment.mView.getVisibility());
		assertTrue(navigation.getMenu().findItem(R.id.menu_friends).isChecked());

		// Dragging right by 400 goes back to the first page, and the navigation must follow to
		// discover.
		swipe(pager, 400);
		assertEquals(View.VISIBLE, pages.firstFragment.mView.getVisibility());
		assertTrue(navigation.getMenu().findItem(R.id.menu_discover).isChecked());
	}

	@Test
	public void rotationReloadsTheBanner() throws Exception {
		HomeActivity home = launchHome();
		AdView before = home.findViewById(R.id.adView);
		Configuration landscape = new Configuration(home.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change goes through the front controller, so Home handles it as a
		// rotation; the banner looked up afterwards must be a new, attached view with the same ad
		// unit.
		host.front().configurationChange(landscape);
		host.run(50);
		AdView after = home.findViewById(R.id.adView);
		assertNotSame(before, after);
		assertNull(before.getParent());
		assertEquals(before.getAdUnitId(), after.getAdUnitId());
	}

	@Test
	public void menuItemsOpenTheirTargets() throws Exception {
		HomeActivity home = launchHome();
		android.view.Menu menu = menu(home);
		assertTrue(menu.performIdentifierAction(R.id.action_share, 0));
		// Sharing passes through a chooser, so the share intent is read from its EXTRA_INTENT.
		Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(home.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		menu.performIdentifierAction(R.id.action_facebook_page, 0);
		Intent facebook = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals(home.getString(R.string.facebook_page_url), facebook.getDataString());

		// Item i opens screen i; each screen is finished and Home must return before the next
		// item.
		int[] items = {R.id.action_view_profile, R.id.action_support, R.id.action_community_guidelines};
		Class<?>[] screens = {ProfileActivity.class, HelpActivity.class, DisclaimerActivity.class};
		for (int i = 0; i < items.length; i++) {
			menu.performIdentifierAction(items[i], 0);
			assertTrue(host.runUntil(screens[i], 3000));
			host.current().finish();
			assertTrue(host.runUntil(HomeActivity.class, 3000));
		}
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		HomeActivity home = launchHome();
		menu(home).performIdentifierAction(R.id.action_about, 0);
		assertEquals(home.getString(R.string.author, "1.4.15"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void filterInfoButtonShowsItsDialog() throws Exception {
		HomeActivity home = launchHome();
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.filter_dialog_title), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.filter_dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(home.getString(R.string.filter_dialog_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void ratingPromptShowsOnTheFifthLaunch() throws Exception {
		// Four launches are stored before this one, so this launch is the fifth.
		app().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit().putInt("launchTimes", 4).apply();
		launchHome();
		assertEquals(app().getString(R.string.erd_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void grantedLocationReachesTheServer() throws Exception {
		shadowOf(app()).grantPermissions(LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 52.5, 13.25));
		// Lines logged since this host was made are marked as taken, so the awaitServer below only
		// matches a locationUpdate sent after this point.
		host.skipServerLog();
		launchHome();
		// The server logs each field as name=value, here the stored network fix.
		assertTrue(host.awaitServer(5000, "locationUpdate").contains("latitude=52.5 longitude=13.25 provider=network"));

		// simulateLocation hands a new fix to the registered listeners; it must reach both the
		// server and the tracker.
		locations.simulateLocation(location(LocationManager.NETWORK_PROVIDER, 48.25, 11.5));
		assertTrue(host.awaitServer(5000, "locationUpdate").contains("latitude=48.25 longitude=11.5"));
		assertEquals(48.25, app().locationTracker.lastLocation.getLatitude(), 0);
	}

	@Test
	public void locationDenialIsExplainedOnceThenAccepted() throws Exception {
		HomeActivity home = launchHome();
		String[] permissions = {LOCATION};
		// Home requests the location permission at launch under request code 1.
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);

		// With a rationale due, a denial of request 1 shows the explanation, and its positive
		// button asks again under code 2.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
		home.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.permission_location_title), shadowOf(explanation).getTitle().toString());
		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(20);
		// Kept to prove by identity that no later request is made.
		Object last = shadowOf(home).getLastRequestedPermission();
		assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

		// Neither a denial after the explanation nor one after "don't ask again" (no rationale) asks again.
		home.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
		// Without a rationale, as after "don't ask again", a denial of request 1 shows no dialog
		// either.
		home.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertSame(last, shadowOf(home).getLastRequestedPermission());
		// The latest dialog is still the explanation, so neither denial opened another.
		assertSame(explanation, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(app()).grantPermissions(LOCATION);
		// A grant under code 2 starts the tracker with exactly one network listener.
		home.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(app().locationTracker.listening);
		assertEquals(1, shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void serverLocationIsUsedOnlyUntilTheDeviceHasOne() throws Exception {
		// A user whose location the server knows from an earlier session.
		Peer earlier = new Peer("heartbeat");
		// An empty userIdentifier makes the server hand back a new one in its handshake reply.
		String userId = earlier.emit("handshake", new JSONObject().put("userIdentifier", "")).await("handshake").getString("userIdentifier");
		earlier.emit("locationUpdate", new JSONObject().put("latitude", 40.5).put("longitude", -3.75).put("provider", "network"));
		// The heartbeat reply, sent after the locationUpdate on the same socket, keeps the socket
		// open until the server has answered a later event.
		earlier.emit("heartbeat", new JSONObject()).await("heartbeat");
		earlier.close();

		// With this id stored, the app shakes hands as the returning user.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("userIdentifier", userId).apply();
		host.skipServerLog();
		launchTo(HomeActivity.class);
		Location known = app().locationTracker.lastLocation;
		// The provider "server" marks a location that came from the server rather than the device.
		assertEquals("server", known.getProvider());
		assertEquals(40.5, known.getLatitude(), 0);

		// A device fix first, then a server location: the server one must not replace the device
		// fix.
		app().locationTracker.updateLocation(location(LocationManager.NETWORK_PROVIDER, 41.0, 2.0));
		app().locationTracker.updateLocation(location("server", 40.5, -3.75));
		assertEquals(LocationManager.NETWORK_PROVIDER, app().locationTracker.lastLocation.getProvider());
		String sent = host.awaitServer(5000, "locationUpdate");
		// Only the device fix is sent; the server log writes these whole numbers without a
		// fraction.
		assertTrue(sent, sent.contains("latitude=41 longitude=2"));
		try {
			host.awaitServer(300, "locationUpdate");
			fail("location sent again");
		} catch (AssertionError e) {
			// fail() also throws an AssertionError, so the message tells the expected timeout
			// apart from a second send.
			assertEquals("server logged no [locationUpdate]", e.getMessage());
		}
	}
}
