package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Analytics v3's install campaign receiver: keeps each referrer it was given. */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final List<String> referrers = new ArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }
}
