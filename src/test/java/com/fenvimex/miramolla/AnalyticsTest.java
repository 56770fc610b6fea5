/*
 * Robolectric tests of GameActivity's analytics and advertising hooks, read back from the call
 * records kept by the tracking libraries' classes. Each test starts the game, drives the activity
 * lifecycle through ActivityController and then compares those records as strings or sizes. Engine
 * answers set with NativeEngine.answer switch single services on or off. The records are static
 * lists, so setUp empties them before every test and the counts refer to the current test only.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import com.AdX.tag.AdXConnect;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import enginestub.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() {
        FlurryAgent.sessions.clear();
        EasyTracker.activities.clear();
        EasyTracker.hits.clear();
        AdWordsRemarketingReporter.reports.clear();
        AdXConnect.events.clear();
        Chartboost.calls.clear();
    }

    /**
     * Opens GameActivity as if from a link: the ACTION_VIEW intent carries the URI whose ADXID
     * query is read, setup() takes the activity through create, start and resume, and idling the
     * main looper lets posted work finish before the caller asserts.
     */
    private static ActivityController<GameActivity> startLinked(String link) {
        ActivityController<GameActivity> controller = Robolectric
                .buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        GameTestSupport.idleMain();
        return controller;
    }

    @Test
    public void sessionsFollowTheEngineKeys() {
        ActivityController<GameActivity> controller = GameTestSupport.startGame();
        controller.pause().stop();
        assertEquals("[start FLURRY_TEST_KEY, end]", FlurryAgent.sessions.toString());
        assertEquals("[start GameActivity, stop GameActivity]", EasyTracker.activities.toString());

        // A null engine answer for these keys turns tracking off, so the second start-stop cycle
        // adds nothing and both records keep their size of 2.
        NativeEngine.answer("BaseActivity.AnalyticsFlurryTracking", null);
        NativeEngine.answer("BaseActivity.AnalyticsGoogleTracking", null);
        controller.restart().start().stop();
        assertEquals(2, FlurryAgent.sessions.size());
        assertEquals(2, EasyTracker.activities.size());
    }

    @Test
    public void paymentAndConversionReports() {
        GameActivity activity = GameTestSupport.startGame().get();
        activity.GoogleAnalyticsPayment("gem_pack", "T-1", "0.99");
        assertEquals("[{affiliation=GooglePlay, currency=USD, hitType=transaction, revenue=0.99, shipping=0.0, tax=0.0,"
                + " transactionId=T-1}, {category=In-AppPurchase, currency=USD, hitType=item, name=com.fenvimex.miramolla.android,"
                + " price=0.99, quantity=1, sku=gem_pack, transactionId=T-1}]", EasyTracker.hits.toString());
        // The hit count staying at 2 shows that the bad price fails to parse before any hit for
        // T-2 is sent.
        try {
            activity.GoogleAnalyticsPayment("gem_pack", "T-2", "free");
            fail();
        } catch (NumberFormatException expected) {
            assertEquals(2, EasyTracker.hits.size());
        }

        activity.GoogleConversionTracking("987654", "Miramolla", "install");
        assertEquals("[987654 {game_title=Miramolla, game_label=install}]", AdWordsRemarketingReporter.reports.toString());
    }

    @Test
    public void adXAndChartboostFollowTheActivity() {
        NativeEngine.reset();
        // Resetting the engine drops answers left by earlier tests, so the default answers select
        // AdX's live environment (0), and the link's ADXID value adx-7 is reported as a deep-link
        // launch before the plain launch.
        ActivityController<GameActivity> controller = startLinked("miramolla://open?ADXID=adx-7");
        assertEquals(0, AdXConnect.environment);
        controller.get().AdXReportAppSale("4.99");
        assertEquals("[DeepLinkLaunch adx-7 , Launch  , Sale 4.99 ]", AdXConnect.events.toString());

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Chartboost gets create with the engine's app id and signature, start and session at
        // launch, back for the back press, then stop and destroy as the activity ends.
        assertEquals("[create chartboost-app chartboost-signature, start, session, back, stop, destroy]",
                Chartboost.calls.toString());

        // A debug build reports to AdX's test environment; an empty ADXID is not reported.
        AdXConnect.events.clear();
        NativeEngine.answer("BaseActivity.GlueIsDebug", "true");
        startLinked("miramolla://open?ADXID=");
        assertEquals(1, AdXConnect.environment);
        assertEquals("[Launch  ]", AdXConnect.events.toString());
        // With AdXUsing answered false, the sale is not reported, so only the earlier Launch event
        // remains.
        NativeEngine.answer("GameActivity.AdXUsing", "false");
        controller.get().AdXReportAppSale("4.99");
        assertEquals(1, AdXConnect.events.size());
    }
}
