package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AdWords conversion tracking's install referrer receiver: keeps each referrer it was given. */
public class InstallReceiver extends BroadcastReceiver {
    public static final List<String> referrers = new ArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }
}
