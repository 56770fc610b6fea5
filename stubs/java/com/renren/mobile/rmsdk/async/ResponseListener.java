package com.renren.mobile.rmsdk.async;

import com.renren.mobile.rmsdk.core.exception.RRException;

/** Stand-in for the Renren SDK's listener of a request's answer. */
public interface ResponseListener<T> {
    void onComplete(T response);

    void onRRException(RRException e);
}
