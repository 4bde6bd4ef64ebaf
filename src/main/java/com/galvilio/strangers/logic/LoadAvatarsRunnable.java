package com.galvilio.strangers.logic;

import org.json.JSONArray;

/**
 * Starts an avatar load for one page on the thread that runs it.
 */
final class LoadAvatarsRunnable implements Runnable {
    final DiscoveryManager discoveryManager;
    final int page;
    final JSONArray array;

    LoadAvatarsRunnable(DiscoveryManager discoveryManager, int page, JSONArray jsonArray) {
        this.discoveryManager = discoveryManager;
        this.page = page;
        this.array = jsonArray;
    }

    @Override
    public final void run() {
        // A new task each time, since an AsyncTask can only be executed once.
        discoveryManager.new LoadAvatarsTask().execute(this.page, this.array);
    }
}
