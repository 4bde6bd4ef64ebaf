package com.galvilio.strangers.res;

import com.galvilio.strangers.R;

/**
 * Styleable attribute arrays read by the app's own views and fragments.
 */
public final class Styleables {

	/**
	 * Attributes of the chat/match message fragments' &lt;fragment&gt; tags; index 0 is the boolean
	 * fadeOnTouch.
	 */
	public static final int[] ChatMessagesFragment = R.styleable.ChatMessagesFragment;

	private Styleables() {
	}
}
