package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker: keeps the activity starts and stops
 * ("start Name", "stop Name") and the hits it was sent.
 */
public final class EasyTracker {
    public static final List<String> activities = new ArrayList<String>();
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        activities.add("start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        activities.add("stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
