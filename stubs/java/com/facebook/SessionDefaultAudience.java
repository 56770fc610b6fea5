package com.facebook;

/** Stand-in for the Facebook SDK's audience of posts made with publish permissions. */
public enum SessionDefaultAudience {
    FRIENDS
}
