/*
 * Connects GCM's callbacks to the platform. Registration and unregistration ids go to
 * GcmUtilities, and each pushed message is both posted as a notification and handed to GcmManager
 * for display.
 */
package com.fenvimex.miramolla;

import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.gcm.GcmUtilities;
import com.fenvimex.platform.notification.NotificationUtils;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM registration ids and push messages (named in the manifest; GCMBroadcastReceiver
 * hands intents to <package>.GCMIntentService).
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GcmUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GcmUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The text comes from the "message" extra. A push without that extra gives null, and the
        // null is passed to both calls below.
        String message = intent.getStringExtra("message");
        // The notification is posted first, then the in-app display runs; both get the same text.
        NotificationUtils.postNotification(context, message);
        GcmManager.displayGcmMessage(context, message);
    }
}
