package com.galvilio.strangers.activities.chat;

import android.os.Bundle;
import android.widget.Toast;

import com.galvilio.strangers.R;

/**
 * Chat Activity for text-only chats.
 *
 */
public class TextChatActivity extends ChatActivity {

	@Override
	public final int getLayoutId() {
		return R.layout.chat_text_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar is absent when the layout has no toolbar, so each call on it is guarded.
		if (getDelegate().getSupportActionBar() != null) {
			getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(true);
			getDelegate().getSupportActionBar().setTitle(R.string.chat_text);
		}
	}

	@Override
	public final void report() {
		// Text chats have no screenshot step, so the report is sent at once without one.
		app.connection.reportChat(null);

		// Confirm the report
		Toast.makeText(this, R.string.report_success, Toast.LENGTH_LONG).show();
	}
}
