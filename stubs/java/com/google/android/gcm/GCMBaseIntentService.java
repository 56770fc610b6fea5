package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCM's base intent service: turns the intents GCMBroadcastReceiver hands on into
 * onRegistered, onUnregistered and onMessage calls of the app's subclass.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(context, intent.getStringExtra("unregistered"));
        } else {
            onRegistered(context, intent.getStringExtra("registration_id"));
        }
    }
}
