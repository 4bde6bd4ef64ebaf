/*
 * Tests the Matches page, which is pager item 1 on Home, against a running server. matchWithPeer
 * makes a real match: a second session under the app's own user identifier and a Peer meet in a
 * text chat and like each other, and the server then tells the app about the new match. The tests
 * check the rows, the order by latest activity, removal by the server and the catch-up after a
 * reconnect. One more test checks that a refresh posted from another thread does not fail after
 * the screen has closed.
 */
package com.galvilio.strangers.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvilio.strangers.App;
import com.galvilio.strangers.Host;
import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.MatchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

public class MatchesFragmentTest extends ServerCase {

	/** Runs the app until the condition holds (at most 15 s). */
	public static void until(Host host, BooleanSupplier condition) throws Exception {
		// The deadline is 15 s of real wall-clock time, and each pass runs the host for 50 ms
		// before checking the condition again.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); host.run(50)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}

	/**
	 * A second session of the app's own user and a Peer meet in a text chat and like each other,
	 * which makes a match of the app's user; the Peer (listening to matches and match events) is returned.
	 */
	public static Peer matchWithPeer(App app) throws Exception {
		// The handshake below uses the identifier the app stored, so the server treats this
		// session as the app's own user.
		String user = PreferenceManager.getDefaultSharedPreferences(app).getString("userIdentifier", "");
		Peer me = new Peer("chatStart", "matches");
		me.emit("handshake", new JSONObject().put("userIdentifier", user)).await("handshake");
		Peer other = new Peer("chatStart", "matches", "matchMessages", "matchRemove");
		JSONObject search = new JSONObject().put("chatTypes", new JSONArray().put("text"));
		me.emit("discoverSearch", search);
		// Both sessions search for text chats only, so the server can pair them with each other.
		other.emit("discoverSearch", search);
		me.await("chatStart");
		other.await("chatStart");
		me.emit("chatLike", new JSONObject());
		other.emit("chatLike", new JSONObject());
		// The app's own session also receives the match, and the helper session is closed once its
		// copy has arrived.
		me.await("matches");
		me.close();
		return other;
	}

	private ListView list(HomeActivity home) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		return home.findViewById(R.id.matchesList);
	}

	@Test
	public void refreshPostedFromTheSocketThreadSkipsAClosedScreen() throws Exception {
		HomeActivity home = launchHome();
		// The refresh is called from a thread other than the main one.
		Thread socket = new Thread(home::refreshCurrentFragment);
		socket.start();
		socket.join();
		// The screen is destroyed before the main looper runs, so the posted refresh reaches a
		// closed activity; the test passes if nothing throws.
		host.front().pause().stop().destroy();
		host.run(50);
	}

	@Test
	public void mutualLikeFillsTheListAndTapOpensTheMatch() throws Exception {
		HomeActivity home = launchHome();
		ListView list = list(home);
		// Waiting for the empty state first ensures the list starts out empty.
		until(host, () -> home.findViewById(R.id.emptyStateText).isShown());
		Peer other = matchWithPeer(app());
		JSONObject theirs = other.await("matches").getJSONArray("matches").getJSONObject(0);
		assertTrue(theirs.getBoolean("isNew"));
		until(host, () -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Anonymous", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
		assertEquals(home.getString(R.string.matches_message_new), ((TextView) row.findViewById(R.id.lastMessageText)).getText().toString());
		assertTrue(row.findViewById(R.id.newIndicator).isShown());
		assertEquals("moments ago", ((TextView) row.findViewById(R.id.activityText)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.avatarImage)).getDrawable() != null);
		// A new match also shows a toast.
		assertEquals(home.getString(R.string.matches_new), ShadowToast.getTextOfLatestToast());
		assertTrue(!home.findViewById(R.id.emptyStateText).isShown());
		row.performClick();
		assertTrue(host.runUntil(MatchActivity.class, 5000));
		assertEquals(theirs.getLong("id"), ((MatchActivity) host.current()).match.id);
		// Opening the match clears its isNew flag.
		assertTrue(!app().matchManager.matches.get(0).isNew);
		other.close();
	}

	private static long matchId(Peer other) throws Exception {
		return other.await("matches").getJSONArray("matches").getJSONObject(0).getLong("id");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void newestActivityFirstAndRemovedByTheServer() throws Exception {
		HomeActivity home = launchHome();
		ListView list = list(home);
		Peer first = matchWithPeer(app());
		long a = matchId(first);
		until(host, () -> list.getChildCount() == 1);
		Peer second = matchWithPeer(app());
		long b = matchId(second);
		until(host, () -> list.getChildCount() == 2);
		// The newer match is listed first.
		assertEquals(b, app().matchManager.matches.get(0).id);

		first.emit("matchMessage", new JSONObject().put("matchId", a).put("text", "hello"));
		// A message on the older match moves it to the top, with that message as its last text.
		until(host, () -> app().matchManager.matches.get(0).id == a && text(list.getChildAt(0), R.id.lastMessageText).equals("hello"));
		assertEquals("moments ago", text(list.getChildAt(0), R.id.activityText));
		assertEquals(home.getString(R.string.matches_message_new), text(list.getChildAt(1), R.id.lastMessageText));

		second.emit("matchRemove", new JSONObject().put("matchId", b));
		// Once the server removes match b, only match a is left.
		until(host, () -> list.getChildCount() == 1);
		assertEquals(a, app().matchManager.matches.get(0).id);
		first.close();
		second.close();
	}

	@Test
	public void afterAReconnectOnlyWhatTheAppLacksArrives() throws Exception {
		launchHome();
		Peer other = matchWithPeer(app());
		long id = matchId(other);
		until(host, () -> app().matchManager.findMatch(id) != null);
		other.emit("matchMessage", new JSONObject().put("matchId", id).put("text", "one"));
		until(host, () -> app().matchManager.findMatch(id).messages.size() == 1);
		// After the disconnect the app returns to the launch screen and connects again, while
		// "two" is sent during that time.
		app().connection.disconnect(false); // back to the launch screen, which connects again
		other.emit("matchMessage", new JSONObject().put("matchId", id).put("text", "two"));
		other.await("matchMessages");
		// Two "matchMessages" events must reach the peer before the app is checked.
		other.await("matchMessages");
		int toasts = ShadowToast.shownToastCount();

		until(host, () -> app().matchManager.matches.get(0).messages.size() >= 2);
		host.run(300);
		assertEquals(1, app().matchManager.matches.size());
		assertEquals(2, app().matchManager.matches.get(0).messages.size());
		assertEquals("two", app().matchManager.matches.get(0).getLastMessage().text);
		// After the reconnect only the missing message "two" arrives: the list still holds one
		// match with two messages, and no new toast is shown.
		assertEquals(toasts, ShadowToast.shownToastCount());
		other.close();
	}
}
