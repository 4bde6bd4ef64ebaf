// Stand-in for Google Analytics' HitBuilders (obfuscated name d): a_2 is EventBuilder
// (a(String, String) set, a() build), d_2 is ScreenViewBuilder (a(String) keeps the campaign
// link as it is under "&dl", a() build). A hit is a map of "&"-parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {
    private d() {
    }

    public static final class a_2 {
        private final Map<String, String> params = new HashMap<>();

        public a_2() {
            params.put("&t", "event");
        }

        public a_2 a(String name, String value) {
            params.put(name, value);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }

    public static final class d_2 {
        private final Map<String, String> params = new HashMap<>();

        public d_2() {
            params.put("&t", "screenview");
        }

        public d_2 a(String url) {
            params.put("&dl", url);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }
}
