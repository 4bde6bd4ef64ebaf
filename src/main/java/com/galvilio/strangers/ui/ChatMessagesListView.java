package com.galvilio.strangers.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The message list of a chat or match. While intercepting, the list takes every touch itself, so
 * that a touch on a faded list reaches its touch listener (which reveals it) instead of the
 * message rows; the fragments turn it off while the list is revealed.
 */
public class ChatMessagesListView extends ListView {

	private boolean intercepting;

	public ChatMessagesListView(Context context) {
		super(context);
	}

	public ChatMessagesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMessagesListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setIntercepting(boolean intercepting) {
		this.intercepting = intercepting;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return intercepting || super.onInterceptTouchEvent(event);
	}
}
