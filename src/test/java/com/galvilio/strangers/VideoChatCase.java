package com.galvilio.strangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.chat.VideoChatActivity;
import com.galvilio.strangers.rtc.RtcClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

/** Video chats between the app and a Peer that speaks the app's WebRTC signalling (see RtcClient) by hand. */
public abstract class VideoChatCase extends ServerCase {
	protected Peer peer;

	/** From Home, the app searches a video chat and is paired with the Peer; appOffers picks who makes the offer. Returns the Peer's chatStart. */
	protected JSONObject pair(boolean appOffers) throws Exception {
		launchHome();
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		peer = new Peer("chatStart", "chatRTC", "chatStop", "discoverSearchUpdate");
		JSONObject search = new JSONObject().put("chatTypes", new JSONArray().put("video"));
		if (!appOffers) peer.emit("discoverSearch", search).await("discoverSearchUpdate");
		host.current().findViewById(R.id.buttonStartChat).performClick();
		assertTrue(host.runUntil(SearchActivity.class, 5000));
		if (appOffers) peer.emit("discoverSearch", search);
		JSONObject start = peer.await("chatStart", host);
		// The app's peer connection is made in a task posted after its chatStart.
		runUntil(() -> stream() != null && stream().peerConnection != null);
		return start;
	}

	/** Runs the app until the condition holds, for at most 5 s. */
	protected void runUntil(java.util.function.BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); host.run(20)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
		}
	}

	protected RtcClient stream() {
		return (RtcClient) app().chatManager.stream;
	}

	/** The Peer sends this rtcData to its partner. */
	protected void send(JSONObject rtcData) throws Exception {
		peer.emit("chatRTC", new JSONObject().put("rtcData", rtcData));
	}

	/** The next rtcData the Peer receives. */
	protected JSONObject receive() throws Exception {
		return peer.await("chatRTC", host).getJSONObject("rtcData");
	}

	protected static JSONObject sdp(String type) throws Exception {
		return new JSONObject().put("type", type).put("sdp", "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
	}

	protected static JSONObject candidate() throws Exception {
		return new JSONObject().put("type", "candidate").put("label", 0).put("id", "0")
				.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host generation 0");
	}

	/** A running video chat: the app offered, the Peer answered, ICE connected and the chat screen is in front. */
	protected VideoChatActivity chat(boolean appOffers) throws Exception {
		pair(appOffers);
		if (appOffers) {
			assertEquals("offer", receive().getString("type"));
			send(sdp("answer"));
		} else {
			send(sdp("offer"));
		}
		send(candidate());
		assertTrue(host.runUntil(VideoChatActivity.class, 5000));
		return (VideoChatActivity) host.current();
	}

	@After
	public void closePeer() {
		if (peer != null) peer.close();
	}
}
