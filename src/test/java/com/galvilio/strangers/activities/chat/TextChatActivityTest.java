/*
 * Exercises the text chat screen end to end: startChat sets positions for both sides, has a Peer
 * wait for a text chat, starts the app's search from home and holds the chat screen that opens.
 * Each test then drives one feature and checks both what the Peer receives and what the app shows:
 * messages, likes, reports, next, back with confirmation, the partner leaving, the banner hidden
 * by the keyboard, and the partner's profile. closePeer runs after every test so no Peer outlives
 * it.
 */
package com.galvilio.strangers.activities.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvilio.strangers.Host;
import com.galvilio.strangers.Peer;
import com.galvilio.strangers.R;
import com.galvilio.strangers.ServerCase;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.ViewProfileActivity;
import com.galvilio.strangers.logic.ChatManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class TextChatActivityTest extends ServerCase {
	private Peer peer;
	private TextChatActivity chat;

	@After
	public void closePeer() {
		if (peer != null) peer.close();
	}

	/** A text chat between the app (at 48.14, 11.58) and a Peer (at 52.52, 13.40) that waited for it. */
	private void startChat() throws Exception {
		// The Peer listens for every event the tests await, reports its location and starts
		// waiting before the app searches, so the app's search is paired with it at once.
		peer = new Peer("chatStart", "chatMessage", "alert", "chatStop", "discoverSearchUpdate");
		peer.emit("locationUpdate", new JSONObject().put("latitude", 52.52).put("longitude", 13.40).put("provider", "network"));
		searchAgain();
		HomeActivity home = launchHome();
		Location here = new Location("network");
		here.setLatitude(48.14);
		here.setLongitude(11.58);
		// Both positions are set before the search starts, giving the distance the profile test
		// expects.
		app().locationTracker.updateLocation(here);
		app().settings.localStore.videoChatEnabled = false;
		home.findViewById(R.id.buttonStartChat).performClick();
		assertTrue(host.runUntil(SearchActivity.class, 3000));
		host.awaitServer(10000, "discoverSearch session=" + session());
		peer.await("chatStart");
		// 8000 ms covers the partner card shown on the search screen before the chat opens.
		assertTrue(host.runUntil(TextChatActivity.class, 8000));
		chat = (TextChatActivity) host.current();
	}

	private void searchAgain() throws Exception {
		peer.emit("discoverSearch", new JSONObject().put("chatTypes", new JSONArray().put("text"))).await("discoverSearchUpdate");
	}

	private String session() {
		// The session identifier is private to the connection, so it is read by reflection to
		// match the server's lines for this app.
		return ReflectionHelpers.getField(app().connection, "sessionPublicIdentifier");
	}

	private List<String> shown() {
		List<String> text = new ArrayList<>();
		// Collects the visible text of the front screen's whole window.
		Host.visibleText(host.current().getWindow().getDecorView(), text);
		return text;
	}

	@Test
	public void messagesGoBothWays() throws Exception {
		startChat();
		((EditText) chat.findViewById(R.id.messageEdit)).setText("hello");
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals("hello", peer.await("chatMessage").getString("message"));
		peer.emit("chatMessage", new JSONObject().put("message", "hi there"));
		host.run(500);
		List<String> text = shown();
		// The partner's reply must come after the user's own message, and the input must be
		// cleared by sending.
		assertTrue(text.toString(), text.indexOf("hello") >= 0 && text.indexOf("hi there") > text.indexOf("hello"));
		assertEquals("", ((EditText) chat.findViewById(R.id.messageEdit)).getText().toString());
	}

	@Test
	public void likeReachesThePartner() throws Exception {
		startChat();
		chat.findViewById(R.id.buttonLike).performClick();
		// A like reaches the partner as an alert with message code 2, and a chatLike from the
		// partner shows the received toast here.
		assertEquals(2, peer.await("alert").getInt("messageCode"));
		host.run(100);
		assertEquals(app().getString(R.string.chat_like), ShadowToast.getTextOfLatestToast());
		peer.emit("chatLike", new JSONObject());
		host.run(500);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.chat_like_received)));
	}

	@Test
	public void reportSendsTheChosenReason() throws Exception {
		startChat();
		int[] reasons = { R.id.buttonInappropriateMessages, R.id.buttonInappropriateVideo, R.id.buttonBadLanguage, R.id.buttonSpam, R.id.buttonOther };
		for (int i = 0; i < reasons.length; i++) {
			shadowOf(chat).clickMenuItem(R.id.action_report);
			// Each reason button closes the report dialog at once and shows the success toast.
			ShadowDialog.getLatestDialog().findViewById(reasons[i]).performClick();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(app().getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
			// The button at index i maps to reason i + 1 on the server, so the five buttons send 1
			// to 5.
			assertTrue(host.awaitServer(10000, "chatReport ").contains(" reason=" + (i + 1) + " "));
		}
	}

	@Test
	public void nextStopsAndSearchesAgain() throws Exception {
		startChat();
		// Next stops the chat for the partner and starts a new search, and the chat screen is
		// destroyed.
		chat.findViewById(R.id.buttonNextChat).performClick();
		peer.await("chatStop");
		host.awaitServer(10000, "discoverSearch session=" + session());
		assertTrue(host.runUntil(SearchActivity.class, 3000));
		assertEquals(ChatManager.ChatState.SEARCH, app().chatManager.state);
		assertTrue(chat.isDestroyed());
	}

	@Test
	public void backAsksFirstThenEndsTheChat() throws Exception {
		startChat();
		chat.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.exitConfirmation), shadowOf(ask).getMessage().toString());
		// Declining keeps the chat screen and the CHAT state.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run(300);
		assertEquals(chat, host.current());
		assertEquals(ChatManager.ChatState.CHAT, app().chatManager.state);
		chat.onBackPressed();
		// Confirming ends the chat: home opens, the partner gets chatStop and the state goes idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(HomeActivity.class, 3000));
		peer.await("chatStop");
		assertEquals(ChatManager.ChatState.IDLE, app().chatManager.state);
	}

	@Test
	public void partnerLeavingShowsItAndSearchesAgain() throws Exception {
		startChat();
		// A partner's stop shows the left-conversation toast and starts a new search on the same
		// session.
		peer.emit("stop", new JSONObject());
		host.awaitServer(10000, "discoverSearch session=" + session());
		assertEquals(app().getString(R.string.alert_left_conversation), ShadowToast.getTextOfLatestToast());
		assertTrue(host.runUntil(SearchActivity.class, 3000));
		assertEquals(ChatManager.ChatState.SEARCH, app().chatManager.state);
		// The search goes on: the partner, searching again, is paired anew.
		searchAgain();
		assertTrue(host.runUntil(TextChatActivity.class, 8000));
	}

	@Test
	public void keyboardHidesTheBanner() throws Exception {
		startChat();
		View root = chat.getWindow().getDecorView();
		View banner = chat.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The keyboard takes the lower part of the screen: the visible frame shrinks.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() / 2);
		// Dispatching a global layout makes the screen compare the shrunken display with the
		// window and hide the banner; restoring the full height shows it again.
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.GONE, banner.getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight());
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void viewProfileShowsThePartner() throws Exception {
		startChat();
		chat.findViewById(R.id.buttonViewProfile).performClick();
		assertTrue(host.runUntil(ViewProfileActivity.class, 3000));
		// Under the default locale the distance is in miles: 504 km / 1.609 ≈ 313.
		assertEquals("313 mi away", ((TextView) host.current().findViewById(R.id.distanceText)).getText().toString()); // 504 km
		assertEquals("Germany", ((TextView) host.current().findViewById(R.id.locationText)).getText().toString());
	}
}
