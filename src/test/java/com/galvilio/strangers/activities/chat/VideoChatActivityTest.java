/*
 * Drives a video chat that VideoChatCase sets up through chat(), pair(), stream(), peer and host,
 * and checks what the screen does with its controls, the report and congestion dialogs, the
 * background notification and each way a chat ends. Most tests end the same way: the partner peer
 * must receive "chatStop", and the host must land on SearchActivity or HomeActivity. The state of
 * the local tracks is read straight from PeerConnectionClient's private fields by reflection,
 * after its executor has been given a turn.
 */
package com.galvilio.strangers.activities.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.VideoChatCase;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.rtc.PeerConnectionClient;
import com.galvilio.strangers.rtc.RtcClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The video chat screen: its controls, report, congestion dialog, background notification, and how a chat ends. */
public class VideoChatActivityTest extends VideoChatCase {
	/** Whether the peer client's track in this field is enabled, once its queued tasks have run. */
	private static boolean enabled(PeerConnectionClient client, String track) throws Exception {
		// The empty task is submitted and then awaited, so that track changes queued on the same
		// executor before it have had their chance to run before the field is read.
		PeerConnectionClient.executor.submit(() -> { }).get();
		Field f = PeerConnectionClient.class.getDeclaredField(track);
		f.setAccessible(true);
		// The field named by track holds a WebRTC MediaStreamTrack, and its private "enabled" flag
		// is read directly from that object.
		Field e = org.webrtc.MediaStreamTrack.class.getDeclaredField("enabled");
		e.setAccessible(true);
		return e.getBoolean(f.get(client));
	}

	private String text(int id) {
		return app().getString(id);
	}

	@Test
	public void controlsMuteOwnMediaAndPartnerAndCycleCamera() throws Exception {
		VideoChatActivity chat = chat(true);
		PeerConnectionClient client = stream().peerConnection;
		assertTrue(enabled(client, "localAudioTrack"));
		chat.findViewById(R.id.buttonMutePublisher).performClick();
		// A control that is switched off is dimmed to 0.4 alpha, and the delta of 0 requires
		// exactly that value.
		assertEquals(0.4f, chat.findViewById(R.id.buttonMutePublisher).getAlpha(), 0);
		assertFalse(enabled(client, "localAudioTrack"));
		chat.findViewById(R.id.buttonMutePublisher).performClick();
		assertTrue(enabled(client, "localAudioTrack"));
		chat.findViewById(R.id.buttonMuteSubscriber).performClick();
		assertEquals(0.4f, chat.findViewById(R.id.buttonMuteSubscriber).getAlpha(), 0);
		// Muting the partner does not touch a local track, so the test checks the client's own
		// flag instead.
		assertTrue(client.subscriberMuted);
		// Without a camera (none under Robolectric) the task switches nothing.
		chat.findViewById(R.id.buttonCycleCamera).performClick();
		// The camera switch runs as a task on the executor, so the log is read only after that
		// task has finished.
		PeerConnectionClient.executor.submit(() -> { }).get();
		assertTrue(ShadowLog.getLogsForTag("PeerConnectionClient").stream()
				.anyMatch(l -> l.msg.contains("not a camera")));
	}

	@Test
	public void reportSendsAShotOfThePartnersVideo() throws Exception {
		VideoChatActivity chat = chat(true);
		shadowOf(chat).clickMenuItem(R.id.action_report);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buttonSpam).performClick();
		assertFalse(dialog.isShowing());
		// The toast appears only once the report has gone through, so the looper is run until it
		// shows.
		runUntil(() -> text(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
		// The report carries the frame as Base64 in this callback field, and non-empty decoded
		// bytes show that a picture was taken.
		byte[] shot = Base64.decode(stream().snapshotCallback.reason, Base64.DEFAULT);
		assertTrue(shot.length > 0);
		assertTrue(app().reportSent);
	}

	@Test
	public void congestionIndicatorExplainsInADialog() throws Exception {
		VideoChatActivity chat = chat(true);
		chat.findViewById(R.id.congestionIndicator).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog must show the mid-level congestion text.
		assertEquals(text(R.string.chat_congestion_dialog_message_mid),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The dismissal is posted to the main looper, so the looper is idled before the dialog is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noConnectionWithin30sSearchesAgain() throws Exception {
		// After pairing, the first message the app sends is an SDP offer, and no answer ever comes
		// back.
		pair(true);
		assertEquals("offer", receive().getString("type"));
		// The clock runs on by seconds, so that the heartbeats the app sends meanwhile are answered.
		for (int s = 0; s < 30; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			host.run(30);
		}
		// Thirty simulated seconds without a connection produce the timeout toast and put the chat
		// manager back into SEARCH.
		assertEquals(text(R.string.alert_stream_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(ChatManager.ChatState.SEARCH, app().chatManager.state);
		peer.await("chatStop", host);
		assertTrue(host.runUntil(SearchActivity.class, 5000));
	}

	@Test
	public void iceDisconnectedSearchesAgain() throws Exception {
		chat(true);
		// As PeerConnectionClient reports an ICE state DISCONNECTED (the stand-in never loses one).
		stream().onIceDisconnected();
		assertEquals(ChatManager.ChatState.SEARCH, app().chatManager.state);
		peer.await("chatStop", host);
		assertTrue(host.runUntil(SearchActivity.class, 5000));
	}

	@Test
	public void peerConnectionErrorToastsAndGoesHome() throws Exception {
		// chat(false) sets up the answering side, which receives the second offer sent below.
		chat(false);
		// A second offer makes the answering side create a second description, which the client reports as an error.
		send(sdp("offer"));
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		// The toast shows the client's error text word for word.
		assertEquals("Multiple SDP create.", ShadowToast.getTextOfLatestToast());
		assertEquals(ChatManager.ChatState.IDLE, app().chatManager.state);
		peer.await("chatStop", host);
	}

	@Test
	public void backgroundChatShowsNotificationUntilBackOrEnded() throws Exception {
		chat(true);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing and stopping the front activity sends the chat to the background, and running
		// the host lets the notification with id 1 be posted as an ongoing event.
		host.front().pause().stop();
		host.run(100);
		assertTrue((shadowOf(notifications).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		host.front().restart().resume();
		// Coming back to the front removes the notification at once, without running the host.
		assertNull(shadowOf(notifications).getNotification(1));
		host.front().pause().stop();
		host.run(100);
		assertNotNull(shadowOf(notifications).getNotification(1));
		// The chat is ended from outside the screen while it is in the background, and the
		// notification must be gone once Home is showing.
		app().chatManager.stopChat(false);
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void leavingReleasesTheStream() throws Exception {
		VideoChatActivity chat = chat(true);
		RtcClient stream = stream();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// While the chat runs, the audio mode is MODE_IN_COMMUNICATION and a receiver for headset
		// plugging is registered; leaving must undo both.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertTrue(headsetReceiver());
		chat.onBackPressed();
		// Pressing back asks for confirmation first, and only the positive button leaves the chat.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(HomeActivity.class, 5000));
		peer.await("chatStop", host);
		assertNull(app().chatManager.stream);
		assertNull(stream.peerConnection);
		assertNull(stream.remoteView);
		assertFalse(headsetReceiver());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	/**
	 * True while any receiver registered on the app context listens for ACTION_HEADSET_PLUG.
	 */
	private boolean headsetReceiver() {
		return shadowOf(app()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(AudioManager.ACTION_HEADSET_PLUG));
	}
}
