/*
 * Robolectric tests of GoogleGameService, the Play Games bridge held by GameActivity, covering
 * sign-in, achievements, scores, the Play screens and the achievement reset. Each screen the
 * service opens is answered through the activity's shadow. GooglePlayServiceIsProcessing is
 * expected to be true exactly while a screen is open. Results reach the game as calls on
 * NativeEngine, and GamesClient's static records of consent, unlocks and scores are cleared before
 * every test.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.GamesClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import enginestub.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameServiceTest {
    private static final String PLAYER = "player@example.com";
    private ActivityController<GameActivity> mController;
    private GoogleGameService mService;

    @Before
    public void setUp() {
        GamesClient.consentedAccount = null;
        GamesClient.unlocked.clear();
        GamesClient.scores.clear();
        mController = GameTestSupport.startGame();
        mService = mController.get().mGoogleGameService;
    }

    /** Answers the screen the service opened for that request code, as the player would. */
    private Intent answer(int requestCode, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(mController.get());
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        // The busy flag must be set while the screen is open and cleared by its result, so a wrong
        // request code or a result not routed back to the service fails here.
        assertTrue(mService.GooglePlayServiceIsProcessing());
        shadow.receiveResult(screen.intent, resultCode, data);
        assertFalse(mService.GooglePlayServiceIsProcessing());
        return screen.intent;
    }

    /**
     * The engine record is reset first so engineCalls shows only what this sign-in caused; 9001 is
     * the sign-in request code and the result carries the account name.
     */
    private void signIn() {
        NativeEngine.reset();
        mService.GooglePlayServiceSignIn();
        answer(9001, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, PLAYER));
    }

    private String engineCalls() {
        return NativeEngine.names().toString();
    }

    @Test
    public void signInReloadsAchievementsAndKeepsProgress() {
        signIn();
        assertTrue(mService.GooglePlayServiceIsSignedIn());
        // A first sign-in with nothing unlocked clears the game's achievements and then reports
        // success, with no load in between.
        assertEquals("[GoogleGameService.GameServiceClearAchievements, GoogleGameService.GameServiceLoginSuccess]",
                engineCalls());
        mService.GooglePlayServiceUnlockAchievement("first_win");
        mService.GooglePlayServiceSubmitScore("high_score", 120);
        mService.GooglePlayServiceSubmitScore("high_score", 80);
        mService.GooglePlayServiceSignOut();
        assertFalse(mService.GooglePlayServiceIsSignedIn());
        // Signed out: neither reaches the service.
        mService.GooglePlayServiceUnlockAchievement("second_win");
        mService.GooglePlayServiceSubmitScore("high_score", 500);
        // Scores and unlocks are keyed by account; the recorded score stays at 120, the higher
        // submission rather than the later 80.
        assertEquals("{" + PLAYER + "=[first_win]}", GamesClient.unlocked.toString());
        assertEquals("{" + PLAYER + "={high_score=120}}", GamesClient.scores.toString());

        signIn();
        // The second sign-in loads the one unlocked achievement by its id, between clearing and
        // success.
        assertEquals("[first_win]", Arrays.toString(NativeEngine.calls("GoogleGameService.GameServiceLoadAchievement").get(0)));
        assertEquals("[GoogleGameService.GameServiceClearAchievements, GoogleGameService.GameServiceLoadAchievement,"
                + " GoogleGameService.GameServiceLoginSuccess]", engineCalls());

        // Leaving the game disconnects; coming back signs in again without the screen.
        mController.pause().stop();
        assertFalse(mService.GooglePlayServiceIsSignedIn());
        NativeEngine.reset();
        mController.restart().start();
        assertTrue(mService.GooglePlayServiceIsSignedIn());
        assertTrue(engineCalls().endsWith("GoogleGameService.GameServiceLoginSuccess]"));
    }

    @Test
    public void refusedConsentAndServiceScreens() {
        mService.GooglePlayServiceSignIn();
        answer(9001, Activity.RESULT_CANCELED, null);
        assertEquals(1, NativeEngine.calls("GoogleGameService.GameServiceLoginFailure").size());
        assertFalse(mService.GooglePlayServiceIsSignedIn());

        mService.GooglePlayServiceShowAchievements();
        // The achievements and leaderboards screens share request code 9002, and whatever their
        // result, neither reports a login success.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", answer(9002, Activity.RESULT_OK, null).getAction());
        mService.GooglePlayServiceShowLeaderboards();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", answer(9002, Activity.RESULT_CANCELED, null).getAction());
        assertTrue(NativeEngine.calls("GoogleGameService.GameServiceLoginSuccess").isEmpty());
    }

    /**
     * The toast may not appear at once, so the main looper is idled for up to five seconds;
     * resetting afterwards makes the next call wait for a new toast.
     */
    private String latestToast() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getLatestToast() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            GameTestSupport.idleMain();
        }
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void resetAchievementsAsksConsentThenPostsWithTheAccountsToken() throws Exception {
        // Google's management API is not served here: a loopback listener records the request and answers
        // 401, then 204.
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        // The listener answers requests with these statuses in order, so the first posted reset
        // gets 401 and the second 204.
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>(Arrays.asList(401, 204));
        // Port 0 lets the system pick a free port, read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A response length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(statuses.poll(), -1);
            exchange.close();
        });
        server.start();
        System.setProperty("games.management.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/games/v1management");
        try {
            GoogleAuthUtil.issued.clear();
            GoogleAuthUtil.granted.clear();
            signIn();
            // Issued tokens map to this account-plus-scope string, and adding it to granted stands
            // for the player's consent.
            String scope = PLAYER + " oauth2:https://www.googleapis.com/auth/games";
            mService.GooglePlayServiceResetAchievements();
            ShadowActivity shadow = shadowOf(mController.get());
            ShadowActivity.IntentForResult consent = null;
            // Without a grant the first reset opens the consent screen, possibly after background
            // work, so the main looper is idled and polled for up to five seconds.
            for (long end = System.currentTimeMillis() + 5000; consent == null
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                GameTestSupport.idleMain();
                consent = shadow.getNextStartedActivityForResult();
            }
            assertEquals("com.google.android.gms.auth.CONSENT", consent.intent.getAction());
            // The player agrees on Play services' own screen.
            GoogleAuthUtil.granted.add(scope);
            shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);

            // The 401 answer produces the failure toast and the 204 answer the success toast.
            mService.GooglePlayServiceResetAchievements();
            assertEquals("実績を削除できませんでした", latestToast());
            mService.GooglePlayServiceResetAchievements();
            assertEquals("実績を全削除しました", latestToast());
            // The consent request posted nothing; each reset after it posted with its own token.
            assertEquals(2, requests.size());
            for (String request : requests) {
                // The token follows the only '=' in the request, after access_token, and must map
                // back to the signed-in account's scope.
                String token = request.substring(request.indexOf('=') + 1);
                assertEquals(scope, GoogleAuthUtil.issued.get(token));
                assertEquals("POST /games/v1management/achievements/reset?access_token=" + token, request);
            }
        } finally {
            // Runs even when an assertion fails, so neither the property nor the listener reaches
            // later tests.
            System.clearProperty("games.management.url");
            server.stop(0);
        }
    }
}
