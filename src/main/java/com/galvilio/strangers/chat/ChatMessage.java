package com.galvilio.strangers.chat;

/**
 * One message of the current chat.
 */
public final class ChatMessage {

	public String text;

	public boolean fromSelf;

	/**
	 * In seconds.
	 */
	public long timestamp;
}
