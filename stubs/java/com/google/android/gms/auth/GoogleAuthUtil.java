package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Google Play services' OAuth token source: issues a token and keeps its account and scope. */
public final class GoogleAuthUtil {
    /** "account scope" of each issued token. */
    public static final Map<String, String> issued = new ConcurrentHashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        String token = UUID.randomUUID().toString();
        issued.put(token, accountName + " " + scope);
        return token;
    }
}
