/*
 * Drives PurchaseManagerInterface the way the engine does and checks the
 * PurchaseManagerListenerNative callbacks it sends back, with args[0] as the PurchaseResult. The
 * static report helper is also used by IABManagerNativeTest. It runs an action and polls until the
 * engine records the named call. installStore registers StandInBillingService for the billing bind
 * intent so that setup can bind to it. Each test starts a PlatformServer (one test reads its error
 * logs), starts the game and clears the PurchaseManager singleton. Tests that need the service
 * call installStore and then setup before anything else.
 */
package com.fenvimex.platform.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.vending.billing.StandInBillingService;
import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.platform.purchase.PurchaseManager.ResultCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import enginestub.NativeEngine;
import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerInterfaceTest {
    /**
     * Prefix joined to each callback name, as in PurchaseManagerListenerNative.onSetupCompleted.
     */
    private static final String L = "PurchaseManagerListenerNative.";
    private PlatformServer server;
    private GameActivity activity;

    @Before
    public void setUp() throws IOException {
        server = PlatformServer.start();
        activity = GameTestSupport.startGame().get();
        // Clearing the singleton stops a manager bound in an earlier test from answering this one.
        ReflectionHelpers.setStaticField(PurchaseManager.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so each test gets its own server and error log.
        server.stop();
    }

    /** Makes the stand-in billing service answer the bind intent, as an installed Play Store. */
    public static void installStore() {
        // The component lives in the com.android.vending package and is given a filter for the
        // InAppBillingService BIND action, so an intent for that action resolves to it.
        ComponentName store = new ComponentName("com.android.vending", StandInBillingService.class.getName());
        IBinder binder = Robolectric.setupService(StandInBillingService.class).onBind(null);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(store);
        pm.addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, binder);
    }

    /** Runs the action with a fresh engine record and waits for the engine's call of that name. */
    public static Object[] report(String name, Runnable action) throws InterruptedException {
        // Resetting first means only calls made by this action can satisfy the wait.
        NativeEngine.reset();
        action.run();
        // Polls every 10 ms for up to 5000 ms, running GameTestSupport.idleMain on each turn. The
        // first recorded call of that name is returned.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            GameTestSupport.idleMain();
            List<Object[]> calls = NativeEngine.calls(name);
            if (!calls.isEmpty()) {
                return calls.get(0);
            }
        }
        // Reached only when no call of that name arrived within 5000 ms.
        throw new AssertionError("no " + name);
    }

    private static PurchaseResult result(Object[] args) {
        return (PurchaseResult) args[0];
    }

    private Object[] setup() throws InterruptedException {
        return report(L + "onSetupCompleted", PurchaseManagerInterface::setup);
    }

    private Object[] querySkuDetails(final String... skus) throws InterruptedException {
        return report(L + "onSkuDetailCompleted", () -> PurchaseManagerInterface.querySkuDetails(Arrays.asList(skus)));
    }

    private Object[] consume(final Purchase purchase) throws InterruptedException {
        return report(L + "onConsumeCompleted", () -> PurchaseManager.sharedInstance().consume(purchase));
    }

    /** Buys gem_small; the test plays the buy screen and answers with resultCode and data. */
    private PurchaseResult buy(final int resultCode, final Intent data) throws InterruptedException {
        return result(report(L + "onPurchaseCompleted", () -> {
            PurchaseManagerInterface.purchase("gem_small");
            // The request code is taken from the last IntentSender the activity started, so this
            // result goes back to the buy that purchase opened.
            activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
        }));
    }

    @Test
    public void withoutBillingServiceSetupIsUnavailableAndCallsAreClientErrors() throws Exception {
        PurchaseResult setup = result(setup());
        // With no billing service bound, setup reports response code 3 and
        // RESULT_INAPP_UNAVAILABLE.
        assertEquals(3, setup.getResponseCode());
        assertEquals(ResultCode.RESULT_INAPP_UNAVAILABLE, setup.getResultCode());

        // After a failed setup every later call comes back as RESULT_CLIENT_ERROR; the sku query
        // still returns the asked skus as unavailable in args[2].
        Object[] details = querySkuDetails("gem_small");
        assertEquals(ResultCode.RESULT_CLIENT_ERROR, result(details).getResultCode());
        assertEquals(Arrays.asList("gem_small"), details[2]);
        assertEquals(ResultCode.RESULT_CLIENT_ERROR,
                result(report(L + "onQueryPurchasesCompleted", PurchaseManagerInterface::queryPurchases)).getResultCode());
        assertEquals(ResultCode.RESULT_CLIENT_ERROR,
                result(report(L + "onPurchaseCompleted", () -> PurchaseManagerInterface.purchase("gem_small"))).getResultCode());
        assertEquals(ResultCode.RESULT_CLIENT_ERROR,
                result(consume(new Purchase("inapp", "{\"productId\":\"gem_small\"}", ""))).getResultCode());
    }

    @Test
    public void standInServiceSetsUpSellsItsCatalogueAndOwnsNothing() throws Exception {
        installStore();
        assertEquals(0, result(setup()).getResponseCode());
        // A successful setup against this service also reports that subscriptions are supported.
        assertTrue(PurchaseManager.sharedInstance().isSubscriptionsSupported());

        // Of the three skus, gem_small and monthly_pass come back as details and gem_unknown as
        // unavailable.
        Object[] details = querySkuDetails("gem_small", "monthly_pass", "gem_unknown");
        assertEquals(0, result(details).getResponseCode());
        assertEquals(2, ((List<?>) details[1]).size());
        assertEquals(Arrays.asList("gem_unknown"), details[2]);
        // The unavailable sku also reaches the server as a warn log, which may arrive after the
        // callback, so the test polls for up to 5000 ms before comparing.
        long end = System.currentTimeMillis() + 5000;
        while (server.errorLogs().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("warn: IAP ERROR: google: unavailableSkus [gem_unknown]."), server.errorLogs());

        Object[] purchases = report(L + "onQueryPurchasesCompleted", PurchaseManagerInterface::queryPurchases);
        assertEquals(0, result(purchases).getResponseCode());
        // Nothing is owned, and the callback carries null rather than an empty list.
        assertNull(purchases[1]);
    }

    @Test
    public void buyFlowEndsUnpaidAndATestPaidPurchaseFailsVerification() throws Exception {
        installStore();
        setup();
        querySkuDetails("gem_small");

        // Four buys, each answered differently. RESULT_OK with no data gives 102. A cancel with
        // RESPONSE_CODE 1 gives RESULT_CANCELED. RESULT_FIRST_USER with RESPONSE_CODE 6 gives 106.
        // A paid answer with data and a signature ends in 103, failing verification.
        assertEquals(102, buy(Activity.RESULT_OK, null).getResponseCode());
        assertEquals(ResultCode.RESULT_CANCELED,
                buy(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)).getResultCode());
        assertEquals(106, buy(Activity.RESULT_FIRST_USER, new Intent().putExtra("RESPONSE_CODE", 6)).getResponseCode());
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_small\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        assertEquals(103, buy(Activity.RESULT_OK, paid).getResponseCode());
    }

    @Test
    public void consumeChecksTheTokenThenAsksTheService() throws Exception {
        installStore();
        setup();

        // Without a purchaseToken the consume ends at 107. With token t1 the service is asked and
        // answers 8, and args[1] is the very Purchase object that was passed in.
        assertEquals(107, result(consume(new Purchase("inapp", "{\"productId\":\"gem_small\"}", ""))).getResponseCode());
        Purchase owned = new Purchase("inapp", "{\"productId\":\"gem_small\",\"purchaseToken\":\"t1\"}", "");
        Object[] consumed = consume(owned);
        assertEquals(8, result(consumed).getResponseCode());
        assertSame(owned, consumed[1]);
    }
}
