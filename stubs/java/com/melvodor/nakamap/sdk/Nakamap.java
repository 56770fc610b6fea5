package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Lobi chat SDK's client: setup keeps the application context; the shared client
 * keeps the new account's base name and whether its unread observer runs; the chat opens the SDK's
 * own screen, ChatActivity, where the user gets signed in.
 */
public final class Nakamap {
    static Context sContext;
    static String sClientId;
    static boolean sSignedIn;
    private static final Nakamap sClient = new Nakamap();

    String mNewAccountBaseName;
    boolean mObserving;

    private Nakamap() {
    }

    /** listener (sign-in results) is unused here. */
    public static void setup(Context context, String clientId, Object listener) {
        sContext = context;
        sClientId = clientId;
    }

    public static Nakamap sharedClient() {
        return sClient;
    }

    public static boolean isSignedIn() {
        return sSignedIn;
    }

    public void setNewAccountBaseName(String name) {
        mNewAccountBaseName = name;
    }

    public void startUnreadObserver() {
        mObserving = true;
    }

    public void stopUnreadObserver() {
        mObserving = false;
    }

    /** Unread groups: "!" until signed in; no message arrives without the chat server. */
    public String badgeValue() {
        return sSignedIn ? "0" : "!";
    }

    public static void showChatView() {
        openChatWithGroupID(null, null);
    }

    public static void openChatWithGroupID(String groupId, String groupName) {
        Intent intent = new Intent(sContext, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_GROUP_ID, groupId)
                .putExtra(ChatActivity.EXTRA_GROUP_NAME, groupName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }
}
