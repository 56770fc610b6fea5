package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Flurry analytics SDK: keeps the session starts ("start KEY") and ends ("end"). */
public final class FlurryAgent {
    public static final List<String> sessions = new ArrayList<String>();

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sessions.add("start " + apiKey);
    }

    public static void onEndSession(Context context) {
        sessions.add("end");
    }
}
