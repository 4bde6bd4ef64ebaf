/*
 * Checks Connection against the test server: handshake rejections, failed and lost connections and
 * their retry, the heartbeat and its idle cut-off, server alerts, and what a known user's
 * handshake sets up. Server events are either real answers from the running server or are faked by
 * calling the socket's own listeners, through serverSends or by wrapping the handshake listener.
 * Results are read from dialogs and toasts, which awaitDialog and awaitToast poll for, and from
 * lines the server logged. beat and awaitClosed move the looper clock or wait on it, so heartbeat
 * and disconnect lines appear before the asserts.
 */
package com.galvilio.strangers.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.DisclaimerActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.activities.SetupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import io.socket.emitter.Emitter;

public class ConnectionTest extends ServerCase {

	private String text(int id) {
		return app().getString(id);
	}

	private AlertDialog awaitDialog() throws Exception {
		// Polls at most 100 times, running the host 50 ms each round, and returns null if no
		// dialog has appeared by then.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) host.run(50);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String awaitToast() throws Exception {
		// Same polling as awaitDialog, for the latest toast's text; null if none was shown.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) host.run(50);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Moves the clock on by one heartbeat period and waits until the server saw the heartbeat. */
	private void beat(Connection c) throws Exception {
		// The awaited line carries this session's public identifier, so a heartbeat from another
		// session does not end the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		host.awaitServer(3000, "heartbeat session=" + c.sessionPublicIdentifier);
	}

	/** Waits until the server saw this connection go and the app's socket counts itself closed (the client sends its disconnect before it marks itself closed). */
	private void awaitClosed(Connection c) throws Exception {
		host.awaitServer(3000, "disconnect session=" + c.sessionPublicIdentifier);
		for (int i = 0; i < 100 && c.isConnected(); i++) host.run(20);
	}

	/** Hands this event to the connection as if the server had sent it. */
	private void serverSends(String event, JSONObject body) {
		// Calls the first listener registered for the event directly on the test thread, so
		// nothing goes over the network and only that listener sees the body.
		app().connection.socket.listeners(event).get(0).call(body);
	}

	@Test
	public void rejectedHandshakeShowsDialogWhoseCloseEndsApp() throws Exception {
		final Emitter.Listener handshake = app().connection.socket.listeners("handshake").get(0);
		final JSONObject rejection = new JSONObject().put("error", 1);
		// off removes the app's own handshake listener before once adds a wrapper, so the server's
		// real answer is dropped and the original listener gets error code 1 instead, a single
		// time.
		app().connection.socket.off("handshake").once("handshake", args -> handshake.call(rejection));
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = awaitDialog();
		// Code 1 gives the maintenance text, and the dialog cannot be dismissed with back or an
		// outside touch.
		assertEquals(text(R.string.handshake_reject_maintenance), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		// The last started activity carries FLAG_ACTIVITY_NEW_TASK and the stack holds one screen,
		// so the neutral button leaves no activity at all.
		assertTrue((host.lastStarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(1, host.stack.size());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.run(100);
		assertNull(host.current());
	}

	@Test
	public void rejectionTextFollowsCodeOrServerMessage() throws Exception {
		final Emitter.Listener handshake = app().connection.socket.listeners("handshake").get(0);
		// With no handshake listener left, the server's reply has no effect, and each case below
		// reaches the app only through the saved listener.
		app().connection.socket.off("handshake");
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		// Code 2 maps to the update text, an unmapped code such as 7 to the unknown text, and an
		// errorMessage takes the place of the text for code 1.
		Object[][] cases = {
				{ new JSONObject().put("error", 2), text(R.string.handshake_reject_update) },
				{ new JSONObject().put("error", 7), text(R.string.handshake_reject_unknown) },
				{ new JSONObject().put("error", 1).put("errorMessage", "Back at 5"), "Back at 5" } };
		for (Object[] c : cases) {
			handshake.call(c[0]);
			host.run(100);
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void failedConnectShowsRetryingAndRetriesAfterFiveSeconds() throws Exception {
		// The server is started again in finally, so later tests have it even when an assertion
		// here fails.
		Host.stopServer();
		try {
			host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
			assertEquals(text(R.string.error_connection_failed), awaitToast());
			host.run(50);
			// After the failure toast, the launch screen's status line switches to the retrying
			// text.
			assertEquals(text(R.string.status_retrying_connection), ((TextView) host.current().findViewById(R.id.progressStatus)).getText().toString());
		} finally {
			Host.startServer();
		}
		// Five seconds of main-looper time fires the retry, which now reaches the restarted server
		// and goes on to setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(host.runUntil(SetupActivity.class, 3000));
	}

	@Test
	public void failedReconnectOfReadySessionSaysLost() throws Exception {
		launchTo(SetupActivity.class);
		app().connection.disconnect(false);
		// Waits in real time for the socket to close, then stops the server so the reconnect of
		// this already set-up session fails.
		for (int i = 0; i < 100 && app().connection.isConnected(); i++) Thread.sleep(20);
		Host.stopServer();
		try {
			// A session that had got as far as setup reports the connection as lost rather than
			// failed, and the app falls back to the launch screen.
			assertEquals(text(R.string.error_connection_lost), awaitToast());
			assertTrue(host.current() instanceof LaunchActivity);
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void answeredHeartbeatsKeepConnection() throws Exception {
		launchTo(SetupActivity.class);
		Connection c = app().connection;
		// Six answered heartbeats, 24 seconds of looper time, leave both the connection and the
		// setup screen in place.
		for (int i = 0; i < 6; i++) beat(c);
		assertTrue(c.isConnected());
		assertTrue(host.current() instanceof SetupActivity);
	}

	@Test
	public void fourUnansweredHeartbeatsReturnToLaunch() throws Exception {
		launchTo(SetupActivity.class);
		Connection c = app().connection;
		Activity setup = host.current();
		// Removes the app's heartbeat listener so no answer reaches the connection; mark separates
		// the heartbeats sent from here on.
		c.socket.off("heartbeat");
		int mark = Host.serverLog.size();
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			host.run(100);
		}
		// end is the index of this session's disconnect line; exactly four heartbeat lines must
		// lie between mark and it, even though six periods were idled.
		int end = Host.serverLog.indexOf(host.awaitServer(3000, "disconnect session=" + c.sessionPublicIdentifier));
		assertEquals(4, Host.serverLog.subList(mark, end).stream().filter(l -> l.startsWith("heartbeat")).count());
		// The app then comes up again by itself: Home is reached and the old setup screen is
		// destroyed.
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		assertTrue(setup.isDestroyed());
	}

	@Test
	public void idleAppWithNoScreenDisconnectsAfter240Seconds() throws Exception {
		launchTo(SetupActivity.class);
		Connection c = app().connection;
		// Pausing the front screen leaves no screen in front, which is the case the idle check
		// acts on.
		host.front().pause();
		// 238 seconds back is inside the 240-second limit, so the next heartbeat keeps the
		// connection; taking 4 more seconds off below moves it past the limit and the next period
		// closes it.
		c.lastActivityTime = System.currentTimeMillis() / 1000 - 238;
		beat(c);
		assertTrue(c.isConnected());
		c.lastActivityTime -= 4;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		awaitClosed(c);
		assertFalse(c.isConnected());
	}

	@Test
	public void idleCheckKeepsConnectionWhileScreenInFront() throws Exception {
		launchTo(SetupActivity.class);
		Connection c = app().connection;
		// 300 seconds back is past the idle limit, yet with the setup screen resumed the heartbeat
		// keeps the connection and moves lastActivityTime to the current second; the one-second
		// slack below allows for a tick between the two reads.
		c.lastActivityTime = System.currentTimeMillis() / 1000 - 300;
		beat(c);
		assertTrue(c.isConnected());
		assertTrue(c.lastActivityTime >= System.currentTimeMillis() / 1000 - 1);
	}

	@Test
	public void screenResumedWhileDisconnectedGoesBackToLaunch() throws Exception {
		launchTo(SetupActivity.class);
		Activity setup = host.current();
		host.front().pause();
		app().connection.disconnect(false);
		awaitClosed(app().connection);
		// Resuming a screen while the socket is closed makes the app start over; it ends on Home,
		// with the setup screen destroyed.
		host.front().resume();
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		assertTrue(setup.isDestroyed());
	}

	@Test
	public void alertToastShowsLikeReceived() throws Exception {
		launchTo(SetupActivity.class);
		// displayType 0 shows the alert as a toast, and messageCode 2 picks the like-received
		// text.
		serverSends("alert", new JSONObject().put("displayType", 0).put("messageCode", 2));
		assertEquals(text(R.string.chat_like_received), awaitToast());
	}

	@Test
	public void unmoderatedAlertDialogOffersCommunityGuidelines() throws Exception {
		launchTo(SetupActivity.class);
		// displayType 1 shows a dialog; code 1 gives the unmoderated title, and its negative
		// button opens the disclaimer screen.
		serverSends("alert", new JSONObject().put("displayType", 1).put("messageCode", 1));
		AlertDialog dialog = awaitDialog();
		assertEquals(text(R.string.dialog_unmoderated_title), shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(DisclaimerActivity.class, 3000));
	}

	@Test
	public void alertTextOrNothing() throws Exception {
		launchTo(SetupActivity.class);
		// Code 0 without text and code 5 with empty text both show nothing: neither a dialog nor a
		// toast follows.
		serverSends("alert", new JSONObject().put("displayType", 1).put("messageCode", 0));
		serverSends("alert", new JSONObject().put("displayType", 0).put("messageCode", 5).put("messageText", ""));
		host.run(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		// An unmapped code with messageText shows that text under the About title, with no visible
		// negative button.
		serverSends("alert", new JSONObject().put("displayType", 1).put("messageCode", 9).put("messageText", "Be nice"));
		AlertDialog dialog = awaitDialog();
		assertEquals("Be nice", shadowOf(dialog).getMessage());
		assertEquals(text(R.string.action_about), shadowOf(dialog).getTitle());
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void handshakeSyncsMatchesRetriesPushTokenAndRebuildsAdRequest() throws Exception {
		// A known user's handshake makes the app send its push token and ask for matches; the
		// stored profile fills the ad request with gender 1 for male and a birthday in which
		// birthMonth 12 becomes Calendar.DECEMBER.
		String id = knownUser(new JSONObject().put("gender", "male").put("birthDay", 31).put("birthMonth", 12).put("birthYear", 1990), null);
		launchTo(HomeActivity.class);
		host.awaitServer(5000, "userFCMToken user=" + id);
		host.awaitServer(5000, "getMatches user=" + id);
		assertEquals(1, app().adRequest.gender);
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(app().adRequest.birthday);
		assertEquals(1990, birthday.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, birthday.get(Calendar.MONTH));
		assertEquals(31, birthday.get(Calendar.DAY_OF_MONTH));
	}
}
