package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (GCMRegistrar): keeps the registration id and
 * the "registered on server" flag in its own preferences, and answers register/unregister with
 * the REGISTRATION broadcast to the app's GCMBroadcastReceiver, as GCM does.
 */
public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** GCM needs API level 8. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * The manifest must declare the <package>.permission.C2D_MESSAGE permission and a receiver
     * guarded by the c2dm SEND permission that takes RECEIVE and REGISTRATION for the package.
     */
    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(pkg + ".permission.C2D_MESSAGE", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + pkg + ".permission.C2D_MESSAGE");
        }
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
            boolean found = false;
            for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
                found |= PERMISSION_SEND.equals(info.activityInfo.permission);
            }
            if (!found) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Issues an id for the sender, stores it and hands it to the app by the REGISTRATION broadcast. */
    public static void register(Context context, String senderId) {
        String regId = senderId + ":" + UUID.randomUUID();
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        sendToApp(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
    }

    /** Drops the id and hands it to the app by the REGISTRATION broadcast as "unregistered". */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REG_ID).commit();
        sendToApp(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    /** Nothing held outside the preferences. */
    public static void onDestroy(Context context) {
    }

    private static void sendToApp(Context context, Intent intent) {
        String pkg = context.getPackageName();
        context.sendBroadcast(intent.setPackage(pkg).addCategory(pkg));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
