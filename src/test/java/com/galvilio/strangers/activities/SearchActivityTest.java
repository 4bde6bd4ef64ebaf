/*
 * Exercises the search screen against the test server. Tests start from home with video off
 * through startSearch, then either bring in a second user from waitingPeer or a fresh Peer to pair
 * with the app, or inject server events straight into the app's socket with serverSends and read
 * the dialog that follows. They cover the filter sent on start, retries after a partner leaves and
 * the interstitial count, the partner card shown before a chat, leaving with back, and each kind
 * of search error.
 */
package com.galvilio.strangers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.chat.TextChatActivity;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.model.CountryEntry;
import com.galvilio.strangers.model.FilterSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.socket.client.Socket;

public class SearchActivityTest extends ServerCase {
	private Peer peer;

	@After
	public void closePeer() {
		// Tests that never create a Peer leave the field null.
		if (peer != null) peer.close();
	}

	/** Home (launched unless in front) with text chats only and Start pressed: the search screen in front. */
	private SearchActivity startSearch() throws Exception {
		// Reuses a home screen already in front instead of launching another.
		HomeActivity home = host.current() instanceof HomeActivity ? (HomeActivity) host.current() : launchHome();
		// With video off the search asks for text chats only, which is what the waiting Peers look
		// for.
		app().settings.localStore.videoChatEnabled = false;
		home.findViewById(R.id.buttonStartChat).performClick();
		assertTrue(host.runUntil(SearchActivity.class, 5000));
		return (SearchActivity) host.current();
	}

	/** A second user, waiting for a text chat. */
	static Peer waitingPeer(String... listen) throws Exception {
		// Example: waitingPeer("chatStart") listens for chatStart and discoverSearchUpdate; the
		// added event is needed to await the server's answer to the Peer's own search.
		String[] events = java.util.Arrays.copyOf(listen, listen.length + 1);
		events[listen.length] = "discoverSearchUpdate";
		Peer peer = new Peer(events);
		peer.emit("discoverSearch", new JSONObject().put("chatTypes", new JSONArray().put("text"))).await("discoverSearchUpdate");
		return peer;
	}

