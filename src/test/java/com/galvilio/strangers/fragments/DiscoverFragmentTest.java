/*
 * Opens Home before each test and works on the view of the pager's first fragment, the Discover
 * page. The tests click its toggles, press arrow keys on its distance bar and pick spinner items,
 * then check the labels and the "StrangersFilters" preferences the page writes. Some tests also
 * check the filter JSON that the server logs for "discoverSearch". Other tests feed discovery
 * rules and recent avatars into the settings and watch rows and the online strip change. Another
 * test walks through the camera and microphone permission flow. Tests that change the default
 * locale get it restored after each test.
 */
package com.galvilio.strangers.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.CountryFilterActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.adapters.AvatarPagerAdapter;
import com.galvilio.strangers.model.CountryEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class DiscoverFragmentTest extends ServerCase {
	/**
	 * The order matters: index 1 is the microphone permission that one test checks.
	 */
	private static final String[] CAMERA_AUDIO = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
	private final Locale locale = Locale.getDefault();
	private HomeActivity home;
	private View page;

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Before
	public void openDiscover() throws Exception {
		home = launchHome();
		page = ((AvatarPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).firstFragment.getView();
	}

	private SharedPreferences saved() {
		return app().getSharedPreferences("StrangersFilters", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until done (at most 2 s). */
	private void until(java.util.function.BooleanSupplier done) throws Exception {
		// 100 passes of 20 ms each give at most 2 s. The method returns quietly if the condition
		// is never met, so callers assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) host.run(20);
	}

	public static CountryEntry entry(String code, boolean forced) {
		CountryEntry entry = new CountryEntry();
		entry.code = code;
		entry.forced = forced;
		// An entry is blocked exactly when it is not forced, so each entry built here sets one of
		// the two flags.
		entry.blocked = !forced;
		return entry;
	}

	private static void key(SeekBar bar, int code) {
		// Sends the key straight to the SeekBar, and each arrow key moves the bar by one step.
		bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void oneChatTypeAlwaysStaysOnAndIsSaved() throws Exception {
		ToggleButton video = page.findViewById(R.id.videoChatToggleButton);
		ToggleButton text = page.findViewById(R.id.textChatToggleButton);
		video.performClick();
		// Clicking video alone leaves only text in the search sent by nextSearchCarriesTheFilters,
		// so both types start on. Here video goes off first, and then the click that would leave
		// no type on ends with video on and text off.
		text.performClick();
		assertTrue(video.isChecked());
		assertFalse(text.isChecked());
		assertTrue(saved().getBoolean("filterVideoChatEnabled", false));
		assertFalse(saved().getBoolean("filterTextChatEnabled", true));
	}

	@Test
	public void distanceStepsInMilesOrKmAndTheLastIsUnlimited() throws Exception {
		Locale.setDefault(Locale.US);
		SeekBar bar = page.findViewById(R.id.distanceBar);
		TextView label = page.findViewById(R.id.distanceText);
		// The bar starts at its last step, which is unlimited.
		assertEquals(home.getString(R.string.filter_distance_unlimited), label.getText().toString());
		key(bar, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(String.format(home.getString(R.string.filter_distance_mi), 500), label.getText().toString());
		// In the US locale the first step down shows 500 mi, but 805 is saved: 500 × 1.609 ≈ 805
		// km, so the stored distance is in kilometres.
		assertEquals(805, saved().getInt("filterActualDistance", 0));

		Locale.setDefault(Locale.GERMANY);
		key(bar, KeyEvent.KEYCODE_DPAD_LEFT);
		// In the German locale the next step down shows 475 km, and the saved value is the same
		// 475.
		assertEquals(String.format(home.getString(R.string.filter_distance_km), 475), label.getText().toString());
		assertEquals(475, saved().getInt("filterActualDistance", 0));

		key(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(home.getString(R.string.filter_distance_unlimited), label.getText().toString());
		// At unlimited the key is removed rather than stored as a number.
		assertFalse(saved().contains("filterActualDistance"));
	}

	@Test
	public void minAgeNeverGoesAboveMaxAge() throws Exception {
		Spinner min = page.findViewById(R.id.minAgeSpinner);
		Spinner max = page.findViewById(R.id.maxAgeSpinner);
		// A spinner's index is the age minus 16; for example, index 24 is age 40.
		min.setSelection(40 - 16);
		// Running the host lets the selection listener react before the next change.
		host.run(50);
		max.setSelection(30 - 16);
		host.run(50);
		// Picking a maximum of 30 below the minimum of 40 pulls the minimum down to 30.
		assertEquals(30, min.getSelectedItem());
		assertEquals(30, saved().getInt("filterMinAge", 0));
		assertEquals(30, saved().getInt("filterMaxAge", 0));
		min.setSelection(50 - 16);
		host.run(50);
		// Raising the minimum to 50, above the maximum of 30, pushes the maximum up to 50.
		assertEquals(50, max.getSelectedItem());
		assertEquals(50, saved().getInt("filterMaxAge", 0));
	}

	@Test
	public void nextSearchCarriesTheFilters() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		((ToggleButton) page.findViewById(R.id.videoChatToggleButton)).performClick();
		// In kilometres one step below unlimited is 500, which the search sends as its distance.
		key((SeekBar) page.findViewById(R.id.distanceBar), KeyEvent.KEYCODE_DPAD_LEFT);
		((Spinner) page.findViewById(R.id.minAgeSpinner)).setSelection(20 - 16);
		((Spinner) page.findViewById(R.id.maxAgeSpinner)).setSelection(30 - 16);
		host.run(50);
		app().settings.localStore.countries.add(entry("DE", true));
		app().settings.localStore.countries.add(entry("AT", false));

		// Lines already in the server log are skipped, so the "discoverSearch" awaited below is
		// the one this click sends.
		host.skipServerLog();
		page.findViewById(R.id.buttonStartChat).performClick();
		String line = host.awaitServer(8000, "discoverSearch");
		assertTrue(host.current() instanceof SearchActivity);
		// The filter JSON follows "filter=", which is 7 characters long.
		JSONObject filter = new JSONObject(line.substring(line.indexOf("filter=") + 7));
		assertEquals("[\"text\"]", filter.getJSONArray("chatTypes").toString());
		assertEquals(500, filter.getInt("distance"));
		assertEquals(20, filter.getJSONObject("ages").getInt("min"));
		assertEquals(30, filter.getJSONObject("ages").getInt("max"));
		assertEquals("[\"DE\"]", filter.getJSONArray("forceCountries").toString());
		assertEquals("[\"AT\"]", filter.getJSONArray("blockCountries").toString());
	}

	/** Opens the country filter screen with the countries button and comes back, the filter holding these entries by then. */
	private void countries(CountryEntry... entries) throws Exception {
		app().settings.localStore.countries.addAll(java.util.Arrays.asList(entries));
		// Only one of the two country buttons is visible at a time, and the click goes to
		// whichever one is shown.
		page.findViewById(page.findViewById(R.id.countriesButton).isShown() ? R.id.countriesButton : R.id.countriesImageButton).performClick();
		assertTrue(host.runUntil(CountryFilterActivity.class, 3000));
		host.current().finish();
		assertTrue(host.runUntil(HomeActivity.class, 3000));
	}

	@Test
	public void countriesButtonShowsForcedFlagsOrCounts() throws Exception {
		Button text = page.findViewById(R.id.countriesButton);
		ImageButton flags = page.findViewById(R.id.countriesImageButton);
		assertEquals(home.getString(R.string.filter_countries_select), text.getText().toString());
		countries(entry("DE", true), entry("FR", true));
		assertEquals(View.GONE, text.getVisibility());
		assertEquals(View.VISIBLE, flags.getVisibility());
		// Two forced flags of 24 px each, with an 8 px gap between them, make an image 56 px wide.
		assertEquals(24 + 8 + 24, ((BitmapDrawable) flags.getDrawable()).getBitmap().getWidth());

		// The new entries are added to the two already stored, so four countries are forced and
		// the button switches to text with a count.
		countries(entry("IT", true), entry("AT", true));
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.GONE, flags.getVisibility());
		assertEquals(home.getString(R.string.filter_countries_forced, 4), text.getText().toString());

		countries(entry("CH", false));
		assertEquals(home.getString(R.string.filter_countries_forced_blocked, 4, 1), text.getText().toString());
		// The store is cleared so that only blocked entries remain, and the text shows just the
		// blocked count.
		app().settings.localStore.countries.clear();
		countries(entry("CH", false), entry("PL", false));
		assertEquals(home.getString(R.string.filter_countries_blocked, 2), text.getText().toString());
	}

	@Test
	public void rowsTheServerRulesWithholdAreHidden() throws Exception {
		View countries = page.findViewById(R.id.countriesRow);
		View ages = page.findViewById(R.id.agesRow);
		// A premium countries filter and a blocked ages filter hide both rows.
		app().settings.parseJSONDiscover(new JSONObject("{premiumFilters:['countries'],blockedFilters:['ages']}"));
		// The rules take effect later on the main looper, so the test waits for the ages row to
		// disappear.
		until(() -> !ages.isShown());
		assertFalse(countries.isShown() || ages.isShown());
		// With only countries hidden, the ages row comes back while the countries row stays
		// hidden.
		app().settings.parseJSONDiscover(new JSONObject("{hiddenFilters:['countries']}"));
		until(ages::isShown);
		assertFalse(countries.isShown());
	}

	@Test
	public void onlineStripCountsTheServersSessions() throws Exception {
		host.skipServerLog();
		// The Peer opens a second session. The server's count includes the app's own session, so
		// the strip shows the count minus one.
		Peer peer = new Peer();
		String line = host.awaitServer(5000, "discoverStatistics sessionsCount=");
		String others = "+ " + (Integer.parseInt(line.replaceAll(".*sessionsCount=(\\d+).*", "$1")) - 1);
		TextView count = page.findViewById(R.id.participantsCountText);
		until(() -> count.getText().toString().equals(others));
		assertEquals(others, count.getText().toString());
		assertEquals(1, ((LinearLayout) page.findViewById(R.id.avatarsContainer)).getChildCount());
		peer.close();
	}

	@Test
	public void onlineStripShowsAtMostFiveAvatarsAndDropsStaleOnes() throws Exception {
		LinearLayout avatars = page.findViewById(R.id.avatarsContainer);
		TextView others = page.findViewById(R.id.participantsCountText);
		JSONArray six = new JSONArray();
		for (int i = 0; i < 6; i++) six.put("http://127.0.0.1:9/" + i + ".png");
		// With 12 sessions and six avatars, five avatars are shown, and the label shows 12 − 5 =
		// "+ 7".
		app().settings.parseJSONRecentAvatars(12, six);
		until(() -> avatars.getChildCount() == 5);
		assertEquals(5, avatars.getChildCount());
		assertEquals("+ 7", others.getText().toString());

		// With 2 sessions and two avatars nobody is left over, so the label is hidden.
		app().settings.parseJSONRecentAvatars(2, new JSONArray("['http://127.0.0.1:9/0.png','http://127.0.0.1:9/1.png']"));
		until(() -> avatars.getChildCount() == 2);
		assertEquals(2, avatars.getChildCount());
		assertEquals(View.GONE, others.getVisibility());
	}

	@Test
	public void startNeedsAChatTypeAndVideoAsksForCameraAndMicrophone() throws Exception {
		// With no chat type on, start only shows a toast and asks for neither the camera nor the
		// microphone.
		app().settings.localStore.videoChatEnabled = false;
		app().settings.localStore.textChatEnabled = false;
		page.findViewById(R.id.buttonStartChat).performClick();
		host.run(100);
		assertEquals(home.getString(R.string.discover_select_chat_types), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode); // only the location was asked for

		app().settings.localStore.videoChatEnabled = true;
		page.findViewById(R.id.buttonStartChat).performClick();
		// Request code 3 asks for the camera and the microphone together.
		assertEquals(3, shadowOf(home).getLastRequestedPermission().requestCode);
		assertEquals(CAMERA_AUDIO[1], shadowOf(home).getLastRequestedPermission().requestedPermissions[1]);
		// After "don't ask again" (no rationale) a denial is not asked again.
		Object asked = shadowOf(home).getLastRequestedPermission();
		home.onRequestPermissionsResult(3, CAMERA_AUDIO, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		// The same request object is still the latest one, so the denial did not lead to a new
		// request.
		assertSame(asked, shadowOf(home).getLastRequestedPermission());

		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		// Once a rationale is wanted, a denial opens an explanation dialog, and its positive
		// button asks again with request code 4.
		home.onRequestPermissionsResult(3, CAMERA_AUDIO, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.permission_camera_title), shadowOf(explanation).getTitle().toString());
		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(20);
		assertEquals(4, shadowOf(home).getLastRequestedPermission().requestCode);

		shadowOf(app()).grantPermissions(CAMERA_AUDIO);
		host.skipServerLog();
		// A grant under code 4 starts the search, and text was switched off above, so the only
		// chat type sent is video.
		home.onRequestPermissionsResult(4, CAMERA_AUDIO, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		String line = host.awaitServer(8000, "discoverSearch");
		assertTrue(line, line.contains("\"chatTypes\":[\"video\"]"));
	}
}
