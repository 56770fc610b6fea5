/*
 * Checks FenvimexPlatform connection and dashboard flows against a local stub PlatformServer.
 * Results are read from the calls the NativeEngine stub records on listener methods. setUp shuts
 * down any earlier platform, starts a fresh server, then starts the game. Each test polls
 * engineCall until a listener method has been hit the expected number of times. The tests cover
 * the id given on connect, that id staying the same across reconnects, a timeout once the server
 * is gone, a dashboard guarded by one indicator, logout when the id changes, and server errors.
 */
package com.fenvimex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.miramolla.MetapsManager;
import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.platform.core.dialog.IndicatorDialog;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import enginestub.NativeEngine;
import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformConnectionTest {
    private PlatformServer server;
    private GameActivity activity;

    @Before
    public void setUp() throws IOException {
        // Drops platform state left by an earlier test in the same process before the game is
        // started again.
        FenvimexPlatform.shutdown();
        server = PlatformServer.start();
        activity = GameTestSupport.startGame().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the engine's count-th call of that listener method; returns its arguments. */
    private static Object[] engineCall(String method, int count) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper so posted callbacks run and sleeping
        // 10 ms so background threads progress. The final check needs the exact count, so extra
        // calls also fail: with count 2 and three calls recorded, the loop exits at once and the
        // assertion fails. The returned array holds the arguments of the count-th call, index
        // count - 1.
        long end = System.currentTimeMillis() + 5000;
        List<Object[]> calls;
        while ((calls = NativeEngine.calls("FenvimexPlatformListenerNative." + method)).size() < count
                && System.currentTimeMillis() < end) {
            GameTestSupport.idleMain();
            Thread.sleep(10);
        }
        assertEquals(method, count, calls.size());
        return calls.get(count - 1);
    }

    @Test
    public void connectGivesTheEngineAndMetapsTheServersId() throws Exception {
        FenvimexPlatform.connect(0);
        Object[] args = engineCall("onConnect", 1);
        assertEquals(NPConst.RESULT_OK, args[0]);
        // The first listener argument is the result code, the second the DeviceAuth carrying the
        // id.
        String id = ((DeviceAuth) args[1]).fenvimexId;
        assertNotNull(id);
        // The same id is expected inside MetapsManager, read reflectively from its private field.
        assertEquals(id, ReflectionHelpers.getField(MetapsManager.getInstance(), "mEndUserId"));

        // A new connection of the same device gets the same id.
        NPConfig config = FenvimexPlatform.getConfig();
        FenvimexPlatform.shutdown();
        // The saved config is reused with a new listener; NativeEngine keeps its record across the
        // shutdown, so the next onConnect is the second call.
        FenvimexPlatform.initialize(activity, config, new FenvimexPlatformListenerNative());
        FenvimexPlatform.connect(0);
        assertEquals(id, ((DeviceAuth) engineCall("onConnect", 2)[1]).fenvimexId);

        // Nothing listens on the server's port any more.
        String url = System.getProperty("platform.server.url");
        server.stop();
        // The URL is read before stop and set back after it, so the next connect aims at the same
        // address, where nothing now listens.
        System.setProperty("platform.server.url", url);
        FenvimexPlatform.connect(0);
        args = engineCall("onConnect", 3);
        assertEquals(NPConst.RESULT_ERROR_TIMEOUT, args[0]);
        // On timeout no DeviceAuth is passed.
        assertNull(args[1]);
    }

    @Test
    public void dashboardOpensAfterTheIdCheckAndRechecksOnClose() throws Exception {
        FenvimexPlatform.connect(0);
        String id = ((DeviceAuth) engineCall("onConnect", 1)[1]).fenvimexId;

        FenvimexPlatform.launchDashboard(3);
        // A second launch while the first is still checking the id must not show another
        // indicator: exactly one IndicatorDialog is showing, and only one onDashboardOpened
        // follows.
        FenvimexPlatform.launchDashboard();
        int indicators = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            indicators += dialog instanceof IndicatorDialog && dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, indicators);
        assertEquals(NPConst.RESULT_OK, engineCall("onDashboardOpened", 1)[0]);
        // Once the dashboard opens, the indicator is hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FenvimexPlatform.REQUEST_LAUNCH_DASHBOARD, started.requestCode);
        assertEquals(DashboardActivity.class.getName(), started.intent.getComponent().getClassName());
        // The option from the first launch, 3, travels in the intent extra "option".
        assertEquals(3, started.intent.getIntExtra("option", 0));

        // The id changes while the dashboard is open; its close button returns to the game.
        server.changeFenvimexId(id);
        // Builds the dashboard from the intent the game started. The first child of its content
        // view is the screen with a background, and that screen's first child is the close button.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, started.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(screen.getBackground());
        screen.getChildAt(0).performClick();
        assertTrue(dashboard.isFinishing());
        // Robolectric does not route results back by itself, so the cancel result is delivered by
        // hand; the close is expected to report onDashboardClosed and then onLoggedOut because the
        // id changed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        engineCall("onDashboardClosed", 1);
        engineCall("onLoggedOut", 1);

        FenvimexPlatform.launchDashboard();
        engineCall("onLoggedOut", 2);
        // After the logout, a launch reports another onLoggedOut and starts no dashboard activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        server.setFailing(true);
        FenvimexPlatform.launchDashboard();
        assertEquals(NPConst.RESULT_ERROR_SERVER, engineCall("onDashboardOpened", 2)[0]);
    }
}
