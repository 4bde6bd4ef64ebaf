package com.galvilio.strangers.chat;

import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.chat.ChatActivity;
import com.galvilio.strangers.logic.ChatManager;

import org.json.JSONObject;

/**
 * The media stream of one chat (app.chatManager.stream). ChatManager and Connection drive it through
 * start, handleRtcData and release; the chat screen through attachActivity, pauseActivity,
 * resumeActivity and restoreListener. Each of these hands on to a hook that a stream engine such as
 * RtcClient overrides (calling super); the hooks here do nothing.
 */
public class ChatController {

	public final App app;

	/**
	 * The partner's public identifier, the target of outgoing signalling. Taken from the sender of
	 * each incoming "chatRTC"; null until the first one arrives.
	 */
	public String peerId;

	/**
	 * The chat screen that shows this stream, or null while none is attached.
	 */
	public ChatActivity activity;

	public ChatController(App app) {
		this.app = app;
	}

	/**
	 * Called by ChatManager when a video chat starts connecting.
	 */
	public void start() {
		onConnect();
	}

	/**
	 * Called on the main thread with the "rtcData" of a "chatRTC" and the sender's public identifier.
	 */
	public void handleRtcData(String senderPublicIdentifier, JSONObject rtcData) {
		peerId = senderPublicIdentifier;
		onRTCData(senderPublicIdentifier, rtcData);
	}

	/**
	 * Ends the stream when the chat stops; activity is the current chat screen, possibly null.
	 */
	public void release(ChatActivity activity) {
		onCallEnd(activity);
		this.activity = null;
	}

	public void attachActivity(ChatActivity activity) {
		this.activity = activity;
		attachViews(activity);
	}

	public void pauseActivity(ChatActivity activity) {
		onPause(activity);
	}

	public void resumeActivity(ChatActivity activity) {
		onResume(activity);
	}

	/**
	 * Detaches the chat screen when it is destroyed; the stream's status goes back to the app-wide
	 * listener, the chat manager.
	 */
	public void restoreListener(ChatManager statusListener) {
		activity = null;
	}

	// Hooks

	public void onConnect() {
	}

	public void onRTCData(String senderPublicIdentifier, JSONObject rtcData) {
	}

	public void onCallEnd(ChatActivity activity) {
	}

	public void attachViews(ChatActivity activity) {
	}

	public void onPause(ChatActivity activity) {
	}

	public void onResume(ChatActivity activity) {
	}
}
