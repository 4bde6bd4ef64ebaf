/*
 * Wraps a DiscoverFragment's refreshAvatars call in a Runnable for code that takes one.
 */
package com.galvilio.strangers.fragments;

public final class RefreshRunnable implements Runnable {
	final DiscoverFragment fragment;

	public RefreshRunnable(DiscoverFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.refreshAvatars();
	}
}
