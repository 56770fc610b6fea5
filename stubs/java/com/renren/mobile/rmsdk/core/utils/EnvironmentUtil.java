package com.renren.mobile.rmsdk.core.utils;

import android.content.Context;

/** Stand-in for the Renren SDK's environment: the "from" id (the app's channel) sent with each request. */
public class EnvironmentUtil {
    private static EnvironmentUtil sInstance;
    private int from;

    public static synchronized EnvironmentUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EnvironmentUtil();
        }
        return sInstance;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getFrom() {
        return from;
    }
}
