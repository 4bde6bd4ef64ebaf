/*
 * Posted to the main looper by parseJSONRecentAvatars. When run, it passes the boxed count and the
 * names array to LoadAvatarsTask in the order the task reads them.
 */
package com.galvilio.strangers.logic;

import org.json.JSONArray;

/**
 * Starts an avatar load on the thread that runs it.
 */
final class LoadAvatarsRunnable implements Runnable {
    final DiscoveryManager discoveryManager;
    final int sessionsCount;
    final JSONArray array;

    LoadAvatarsRunnable(DiscoveryManager discoveryManager, int sessionsCount, JSONArray jsonArray) {
        this.discoveryManager = discoveryManager;
        this.sessionsCount = sessionsCount;
        this.array = jsonArray;
    }

    @Override
    public final void run() {
        discoveryManager.new LoadAvatarsTask().execute(this.sessionsCount, this.array);
    }
}
