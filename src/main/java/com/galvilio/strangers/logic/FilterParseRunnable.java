/*
 * Runs on the main looper and starts a FilterParseTask over the manager's filters. The task reads
 * the discover JSON as its first parameter.
 */
package com.galvilio.strangers.logic;

import org.json.JSONObject;

final class FilterParseRunnable implements Runnable {
    final DiscoveryManager discoveryManager;
    final JSONObject object;

    FilterParseRunnable(DiscoveryManager discoveryManager, JSONObject jsonObject) {
        this.discoveryManager = discoveryManager;
        this.object = jsonObject;
    }

    @Override
    public final void run() {
        new DiscoveryManager.FilterParseTask(this.discoveryManager.filters).execute(this.object);
    }
}
