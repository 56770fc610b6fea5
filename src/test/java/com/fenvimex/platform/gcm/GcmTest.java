/*
 * Checks GCM registration and push display through GcmManager against the stub PlatformServer.
 * Robolectric does not run the service intents that GCMBroadcastReceiver starts, so runGcmService
 * builds GCMIntentService for each one. The display receiver only logs what it gets, so setUp
 * raises logging to DEBUG. displayed() then looks for "GcmManager.received! " plus the message
 * under the "miramolla" tag. await polls a condition for up to 5 seconds while idling the main
 * looper.
 */
package com.fenvimex.platform.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.miramolla.GCMIntentService;
import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.miramolla.R;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private PlatformServer server;
    private GameActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp() throws IOException {
        FenvimexPlatform.shutdown();
        server = PlatformServer.start();
        activity = GameTestSupport.startGame().get();
        app = shadowOf(activity.getApplication());
        // GcmManager's display receiver only logs what it receives.
        FenvimexPlatform.getConfig().setLoggingLevel(NPConfig.ELOGGING_LEVEL.ELOGGING_DEBUG);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails with the given text once 5 seconds pass without the condition holding, and idles the
     * main looper and sleeps 10 ms between checks.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            GameTestSupport.idleMain();
            Thread.sleep(10);
        }
    }

    /** Delivers pending broadcasts, then runs the app's GCM service on each intent GCMBroadcastReceiver started. */
    private void runGcmService() {
        GameTestSupport.idleMain();
        Intent started;
        // Drains every queued service start; each must target GCMIntentService, and
        // startCommand(0, 1) runs it with no flags and start id 1.
        while ((started = app.getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        }
    }

    private static boolean displayed(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("miramolla")) {
            if (item.msg.endsWith("GcmManager.received! " + message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gcmIdReachesTheServerAndPushMessagesAreShown() throws Exception {
        GcmManager.register(activity);
        runGcmService();
        String regId = GCMRegistrar.getRegistrationId(activity);
        await("registered on server", () -> GCMRegistrar.isRegisteredOnServer(activity));
        // The server must have received the registration id exactly once.
        assertEquals(Arrays.asList(regId), server.deviceTokens());

        // A registered device sends its stored id to the server without asking GCM again.
        GcmManager.onDestroy(activity);
        GcmManager.register(activity);
        await("id sent again", () -> server.deviceTokens().size() == 2);
        assertEquals(regId, server.deviceTokens().get(1));
        GameTestSupport.idleMain();
        // The second registration sends the stored id without starting any GCM service.
        assertNull(app.getNextStartedService());

        String pkg = activity.getPackageName();
        // Simulates a GCM push: a RECEIVE broadcast for this package, with the app's package as
        // category and the text in the "message" extra.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
                .putExtra("message", "hello"));
        runGcmService();
        ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        await("notification", () -> shown.size() == 1);
        assertEquals("hello", shadowOf(shown.getAllNotifications().get(0)).getContentText());
        await("display", () -> displayed("hello"));

        GcmManager.onDestroy(activity);
        GcmManager.displayGcmMessage(activity, "bye");
        GameTestSupport.idleMain();
        // After onDestroy the display receiver is gone, so "bye" is never logged.
        assertFalse(displayed("bye"));
    }

    @Test
    public void serverFailureDropsTheGcmIdAndNoSenderRegistersNothing() throws Exception {
        GcmManager.register(activity);
        runGcmService();
        await("registered on server", () -> GCMRegistrar.isRegisteredOnServer(activity));

        // Both server paths, for a stored id and for a new GCM id, unregister from GCM on failure.
        server.setFailing(true);
        GcmManager.onDestroy(activity);
        GcmManager.register(activity);
        await("stored id dropped", () -> GCMRegistrar.getRegistrationId(activity).isEmpty());
        GcmManager.onDestroy(activity);
        GcmManager.register(activity);
        runGcmService();
        await("new id dropped", () -> GCMRegistrar.getRegistrationId(activity).isEmpty());
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
        // The failed sends add no token, so only the first successful one is recorded.
        assertEquals(1, server.deviceTokens().size());
        // Drains the service starts still queued after the drops.
        runGcmService();

        GcmManager.onDestroy(activity);
        // A null sender id makes register start no GCM service and register no DISPLAY_MESSAGE
        // receiver.
        FenvimexPlatform.getConfig().setupGCM(null, GameActivity.class.getName(), R.drawable.icon, R.string.app_name);
        GcmManager.register(activity);
        GameTestSupport.idleMain();
        assertNull(app.getNextStartedService());
        assertTrue(app.getReceiversForIntent(new Intent("com.fenvimex.platform.gcm.DISPLAY_MESSAGE")).isEmpty());
    }
}
