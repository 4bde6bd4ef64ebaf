/*
 * Feeds server-shaped match JSON to MatchesUpdateTask and checks the outcome both in
 * MatchManager's in-memory list and in the Realm store. match builds one match object. apply waits
 * until the app's MatchManager has loaded, runs the task on the test thread, then drains the main
 * looper so the work the task posted is done before the asserts. stored reads a record back from
 * the default Realm. The restart test builds a second MatchManager over the same store, and the
 * clear test goes through the connection's own matches listener instead of apply.
 */
package com.galvilio.strangers.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.data.records.MatchRecord;
import com.galvilio.strangers.model.Match;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MatchesUpdateTask's new, update and removal branches, and MatchManager's load of what they stored. */
@RunWith(RobolectricTestRunner.class)
public class MatchesUpdateTaskTest {
	private final App app = (App) RuntimeEnvironment.getApplication();

	/**
	 * participantId 1 makes participant "1" the app's own user, so getPartner is participant "2",
	 * who carries the given name, age 30, country DE and distance 12; start is the same fixed
	 * instant for every match.
	 */
	private static JSONObject match(long id, String partnerName, String lastUpdate) throws Exception {
		JSONObject participants = new JSONObject()
				.put("1", new JSONObject().put("profile", new JSONObject().put("gender", "male")))
				.put("2", new JSONObject().put("profile", new JSONObject().put("gender", "female").put("age", 30)
						.put("firstName", partnerName).put("geo", new JSONObject().put("countryCode", "DE").put("distance", 12))));
		return new JSONObject().put("id", id).put("participantId", 1).put("start", "2018-01-01T12:00:00.000Z")
				.put("lastUpdate", lastUpdate).put("participants", participants);
	}

	/** Applies the matches once the app's own load of the store has finished, as a server answer would come after it. */
	private void apply(JSONObject... matches) throws Exception {
		// Polls in real time with sleeps, since loaded is set away from the test thread; after 5 s
		// the task runs regardless.
		for (long end = System.currentTimeMillis() + 5000; !app.matchManager.loaded && System.currentTimeMillis() < end; ) Thread.sleep(10);
		new MatchesUpdateTask(app.matchManager, new JSONArray(java.util.Arrays.asList(matches))).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MatchRecord stored(long id) {
		// Gives null once the match is gone from the store.
		return Realm.getDefaultInstance().where(MatchRecord.class).equalTo("id", id).findFirst();
	}

	@Test
	public void updateReplacesParticipantsAndDatesOfTheKnownMatch() throws Exception {
		// Drains what the app posted to the main looper at start-up before any update is applied.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject message = new JSONObject().put("id", 1).put("senderId", 2).put("text", "hi").put("created", "2018-01-02T08:00:00.000Z");
		apply(match(7, "Ann", "2018-01-02T08:00:00.000Z").put("isNew", true).put("messages", new JSONArray().put(message)));
		// Same id 7 as before, with a new partner name and lastUpdate but no isNew and no
		// messages, so it takes the update branch.
		apply(match(7, "Bea", "2018-01-03T09:30:00.000Z"));

		assertEquals(1, app.matchManager.matches.size());
		Match m = app.matchManager.findMatch(7);
		// createdAt comes from start, 12:00 UTC on the first day of 2018 giving 1514808000000 ms;
		// lastUpdate comes from the second apply, day 3 at 09:30 UTC giving 1514971800000 ms.
		assertEquals(1514808000000L, m.createdAt.getTime());
		assertEquals(1514971800000L, m.lastUpdate.getTime());
		assertEquals(2, m.participants.size());
		assertEquals("Bea", m.getPartner().profile.firstName);
		assertTrue("an update keeps the new dot", m.isNew);
		// The message from the first apply survives the update, with its date parsed from created:
		// 08:00 UTC on day 2 is 1514880000000 ms.
		assertEquals(1, m.messages.size());
		assertEquals(1514880000000L, m.messages.get(0).date.getTime());
		assertEquals(1514971800000L, stored(7).getLastUpdate().getTime());
		// Index 1 of the stored participants is the partner, whose name the update also replaced
		// in the store.
		assertEquals("Bea", stored(7).getParticipants().get(1).getProfile().getFirstName());
	}

	@Test
	public void removalDropsTheMatchFromMemoryAndStore() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		apply(match(8, "Ann", "2018-01-02T08:00:00.000Z"), match(9, "Cid", "2018-01-02T08:00:00.000Z"));
		// A body with only id and isRemoved is enough for removal; match 9 in the same store is
		// left as it was.
		apply(new JSONObject().put("id", 8).put("isRemoved", true));

		assertNull(app.matchManager.findMatch(8));
		assertNull(stored(8));
		assertEquals(1, app.matchManager.matches.size());
		assertEquals("Cid", stored(9).getParticipants().get(1).getProfile().getFirstName());
	}

	@Test
	public void storedMatchesAreLoadedAfterARestart() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject message = new JSONObject().put("id", 3).put("senderId", 1).put("text", "see you").put("created", "2018-01-02T08:00:00.000Z");
		apply(match(11, "Ann", "2018-01-02T08:00:00.000Z").put("messages", new JSONArray().put(message)));
		shadowOf(Looper.getMainLooper()).idle();

		// Initialising Realm again and building a fresh MatchManager means the load sees only what
		// the store holds, not the app's in-memory list.
		Realm.init(app); // a new process reads the store file again
		MatchManager restarted = new MatchManager(app);
		for (long end = System.currentTimeMillis() + 5000; !restarted.loaded && System.currentTimeMillis() < end; ) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, restarted.matches.size());
		Match m = restarted.matches.get(0);
		assertEquals(11, m.id);
		assertEquals(1, m.participantId);
		assertEquals("Ann", m.getPartner().profile.firstName);
		assertEquals(12, m.getPartner().profile.distance);
		assertEquals("see you", m.getLastMessage().text);
		// lastMessageId comes from the stored message's id, 3.
		assertEquals(3, m.lastMessageId);
	}

	@Test
	public void oneToastForABatchOfNewMatches() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Two new matches in one batch give a single toast with the matches_new text, and each
		// keeps its new flag.
		apply(match(14, "Ann", "2018-01-02T08:00:00.000Z").put("isNew", true), match(15, "Cid", "2018-01-02T08:00:00.000Z").put("isNew", true));

		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.matches_new), ShadowToast.getTextOfLatestToast());
		assertTrue(app.matchManager.findMatch(14).isNew && app.matchManager.findMatch(15).isNew);
	}

	@Test
	public void matchesWithClearReplaceAllKnownMatches() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		apply(match(12, "Ann", "2018-01-02T08:00:00.000Z"));
		JSONObject matches = new JSONObject().put("clear", true).put("matches", new JSONArray().put(match(13, "Cid", "2018-01-02T08:00:00.000Z")));
		// Goes through the connection's matches listener, which takes an object with clear and a
		// matches array rather than the plain array apply passes.
		app.connection.socket.listeners("matches").get(0).call(matches);
		// The listener's work finishes away from the test thread, so the loop idles the main
		// looper between 10 ms sleeps until match 13 appears or 5 s pass.
		for (long end = System.currentTimeMillis() + 5000; app.matchManager.findMatch(13) == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, app.matchManager.matches.size());
		// clear removed match 12 from the store as well as from memory.
		assertNull(stored(12));
		assertEquals("Cid", stored(13).getParticipants().get(1).getProfile().getFirstName());
	}
}
