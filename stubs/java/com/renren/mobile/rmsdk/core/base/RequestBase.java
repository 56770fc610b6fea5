package com.renren.mobile.rmsdk.core.base;

import android.os.Bundle;

import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

/** Stand-in for the Renren SDK's request base: each request answers itself from the in-memory Renren data. */
public abstract class RequestBase<T> {
    /** call holds the sender's "user_id" and "from" id. */
    public abstract T answer(BeanRequestImpl data, Bundle call) throws RRException;
}
