package com.renren.mobile.rmsdk.oauthimpl.beanrequest;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Renren SDK's request executor. Instead of the Renren servers it holds their
 * data in memory, which requests read and change and the host (tests) sets up and reads: user
 * names, friend ids, and the link shares and photos posted (a Bundle each, with the sender's
 * "user_id" and "from" and the request's fields). Lock on the instance around use.
 */
public class BeanRequestImpl {
    private static BeanRequestImpl sInstance;
    public final Map<Long, String> users = new HashMap<Long, String>();
    public final Map<Long, List<Long>> friends = new HashMap<Long, List<Long>>();
    public final List<Bundle> shares = new ArrayList<Bundle>();
    public final List<Bundle> photos = new ArrayList<Bundle>();

    public static synchronized BeanRequestImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeanRequestImpl();
        }
        return sInstance;
    }
}
