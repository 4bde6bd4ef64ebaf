// Stand-in for Google Analytics' HitBuilders: EventBuilder and ScreenViewBuilder, which keeps the
// campaign link as it is under "&dl". A hit is a map of "&"-parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static final class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            params.put("&dl", url);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
