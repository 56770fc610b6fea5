package com.renren.mobile.rmsdk.core.exception;

/** Stand-in for the Renren SDK's request error. */
public class RRException extends Exception {
    public RRException(String message) {
        super(message);
    }
}
