package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdX install and event tracking SDK: keeps the environment it was connected to
 * (1 test, 0 production) and each event as "name data currency".
 */
public final class AdXConnect {
    public static int environment = -1;
    public static final List<String> events = new ArrayList<String>();

    private AdXConnect() {
    }

    public static void getAdXConnectInstance(Context context, boolean update, int environment) {
        AdXConnect.environment = environment;
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        events.add(event + " " + data + " " + currency);
    }
}
