// Stand-in for Google Analytics' HitBuilders (obfuscated name d): a_2 is EventBuilder
// (a(String, String) set, a() build), d_2 is ScreenViewBuilder (a(String)
// setCampaignParamsFromUrl, a() build). A hit is a map of "&"-parameters.
package com.google.android.gms.analytics;

import android.net.Uri;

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
        private static final String[][] CAMPAIGN_PARAMS = {
                {"utm_campaign", "&cn"}, {"utm_source", "&cs"}, {"utm_medium", "&cm"},
                {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};
        private final Map<String, String> params = new HashMap<>();

        public d_2() {
            params.put("&t", "screenview");
        }

        public d_2 a(String url) {
            Uri uri = Uri.parse(url);
            if (uri.isHierarchical()) {
                for (String[] param : CAMPAIGN_PARAMS) {
                    String value = uri.getQueryParameter(param[0]);
                    if (value != null) {
                        params.put(param[1], value);
                    }
                }
            }
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }
}
