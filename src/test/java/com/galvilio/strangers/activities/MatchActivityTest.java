/*
 * Exercises the match screen against the test server, with a second user as the other side of the
 * match. Each test that needs a match calls openMatch, which opens home, makes the match, waits
 * for the app to know it and opens the screen on its id; the Peer and id fields it fills are then
 * used by the test. Messages are checked in both directions and by side, the menu's profile, video
 * notice and delete actions in turn, and screens opened with a missing or unknown id must close.
 */
package com.galvilio.strangers.activities;

import static com.galvilio.strangers.fragments.MatchesFragmentTest.matchWithPeer;
import static com.galvilio.strangers.fragments.MatchesFragmentTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MatchActivityTest extends ServerCase {
	private Peer other;
	private long id;

	/** Home with a match made with a Peer, then the match screen opened for it. */
	private MatchActivity openMatch() throws Exception {
		launchHome();
		other = matchWithPeer(app());
		// The Peer's first matches event carries the new match; its id is kept in the field for
		// the test's later checks.
		id = other.await("matches").getJSONArray("matches").getJSONObject(0).getLong("id");
		// The screen needs the match already in the app's match manager, since an id it does not
		// hold makes the screen finish.
		until(host, () -> app().matchManager.findMatch(id) != null);
		host.current().startActivity(new Intent(host.current(), MatchActivity.class).putExtra("matchId", id));
		assertTrue(host.runUntil(MatchActivity.class, 5000));
		return (MatchActivity) host.current();
	}

	private static void assertRow(ListView list, int i, String text, int side) {
		LinearLayout row = (LinearLayout) list.getChildAt(i);
		assertEquals(text, ((TextView) row.findViewById(R.id.messageBody)).getText().toString());
		// Layout direction 0 is left-to-right, so a start or end gravity resolves to left or right
		// before only the horizontal bits are compared.
		assertEquals(side, Gravity.getAbsoluteGravity(row.getGravity(), 0) & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void messagesShowOnTheirSidesAndSentOnesComeBackFromTheServer() throws Exception {
		MatchActivity screen = openMatch();
		other.emit("matchMessage", new JSONObject().put("matchId", id).put("text", "hello"));
		ListView list = (ListView) screen.messagesFragment.getView();
		until(host, () -> list.getChildCount() == 1);
		other.await("matchMessages"); // its own message
		screen.send("hi back");
		// The first message of the first match in the echo must be the one just sent.
		assertEquals("hi back", other.await("matchMessages").getJSONArray("matches").getJSONObject(0)
				.getJSONArray("messages").getJSONObject(0).getString("text"));
		until(host, () -> list.getChildCount() == 2);
		// Messages from the partner sit on the left, the user's own on the right.
		assertRow(list, 0, "hello", Gravity.LEFT);
		assertRow(list, 1, "hi back", Gravity.RIGHT);
		other.close();
	}

	@Test
	public void menuShowsProfileAndVideoNoticeAndDeletesAfterConfirming() throws Exception {
		MatchActivity screen = openMatch();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_profile));
		assertTrue(host.runUntil(ViewProfileActivity.class, 5000));
		List<String> text = new ArrayList<>();
		Host.visibleText(host.current().getWindow().getDecorView(), text);
		assertTrue(text.toString(), text.contains("Anonymous"));
		host.current().finish();
		assertTrue(host.runUntil(MatchActivity.class, 5000));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_video_chat));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.match_video_unavailable), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets the dismissal posted by the button click run before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!dialog.isShowing());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// Deleting tells the server, which passes matchRemove with the same id to the other user,
		// and empties the local match list.
		assertEquals(id, other.await("matchRemove").getLong("matchId"));
		assertTrue(app().matchManager.matches.isEmpty());
		other.close();
	}

	@Test
	public void missingOrUnknownMatchIdClosesTheScreen() {
		// Both an intent with no matchId extra and an id the match manager does not hold end with
		// the screen finishing during setup.
		assertTrue(Robolectric.buildActivity(MatchActivity.class, new Intent()).setup().get().isFinishing());
		Intent unknown = new Intent().putExtra("matchId", 424242L);
		assertTrue(Robolectric.buildActivity(MatchActivity.class, unknown).setup().get().isFinishing());
	}
}
