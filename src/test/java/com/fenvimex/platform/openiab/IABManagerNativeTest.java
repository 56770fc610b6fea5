/*
 * Checks the OpenIAB bridge that the native engine calls. Each test calls a static
 * IABManagerNative method, then waits through PurchaseManagerInterfaceTest.report for the
 * IABManagerNativeListener callback of the matching name and reads its arguments, with args[0] as
 * the IABResult. There are three store setups: installStore lets the Play billing bind succeed, no
 * store is installed at all, or the config is switched to the Amazon store type and mHelper is
 * replaced. Every test calls setup before any other bridge call.
 */
package com.fenvimex.platform.openiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.openiab.IABManager.ResultCode;
import com.fenvimex.platform.purchase.PurchaseManagerInterfaceTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IABManagerNativeTest {
    /**
     * Prefix for the engine callback names; report appends the method, giving for example
     * IABManagerNativeListener.onSetupCompleted.
     */
    private static final String L = "IABManagerNativeListener.";
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = GameTestSupport.startGame().get();
        // Clearing the static instance means each test begins with no manager set up, so a manager
        // left by an earlier test cannot answer this one.
        IABManager.sInstance = null;
    }

    private static Object[] report(String method, Runnable action) throws InterruptedException {
        return PurchaseManagerInterfaceTest.report(L + method, action);
    }

    private static IABResult result(Object[] args) {
        return (IABResult) args[0];
    }

    @Test
    public void googlePlayStoreSellsItsCatalogueAndTheBuyEndsUnpaid() throws Exception {
        PurchaseManagerInterfaceTest.installStore();
        // Setup succeeds here only because installStore ran first; without a store the same call
        // gives RESULT_INAPP_UNAVAILABLE.
        assertEquals(ResultCode.RESULT_SUCCESS, result(report("onSetupCompleted", IABManagerNative::setup)).getResultCode());

        // Of the two skus asked, only gem_small is in the service's catalogue, so details[1] holds
        // its SkuDetails alone and details[2] lists gem_unknown as unknown.
        Object[] details = report("onSkuDetailCompleted",
                () -> IABManagerNative.querySkuDetails(Arrays.asList("gem_small", "gem_unknown")));
        assertEquals(ResultCode.RESULT_SUCCESS, result(details).getResultCode());
        assertEquals("gem_small", ((List<SkuDetails>) details[1]).get(0).getSku());
        assertEquals(1, ((List<?>) details[1]).size());
        assertEquals(Arrays.asList("gem_unknown"), details[2]);

        Object[] bought = report("onPurchaseCompleted", () -> {
            IABManagerNative.purchase("gem_small");
            // The purchase starts the buy screen for a result; answering its request code with
            // RESULT_CANCELED and no data ends the flow as a cancel, with no Purchase in
            // bought[1].
            IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
            activity.onActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
        });
        assertEquals(ResultCode.RESULT_CANCELED, result(bought).getResultCode());
        assertNull(bought[1]);

        // The unpaid buy leaves the cache of the query: answered without the store, empty.
        Object[] owned = report("onQueryPurchasesCompleted", IABManagerNative::queryPurchases);
        assertEquals("", result(owned).getMessage());
        assertEquals(Collections.emptyList(), owned[1]);
        // A purchase JSON with only a productId and no purchaseToken is answered with
        // RESULT_FAILURE.
        assertEquals(ResultCode.RESULT_FAILURE, result(report("onConsumeCompleted",
                () -> IABManagerNative.consume("{\"productId\":\"gem_small\"}"))).getResultCode());
    }

    @Test
    public void withoutAStoreSetupIsUnavailableAndEverySkuInvalid() throws Exception {
        // No installStore here, so there is no billing service for setup to bind to.
        assertEquals(ResultCode.RESULT_INAPP_UNAVAILABLE,
                result(report("onSetupCompleted", IABManagerNative::setup)).getResultCode());

        Object[] details = report("onSkuDetailCompleted", () -> IABManagerNative.querySkuDetails(Arrays.asList("gem_small")));
        assertEquals(ResultCode.RESULT_FAILURE, result(details).getResultCode());
        // Even the failed query answers with an empty list and passes back every asked sku as
        // invalid.
        assertEquals(Collections.emptyList(), details[1]);
        assertEquals(Arrays.asList("gem_small"), details[2]);
        Object[] owned = report("onQueryPurchasesCompleted", IABManagerNative::queryPurchases);
        assertEquals(ResultCode.RESULT_FAILURE, result(owned).getResultCode());
        // Here the purchase list is null, whereas in the store test it is an empty list.
        assertNull(owned[1]);
    }

    @Test
    public void amazonPurchaseTakesTokenOrderIdAndItemTypeFromItsJson() throws Exception {
        // The config's store type is switched to Amazon before setup, and setup then succeeds with
        // no Play service installed.
        ReflectionHelpers.setField(FenvimexPlatform.getConfig(), "mStoreType", NPConst.StoreType.amazon);
        assertEquals(ResultCode.RESULT_SUCCESS, result(report("onSetupCompleted", IABManagerNative::setup)).getResultCode());
        // The test pays: its helper reports an Amazon purchase for any buy.
        ReflectionHelpers.setField(IABManager.sharedInstance(), "mHelper",
                new OpenIabHelper(activity, new OpenIabHelper.Options()) {
                    @Override
                    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
                        try {
                            // Response 0 with an inapp Purchase built from the JSON, so the
                            // asserts below show that token, order id and item type come from
                            // these fields.
                            listener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase("inapp",
                                    "{\"productId\":\"gem_small\",\"purchaseToken\":\"amz-token\","
                                    + "\"orderId\":\"amz-order\",\"itemType\":\"ENTITLED\"}"));
                        } catch (JSONException e) {
                            // launchPurchaseFlow cannot declare the checked JSONException, so it
                            // is rethrown unchecked.
                            throw new AssertionError(e);
                        }
                    }
                });

        // The replaced helper answers at once, so no activity result is needed; args[1] is the
        // Purchase.
        Purchase purchase = (Purchase) report("onPurchaseCompleted", () -> IABManagerNative.purchase("gem_small"))[1];
        assertEquals("amz-token", purchase.getToken());
        assertEquals("amz-order", purchase.getOrderId());
        assertEquals("ENTITLED", purchase.getItemType());
    }
}
