package com.galvilio.strangers.chat;

import com.galvilio.strangers.model.UserProfile;

/**
 * The settings of the current chat (app.chatManager.chatSettings), filled from "chatStart".
 */
public final class ChatProperties {

	/**
	 * 1 video, 2 text, 0 unknown.
	 */
	public byte chatType;

	public boolean canSendLike;

	/**
	 * Distance to the partner; -1 when unknown.
	 */
	public int distance = -1;

	public final ChatPartner partner = new ChatPartner();

	public static final class ChatPartner {

		public UserProfile profile;

		public String level;
	}
}
