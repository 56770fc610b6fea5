package com.facebook;

/** Stand-in for the Facebook SDK's exception for a login or dialog the user canceled. */
public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
