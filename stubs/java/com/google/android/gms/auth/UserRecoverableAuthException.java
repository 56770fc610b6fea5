package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Google Play services' auth failure that the user can resolve (consent). */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen where the user resolves it. */
    public Intent getIntent() {
        return mIntent;
    }
}
