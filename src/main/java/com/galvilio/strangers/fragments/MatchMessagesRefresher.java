package com.galvilio.strangers.fragments;

/**
 * A Runnable that refreshes a MatchMessagesFragment's adapter and scrolls its list to the end,
 * meant for posting to the UI thread.
 */
public final class MatchMessagesRefresher implements Runnable {

    final MatchMessagesFragment fragment;

    public MatchMessagesRefresher(MatchMessagesFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.adapter.notifyDataSetChanged();
        fragment.scrollToBottom();
    }
}
