/*
 * Builds an event by chaining: with names it, track adds properties, increment lists people
 * properties to raise, and a push method sends it. Since the builder keeps its data after a push,
 * one event can be pushed to both services. updateUserDetails stands apart and sets the Mixpanel
 * profile names and email.
 */
package com.velvifen.coinaphoto.helpers;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velvifen.coinaphoto.App;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects one event with its properties and hands it on to AppsFlyer or Mixpanel. A failing SDK
 * is logged and never reaches the caller.
 */
public class AnalyticsHelper {

    private static final String MIXPANEL_KEY = "YOUR_MIXPANEL_TOKEN";

    private Context context;
    private String eventName;
    /**
     * A key tracked twice keeps only its last value.
     */
    private Map<String, Object> properties = new HashMap<>();
    /**
     * Duplicates are kept, so a property listed twice is raised by 2.
     */
    private ArrayList<String> increments = new ArrayList<>();

    private AnalyticsHelper(Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
    }

    public static AnalyticsHelper with(Context context, String eventName) {
        return new AnalyticsHelper(context, eventName);
    }

    public AnalyticsHelper track(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public AnalyticsHelper increment(String property) {
        increments.add(property);
        return this;
    }

    public void pushToAppsFlyer() {
        try {
            AppsFlyerLib.getInstance().trackEvent(context, eventName, properties);
        } catch (Exception e) {
            Log.e(App.TAG, "AppsFlyer event failed", e);
        }
    }

    public void pushToMixPanel() {
        try {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_KEY);
            // The map becomes the event's JSON properties; each listed people property then goes
            // up by exactly 1.
            mixpanel.track(eventName, new JSONObject(properties));
            for (String property : increments) {
                mixpanel.getPeople().increment(property, 1);
            }
        } catch (Exception e) {
            Log.e(App.TAG, "Mixpanel event failed", e);
        }
    }

    public static void updateUserDetails(Context context, String firstName, String lastName, String fullName, String email) {
        try {
            MixpanelAPI.People people = MixpanelAPI.getInstance(context, MIXPANEL_KEY).getPeople();
            // Mixpanel's reserved profile properties for first name, last name, full name and
            // email.
            people.set("$first_name", firstName);
            people.set("$last_name", lastName);
            people.set("$name", fullName);
            people.set("$email", email);
        } catch (Exception e) {
            Log.e(App.TAG, "Mixpanel user details failed", e);
        }
    }
}
