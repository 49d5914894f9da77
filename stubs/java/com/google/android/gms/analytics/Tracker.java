package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (the SDK is not served here): only the members the app calls.
 * A hit is not sent anywhere: it is logged with android.util.Log, tag "GAv4", as "Hit: {...}" with its
 * parameters ("&t" hit type, "&cd" screen name, "&tid" tracking id).
 */
public final class Tracker {

    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> result = new HashMap<String, String>(params);
        result.putAll(hit);
        Log.i("GAv4", "Hit: " + result);
    }

}
