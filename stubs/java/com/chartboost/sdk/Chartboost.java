package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chartboost ads SDK: keeps the lifecycle calls it gets ("create appId signature",
 * "start", "session", "stop", "destroy", "back"). It shows no ad, so it never consumes back.
 */
public final class Chartboost {
    public static final List<String> calls = new ArrayList<String>();
    private static Chartboost sInstance;

    private Chartboost() {
    }

    public static synchronized Chartboost sharedChartboost() {
        if (sInstance == null) {
            sInstance = new Chartboost();
        }
        return sInstance;
    }

    /** delegate: the ad event listener; unused here. */
    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        calls.add("create " + appId + " " + appSignature);
    }

    public void onStart(Activity activity) {
        calls.add("start");
    }

    public void startSession() {
        calls.add("session");
    }

    public void onStop(Activity activity) {
        calls.add("stop");
    }

    public void onDestroy(Activity activity) {
        calls.add("destroy");
    }

    public boolean onBackPressed() {
        calls.add("back");
        return false;
    }
}
