/*
 * Sends an INSTALL_REFERRER broadcast through the application and checks that the referrer reaches
 * both tracking receivers, whose stubs keep static lists, and is stored under "referrer" in the
 * "pref" preferences.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreceiverTest {

    @Test
    public void installReferrerReachesTrackersAndIsSaved() {
        // The receiver stubs collect referrers in static lists, so these are emptied to keep
        // entries from other tests out.
        InstallReceiver.referrers.clear();
        CampaignTrackingReceiver.referrers.clear();
        Context app = RuntimeEnvironment.getApplication();
        String referrer = "utm_source=store&utm_campaign=launch";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        GameTestSupport.idleMain();
        // A list printed as "[referrer]" shows that each receiver got the broadcast exactly once.
        assertEquals("[" + referrer + "]", InstallReceiver.referrers.toString());
        assertEquals("[" + referrer + "]", CampaignTrackingReceiver.referrers.toString());
        assertEquals(referrer, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
