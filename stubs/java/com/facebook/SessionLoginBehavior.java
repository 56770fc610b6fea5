package com.facebook;

/** Stand-in for the Facebook SDK's login behaviours (Facebook app first, or web login only). */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