	/** Hands the app an event as if the server had sent it. */
	private void serverSends(String event, JSONObject data) {
		Socket socket = ReflectionHelpers.getField(app().connection, "socket");
		// Calls only the first listener registered for the event, on the test thread, with no
		// network round trip.
		socket.listeners(event).get(0).call(data);
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void press(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Gives the click's follow-up work 200 ms to run.
		host.run(200);
	}

	@Test
	public void startSendsTheSavedFilters() throws Exception {
		HomeActivity home = launchHome();
		FilterSettings filter = app().settings.localStore;
		filter.videoChatEnabled = false;
		filter.distance = 500;
		filter.minAge = 20;
		filter.maxAge = 40;
		CountryEntry de = new CountryEntry();
		de.code = "de";
		// The forced and blocked flags split the countries into two lists, and the lower-case
		// codes are expected upper-cased in the sent filter.
		de.forced = true;
		CountryEntry fr = new CountryEntry();
		fr.code = "fr";
		fr.blocked = true;
		filter.countries.add(de);
		filter.countries.add(fr);
		home.findViewById(R.id.buttonStartChat).performClick();
		assertTrue(host.runUntil(SearchActivity.class, 5000));
		// The filter holds only the text chat type because video is off, followed by the distance
		// and age range as set.
		assertTrue(host.awaitServer(10000, "discoverSearch ").endsWith("filter={\"chatTypes\":[\"text\"],\"distance\":500,"
				+ "\"ages\":{\"min\":20,\"max\":40},\"forceCountries\":[\"DE\"],\"blockCountries\":[\"FR\"]}"));
		assertEquals(app().getString(R.string.status_searching), text(R.id.statusText));
	}

	@Test
	public void everyNthSearchAsksForTheInterstitialThenSearches() throws Exception {
		peer = waitingPeer("chatStart");
		launchHome();
		app().connection.profile.put("gender", "male"); // the server's interval for men is 3
		// The search line names the app's session, so this prefix matches only the app's searches,
		// not the Peer's.
		String searched = "discoverSearch session=" + ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier");
		SearchActivity search = startSearch();
		host.awaitServer(10000, searched);
		// The partner leaves while connecting, twice: the same search screen searches again each time.
		for (int i = 0; i < 2; i++) {
			peer.await("chatStart");
			peer.emit("stop", new JSONObject());
			host.awaitServer(10000, searched);
			// Only after the first stop does the Peer search again, so the second pass is paired
			// anew and after the second stop the app is left searching with nobody waiting.
			if (i == 0) peer.emit("discoverSearch", new JSONObject().put("chatTypes", new JSONArray().put("text")));
		}
		// Every retry stayed on the same screen instance rather than opening a new one.
		assertEquals(search, host.current());
		Object ads = ReflectionHelpers.getField(search, "adHelper");
		assertEquals(3, (int) ReflectionHelpers.getField(ads, "searchCount")); // the third asked for the ad: none loaded, so it searched
		assertFalse(ReflectionHelpers.getField(ads, "showing"));
	}

	@Test
	public void pairedShowsThePartnerThenOpensTheTextChat() throws Exception {
		launchHome();
		Location here = new Location("network");
		here.setLatitude(48.14);
		here.setLongitude(11.58);
		app().locationTracker.updateLocation(here);
		SearchActivity search = startSearch();
		host.awaitServer(10000, "discoverSearch session=" + ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier"));
		peer = new Peer("chatStart");
		// Born on 1 January thirty years before the current year, the partner is 30 on any day of
		// this year.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
		peer.emit("updateProfile", new JSONObject().put("profile", new JSONObject().put("gender", "female")
				.put("birthDay", 1).put("birthMonth", 1).put("birthYear", year)));
		peer.emit("locationUpdate", new JSONObject().put("latitude", 52.52).put("longitude", 13.40).put("provider", "network"));
		// The Peer's search is paired with the app's pending one, so chatStart reaches both.
		peer.emit("discoverSearch", new JSONObject().put("chatTypes", new JSONArray().put("text"))).await("chatStart");
		long paired = System.currentTimeMillis();
		host.run(300);
		assertEquals(app().getString(R.string.status_loading_connect_session), text(R.id.statusText));
		assertEquals(app().getString(R.string.profile_gender_female), text(R.id.genderText));
		assertEquals("30", text(R.id.ageText));
		assertEquals("313 mi away", text(R.id.distanceText)); // 504 km, en_US
		assertEquals("Germany", text(R.id.locationText));
		assertEquals(View.VISIBLE, search.findViewById(R.id.locationFlag).getVisibility());
		assertTrue(search.findViewById(R.id.scrollView).isShown());
		// The map is centred on the partner's reported position.
		assertTrue(search.googleMap.toString(), search.googleMap.toString().startsWith("GoogleMap(lat/lng: (52.52,13.4)"));
		// The partner card stays up for more than 3.5 s before the text chat opens; the 6000 ms
		// wait leaves room for that.
		assertTrue(host.runUntil(TextChatActivity.class, 6000));
		assertTrue(System.currentTimeMillis() - paired > 3500);
	}

	@Test
	public void partnerCardShowsCityCloseKmAndHidesWhatIsUnknown() throws Exception {
		SearchActivity search = startSearch();
		serverSends("chatStart", new JSONObject().put("type", "text").put("distance", 2).put("partner", new JSONObject()
				.put("gender", "male").put("geo", new JSONObject().put("countryCode", "FR").put("city", "Paris"))));
		// A distance of 2 is shown with the close wording instead of a number, and a known city is
		// put before the country name.
		assertEquals(app().getString(R.string.profile_distance_close), text(R.id.distanceText));
		assertEquals("Paris, France", text(R.id.locationText));
		Locale locale = Locale.getDefault();
		// The UK locale switches the distance unit to kilometres; the previous default is restored
		// even if the call throws.
		Locale.setDefault(Locale.UK);
		try {
			search.displayPartnerLocation(120, "FR", "");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("120 km away", text(R.id.distanceText));
		assertEquals("France", text(R.id.locationText));
		// A distance of -1 with empty country and city hides all three views.
		search.displayPartnerLocation(-1, "", "");
		assertFalse(search.findViewById(R.id.distanceText).isShown());
		assertFalse(search.findViewById(R.id.locationText).isShown());
		assertFalse(search.findViewById(R.id.locationFlag).isShown());
	}

	@Test
	public void backLeavesTheSearch() throws Exception {
		startSearch().onBackPressed();
		assertTrue(host.runUntil(HomeActivity.class, 3000));
		assertEquals(ChatManager.ChatState.IDLE, app().chatManager.state);
		host.awaitServer(10000, "stop session=" + ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier"));
	}

	@Test
	public void banShowsExpiryReasonAndReference() throws Exception {
		startSearch();
		// expirationTime is in seconds from now, so the expected expiry is the current Unix time
		// plus 86400 seconds.
		long expiry = System.currentTimeMillis() / 1000 + 86400;
		serverSends("discoverSearchUpdate", new JSONObject().put("ban", new JSONObject()
				.put("reason", "Spam").put("expirationTime", 86400).put("identifier", "B-17")));
		String message = dialogMessage();
		String expected = DateFormat.getDateTimeInstance().format(new Date(expiry * 1000));
		assertTrue(message, message.startsWith("You are banned") && message.contains("Reason: Spam\nReference: B-17"));
		// The last six characters of the formatted date are dropped so that a second's difference
		// between the two clocks does not fail the check.
		assertTrue(message, message.contains(expected.substring(0, expected.length() - 6)));
		serverSends("discoverSearchUpdate", new JSONObject().put("ban", new JSONObject()));
		// A ban object with no fields falls back to never, Unknown and N/A.
		assertTrue(dialogMessage().contains("Until: never\nReason: Unknown\nReference: N/A"));
	}

	@Test
	public void serverMessageShowsAndGoBackEndsTheSearch() throws Exception {
		startSearch();
		// A server-supplied errorMessage is shown as is, even for code 1, which without a message
		// shows the report warning.
		serverSends("discoverSearchUpdate", new JSONObject().put("errorMessage", "Too many searches").put("error", 1));
		assertEquals("Too many searches", dialogMessage());
		// The neutral button ends the search and returns home with the chat manager idle.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.runUntil(HomeActivity.class, 3000));
		assertEquals(ChatManager.ChatState.IDLE, app().chatManager.state);
	}

	@Test
	public void reportWarningLetsTheSearchGoOn() throws Exception {
		startSearch();
		String session = "discoverSearch session=" + ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier");
		host.awaitServer(10000, session);
		// Code 1 without a message is the report warning; confirming it sends a new search for the
		// same session and keeps the search screen.
		serverSends("discoverSearchUpdate", new JSONObject().put("error", 1));
		assertEquals(app().getString(R.string.search_dialog_report_warn), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		host.awaitServer(10000, session);
		assertTrue(host.current() instanceof SearchActivity);
		assertEquals(ChatManager.ChatState.SEARCH, app().chatManager.state);
	}

	@Test
	public void otherErrorsShowTheGenericText() throws Exception {
		startSearch();
		serverSends("discoverSearchUpdate", new JSONObject().put("error", 7));
		assertEquals(app().getString(R.string.search_dialog_unknown), dialogMessage());
		// An update with no error code gets the same generic text as an unknown code.
		serverSends("discoverSearchUpdate", new JSONObject());
		assertEquals(app().getString(R.string.search_dialog_unknown), dialogMessage());
	}

	@Test
	public void anErrorAwayFromTheSearchScreenDropsTheConnection() throws Exception {
		launchHome();
		Object session = ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier");
		// With no search screen in front, the error makes the app disconnect its session and no
		// dialog appears.
		serverSends("discoverSearchUpdate", new JSONObject().put("error", 1));
		host.awaitServer(10000, "disconnect session=" + session);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}
}
