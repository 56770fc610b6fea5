package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;

/**
 * Stand-in for the Lobi chat SDK's chat screen (a group's chat, or the chat list without a group):
 * opening it signs the user in, and the SDK tells its views that the access token was fetched.
 */
public class ChatActivity extends Activity {
    static final String EXTRA_GROUP_ID = "groupId";
    static final String EXTRA_GROUP_NAME = "groupName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_GROUP_NAME));
        Nakamap.sSignedIn = true;
        NakamapBroadcastManager.getInstance(this).sendBroadcast(new Intent("access_token_fetched"));
    }
}
