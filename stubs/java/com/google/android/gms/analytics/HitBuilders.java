package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (the SDK is not served here): only the screen view the app builds.
 */
public final class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }

    }// ScreenViewBuilder

}
