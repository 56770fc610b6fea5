package net.metaps.sdk;

import android.app.Activity;

/**
 * Stand-in for the Metaps offer wall SDK: keeps the app id and mode it was initialised with, the
 * end user and scenario of the last offer wall launched, and how many install reports were sent.
 */
public final class Factory {
    public static volatile String appId;
    public static volatile int mode;
    public static volatile int initializeCalls;
    public static String offerUserId;
    public static String offerScenario;
    public static int installReports;

    private Factory() {
    }

    /** mode 1 is the test environment, 0 production; receiver (results listener) is unused here. */
    public static void initialize(Activity activity, Object receiver, String applicationId, int mode) {
        Factory.mode = mode;
        appId = applicationId;
        initializeCalls++;
    }

    public static void launchOfferWall(Activity activity, String endUserId, String scenario) {
        offerUserId = endUserId;
        offerScenario = scenario;
    }

    public static void runInstallReport() {
        installReports++;
    }
}
