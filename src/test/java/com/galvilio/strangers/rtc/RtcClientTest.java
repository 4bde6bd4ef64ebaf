/*
 * Runs video chats end to end through VideoChatCase's helpers. pair sets up a paired chat with the
 * app as initiator or answerer, and stream gives the app's RtcClient. receive returns the next
 * signalling message the app sent, and send hands one to the app as if from the partner. The tests
 * cover the offer delay, which side answers what, fallback ICE servers, and candidate removal in
 * both directions, with the video chat screen opening once ICE connects.
 */
package com.galvilio.strangers.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.os.SystemClock;
import android.view.ViewGroup;

import com.galvilio.strangers.R;
import com.galvilio.strangers.VideoChatCase;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.chat.VideoChatActivity;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.logic.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.IceCandidate;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/** The video stream: set up from chatStart, WebRTC signalling as chatRTC both ways, the chat opening on ICE connected. */
public class RtcClientTest extends VideoChatCase {
	@Test
	public void offerAfterTwoSecondsThenChatOpensWithBothViews() throws Exception {
		// The object pair(true) returns has shouldInitiate false, while the app's stream below is
		// the initiator.
		assertFalse(pair(true).getBoolean("shouldInitiate"));
		long started = SystemClock.uptimeMillis();
		RtcClient stream = stream();
		assertTrue(stream.initiator);
		// This pairing yields exactly one ICE server, and the first URL of that server is checked.
		assertEquals(1, stream.iceServers.size());
		assertEquals("stun:stun.l.google.com:19302", stream.iceServers.get(0).urls.get(0));
		JSONObject offer = receive();
		assertEquals("offer", offer.getString("type"));
		assertTrue(offer.getString("sdp").startsWith("v=0"));
		// The offer must not leave before about two seconds; 1900 ms allows for coarse clock
		// steps.
		assertTrue(SystemClock.uptimeMillis() - started >= 1900);
		send(sdp("answer"));
		// An answer plus one remote candidate let ICE connect and the video chat screen open.
		send(candidate());
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
		host.run(100);
		ViewGroup full = host.current().findViewById(R.id.fullscreenVideoView);
		ViewGroup pip = host.current().findViewById(R.id.pipVideoView);
		// The remote view fills the full-screen container, and a different renderer sits in the
		// picture-in-picture container.
		assertSame(stream.remoteView, full.getChildAt(0));
		assertTrue(pip.getChildAt(0) instanceof SurfaceViewRenderer);
		assertNotSame(stream.remoteView, pip.getChildAt(0));
		assertEquals(ChatManager.ChatState.CHAT, app().chatManager.state);
		// From the answer on, the app's signalling names the partner as its target.
		assertEquals(peer.publicId, stream.peerId);
	}

	@Test
	public void answererAnswersTheOfferAndTargetsThePartner() throws Exception {
		assertTrue(pair(false).getBoolean("shouldInitiate"));
		// As answerer the app waits for the partner's offer, answers it, and then sends its own
		// candidate.
		send(sdp("offer"));
		send(candidate());
		JSONObject answer = receive();
		assertEquals("answer", answer.getString("type"));
		assertEquals("candidate", receive().getString("type"));
		assertEquals(peer.publicId, stream().peerId);
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
	}

	/** A search gets this video chatStart, as the app's socket hands it on, and ends up with the default ICE servers. */
	private void defaultIceServersAfter(JSONObject start) throws Exception {
		launchHome();
		// Camera and microphone permissions are granted first, so the start chat button leads to
		// the search screen.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		host.current().findViewById(R.id.buttonStartChat).performClick();
		assertTrue(host.runUntil(SearchActivity.class, 5000));
		// socket is private in Connection, so reflection is used to reach every chatStart
		// listener.
		Field f = Connection.class.getDeclaredField("socket");
		f.setAccessible(true);
		start.put("type", "video").put("shouldInitiate", true);
		// Each listener gets the same video chatStart, with shouldInitiate set to true.
		for (Emitter.Listener l : ((Socket) f.get(app().connection)).listeners("chatStart")) l.call(start);
		runUntil(() -> stream() != null && stream().iceServers != null);
		// The count matches defaultIceServers() and the second entry's URL is checked, showing the
		// servers passed in did not replace the defaults.
		assertEquals(RtcClient.defaultIceServers().size(), stream().iceServers.size());
		assertEquals("stun:stun.services.mozilla.com", stream().iceServers.get(1).urls.get(0));
	}

	@Test
	public void defaultIceServersWhenNoneParse() throws Exception {
		// The only entry gives urls as a string rather than an array, and the test expects no
		// server from it, so the defaults apply.
		defaultIceServersAfter(new JSONObject().put("iceServers", new JSONArray().put(new JSONObject().put("urls", "stun:nowhere"))));
	}

	@Test
	public void defaultIceServersWithoutAnArray() throws Exception {
		// No iceServers key at all also leads to the defaults.
		defaultIceServersAfter(new JSONObject());
	}

	@Test
	public void initiatorIgnoresAnOffer() throws Exception {
		pair(true);
		assertEquals("offer", receive().getString("type"));
		// An offer sent to the initiator, even with a candidate, leaves the chat in CONNECT after
		// a second; only the answer that follows opens it.
		send(sdp("offer"));
		send(candidate());
		host.run(1000);
		assertEquals(ChatManager.ChatState.CONNECT, app().chatManager.state);
		send(sdp("answer"));
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
	}

	@Test
	public void answererIgnoresAnAnswer() throws Exception {
		pair(false);
		// The answerer likewise ignores an answer and its candidate; the offer sent afterwards is
		// answered and opens the chat.
		send(sdp("answer"));
		send(candidate());
		host.run(1000);
		assertEquals(ChatManager.ChatState.CONNECT, app().chatManager.state);
		send(sdp("offer"));
		assertEquals("answer", receive().getString("type"));
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
	}

	@Test
	public void removedCandidatesAreDroppedAndSent() throws Exception {
		pair(true);
		assertEquals("offer", receive().getString("type"));
		JSONObject candidate = candidate();
		send(candidate);
		// The candidate is removed right after it is sent, so after the answer the chat stays in
		// CONNECT; sending the same candidate again lets it connect.
		send(new JSONObject().put("type", "remove-candidates").put("candidates", new JSONArray().put(candidate)));
		host.run(500);
		send(sdp("answer"));
		host.run(1000);
		assertEquals(ChatManager.ChatState.CONNECT, app().chatManager.state);
		send(candidate);
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
		// Local candidates the peer connection drops go to the partner as one message.
		stream().onLocalIceCandidatesRemoved(new IceCandidate[] { new IceCandidate("0", 0, "candidate:9") });
		JSONObject removal;
		// Skips any other signalling the app sends until the removal message arrives.
		while (!(removal = receive()).getString("type").equals("remove-candidates")) { }
		JSONObject gone = removal.getJSONArray("candidates").getJSONObject(0);
		// IceCandidate takes sdpMid, line index and sdp in that order, so "0", 0 and "candidate:9"
		// come back as id, label and candidate.
		assertEquals("candidate:9", gone.getString("candidate"));
		assertEquals(0, gone.getInt("label"));
		assertEquals("0", gone.getString("id"));
	}
}
