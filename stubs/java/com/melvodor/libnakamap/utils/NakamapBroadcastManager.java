/*
 * Passes register, unregister and send straight to the support library's LocalBroadcastManager,
 * through one shared instance built from the application context.
 */
package com.melvodor.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Stand-in for the Lobi chat SDK's in-app broadcast manager: a local broadcast manager. */
public final class NakamapBroadcastManager {
    private static NakamapBroadcastManager sInstance;
    private final LocalBroadcastManager mManager;

    private NakamapBroadcastManager(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized NakamapBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NakamapBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        mManager.sendBroadcast(intent);
    }
}
