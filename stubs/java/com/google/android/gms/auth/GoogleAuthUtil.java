package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' OAuth token source: issues a token, and keeps its account
 * and scope, once the account has agreed to the scope on the consent screen.
 */
public final class GoogleAuthUtil {
    /** "account scope" of each issued token. */
    public static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
    /** "account scope" pairs agreed to; the consent screen is the host's, answered by whoever runs it. */
    public static final Set<String> granted = ConcurrentHashMap.newKeySet();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        if (!granted.contains(accountName + " " + scope)) {
            throw new UserRecoverableAuthException("consent needed", new Intent("com.google.android.gms.auth.CONSENT")
                    .putExtra("authAccount", accountName).putExtra("scope", scope));
        }
        String token = UUID.randomUUID().toString();
        issued.put(token, accountName + " " + scope);
        return token;
    }
}
