package com.melvodor.nakamap.sdk;

import android.content.Context;

/** Stand-in for the Lobi chat SDK's resource lookup: a(type, name) gives the id of the app's resource. */
public final class cm {
    private cm() {
    }

    public static int a(String type, String name) {
        Context context = Nakamap.sContext;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
