/*
 * Drives MetapsManager through the game activity: a platform connect starts initialisation on
 * another thread, after which the offer wall can open with the connected user id. Calls to
 * onUpdate send install reports to the Factory stub, spaced out by a growing interval. Logging out
 * stops both the reports and the offer. The manager is a singleton and the stub keeps static
 * counters, so each test resets them first.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import com.fenvimex.platform.api.DeviceAuth;

import net.metaps.sdk.Factory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MetapsTest {

    @Before
    public void setUp() {
        // The singleton and the stub counters are static and would carry counts over from an
        // earlier test without this reset.
        MetapsManager.s_instance = null;
        Factory.initializeCalls = 0;
        Factory.installReports = 0;
    }

    /** Initialisation runs on its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** As if that much time had passed since the last install report. */
    private static void advance(long millis) {
        MetapsManager manager = MetapsManager.getInstance();
        long last = ReflectionHelpers.getField(manager, "mUpdateTime");
        ReflectionHelpers.setField(manager, "mUpdateTime", last - millis);
    }

    @Test
    public void offerWallOpensAndInstallReportsDoubleTheirInterval() throws Exception {
        GameActivity activity = GameTestSupport.startGame().get();
        activity.clearCloseLaunchedActivityFlag();
        activity.onUpdate();
        // Before any platform connect, onUpdate sends no install report.
        assertEquals(0, Factory.installReports);

        activity.getPlatformListener().onConnect(0,
                ReflectionHelpers.callConstructor(DeviceAuth.class, ClassParameter.from(String.class, "u1")));
        await(MetapsManager::isOfferEnabled);
        assertEquals(1, Factory.initializeCalls);
        // A plain connect initialises the stub in mode 0, and the offer below uses the "live"
        // scenario.
        assertEquals(0, Factory.mode);
        MetapsManager.offer();
        GameTestSupport.idleMain();
        assertEquals("u1", Factory.offerUserId);
        assertEquals("live", Factory.offerScenario);
        assertTrue(activity.isCloseLaunchedActivity());

        // The first onUpdate after the connect reports once, and the second one falls inside the
        // interval and adds nothing.
        activity.onUpdate();
        activity.onUpdate();
        assertEquals(1, Factory.installReports);
        // Counted from the first report, 10 s gives nothing and 20 s gives a second report. From
        // that report, 20 s gives nothing and 40 s gives a third. Each wait is twice the one
        // before.
        long[] steps = {10000, 10000, 20000, 20000};
        int[] reports = {1, 2, 2, 3};
        for (int i = 0; i < steps.length; i++) {
            advance(steps[i]);
            activity.onUpdate();
            assertEquals(reports[i], Factory.installReports);
        }

        activity.getPlatformListener().onLoggedOut();
        // Even 100 s after logout no report is sent, and the offer is switched off.
        advance(100000);
        activity.onUpdate();
        assertEquals(3, Factory.installReports);
        assertFalse(MetapsManager.isOfferEnabled());

        // Initialising again with true sets the stub to mode 1, and the next offer uses the
        // "debug" scenario.
        MetapsManager.getInstance().initialize(activity, true);
        await(() -> Factory.initializeCalls == 2);
        assertEquals(1, Factory.mode);
        MetapsManager.getInstance().setEndUserId("u2");
        MetapsManager.offer();
        GameTestSupport.idleMain();
        assertEquals("debug", Factory.offerScenario);
    }
}
