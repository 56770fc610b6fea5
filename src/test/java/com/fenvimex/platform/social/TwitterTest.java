/*
 * Drives the Twitter client through SocialManagerInterface against a local TwitterServer, acting
 * as the user on the login dialog through SocialTestSupport. Each call's outcome is read with
 * next(name), which gives the arguments of the named completion callback: the manager at 0, the
 * ResultCode at 1 and the payload at 2. One server lives for the whole class and is emptied before
 * each test, so tests must not rely on what an earlier test left in it. The first test walks a
 * full session from login to logout; the second checks that a cancel, a page error or a forged
 * verifier each fail the login without blocking a later one.
 */
package com.fenvimex.platform.social;

import static com.fenvimex.platform.social.SocialTestSupport.allow;
import static com.fenvimex.platform.social.SocialTestSupport.loginDialog;
import static com.fenvimex.platform.social.SocialTestSupport.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.fenvimex.platform.social.SocialManager.ResultCode;
import com.fenvimex.platform.social.SocialManager.UserInfo;
import com.fenvimex.platform.social.SocialManagerInterface.ConfigKey;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import socialstub.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends SocialTestBase {
    /**
     * The interface methods take the network as an int, so the enum's ordinal is passed.
     */
    private static final int TWITTER = SocialManager.SnsType.TYPE_TWITTER.ordinal();
    /**
     * Passed to init as CONFIG_TWITTER_CALLBACK; the tests build redirects to this URL and hand
     * them to the page's WebViewClient.
     */
    private static final String CALLBACK = "http://127.0.0.1/twitter-callback";
    /**
     * Static so that it outlives each test instance; only stopServer clears it.
     */
    private static TwitterServer server;

    @Before
    public void setUpTwitter() throws Exception {
        // twitter4j reads its URLs once, so one server serves every test.
        if (server == null) {
            // User id 42 and name "mira", which the login and user info checks read back as "42"
            // and "mira".
            server = TwitterServer.start(42, "mira");
        }
        // The server is shared, so friends and posted statuses from an earlier test are dropped
        // here; the status checks read index 0 and 1 and would see stale entries otherwise.
        server.friends.clear();
        server.statuses.clear();
        // Config keys and values alternate in pairs: consumer key, consumer secret, then callback
        // URL.
        init(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY, "consumer-key", ConfigKey.CONFIG_TWITTER_CONSUMER_SECRET, "consumer-secret",
                ConfigKey.CONFIG_TWITTER_CALLBACK, CALLBACK);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after every test of the class; nulling the field lets a later run of the class
        // start a new server in setUpTwitter.
        server.stop();
        server = null;
    }

    @Test
    public void loginPostAndLogout() throws Exception {
        // Friends get ids 101 to 105 and names friend1 to friend5, so the list's last entry is
        // "105" and its first is "friend1".
        for (int i = 1; i <= 5; i++) {
            server.friends.add(new String[] {String.valueOf(100 + i), "friend" + i});
        }
        SocialManagerInterface.login(TWITTER);
        allow();
        Object[] login = next("onLoginCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, login[1]);
        assertEquals("42", ((UserInfo) login[2]).userId);
        assertTrue(SocialManagerInterface.isLoggedIn(TWITTER));
        SocialManager manager = (SocialManager) login[0];
        // The token's digits vary per login, so it is matched by pattern; the JSON itself is the
        // failure message.
        assertTrue(manager.getAccessToken().toJsonString(),
                manager.getAccessToken().toJsonString().matches("\\{\"twitterToken\":\"access\\d+\",\"twitterTokenSecret\":\"asecret\"\\}"));

        SocialManagerInterface.requestUserInfo(TWITTER);
        Object[] info = next("onUserInfoCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, info[1]);
        assertEquals("mira", ((UserInfo) info[2]).name);

        // Five friends come in three pages.
        SocialManagerInterface.requestFriendList(TWITTER);
        Object[] friends = next("onFriendListCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, friends[1]);
        List<?> list = (List<?>) friends[2];
        // The pages are joined into one list in server order.
        assertEquals(5, list.size());
        assertEquals("105", ((UserInfo) list.get(4)).userId);
        assertEquals("friend1", ((UserInfo) list.get(0)).name);

        SocialManagerInterface.publishFeed(TWITTER, "hello");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        SocialManager.setPublishImage(bitmap);
        SocialManagerInterface.publishFeedImage(TWITTER, "picture");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        // The same bitmap is compressed to PNG here to get the bytes the server must have
        // received.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A text-only post reaches the server with no media, hence null.
        assertArrayEquals(new String[] {"hello", null}, server.statuses.get(0));
        // ISO-8859-1 maps each byte to one char, so this string equals the PNG bytes one for one.
        assertArrayEquals(new String[] {"picture", png.toString("ISO-8859-1")}, server.statuses.get(1));

        SocialManagerInterface.logout(TWITTER);
        assertEquals(ResultCode.RESULT_SUCCESS, next("onLogoutCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(TWITTER));
        // Logging out clears the token held by the manager, not just the logged-in flag.
        assertNull(manager.getAccessToken());
    }

    @Test
    public void loginThatDoesNotFinish() throws Exception {
        SocialManagerInterface.login(TWITTER);
        // Closing the dialog without answering ends the login as canceled.
        loginDialog().cancel();
        assertEquals(ResultCode.RESULT_CANCELED, next("onLoginCompleted")[1]);

        SocialManagerInterface.login(TWITTER);
        WebView page = page(loginDialog());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error on the page ends the login as a
        // failure.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1/x");
        assertEquals(ResultCode.RESULT_FAILURE, next("onLoginCompleted")[1]);

        // A verifier the server never gave.
        SocialManagerInterface.login(TWITTER);
        page = page(loginDialog());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CALLBACK + "?oauth_token=x&oauth_verifier=forged");
        assertEquals(ResultCode.RESULT_FAILURE, next("onLoginCompleted")[1]);
        // A failed verifier leaves no session behind.
        assertFalse(SocialManagerInterface.isLoggedIn(TWITTER));

        // The client still logs in after those.
        SocialManagerInterface.login(TWITTER);
        allow();
        assertEquals(ResultCode.RESULT_SUCCESS, next("onLoginCompleted")[1]);
    }
}
