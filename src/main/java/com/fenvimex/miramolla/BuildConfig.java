package com.fenvimex.miramolla;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
