package com.galvilio.strangers.logic;

import org.json.JSONObject;

/**
 * Starts a filter parse with the manager's current rules.
 */
final class DiscoveryManager$2 implements Runnable {
    final DiscoveryManager discoveryManager;
    final JSONObject object;

    DiscoveryManager$2(DiscoveryManager discoveryManager, JSONObject jsonObject) {
        this.discoveryManager = discoveryManager;
        this.object = jsonObject;
    }

    @Override
    public final void run() {
        // A new task per run; the rules are held weakly by the task.
        new DiscoveryManager.FilterParseTask(this.discoveryManager.filters).execute(this.object);
    }
}
