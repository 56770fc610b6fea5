/*
 * Checks the Weibo client through SocialManagerInterface against a local WeiboServer, in the same
 * way as the Twitter test, reading each outcome from next(name) as manager, ResultCode and
 * payload. Unlike there, a new server starts before and stops after every test, so no state
 * carries between tests. The first test covers login, profile, friends, text and image posts and
 * logout, and then that a post after logout fails without reaching the server. The second checks
 * that a canceled dialog and a refused authorization both end the login without a session.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import socialstub.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest extends SocialTestBase {
    private static final int WEIBO = SocialManager.SnsType.TYPE_WEIBO.ordinal();
    private static final String CALLBACK = "http://127.0.0.1/weibo-callback";
    /**
     * One server per test instance, started in setUpWeibo and stopped in tearDown.
     */
    private WeiboServer server;

    @Before
    public void setUpWeibo() throws Exception {
        // User id "1001" and name "mira", read back by the login and user info checks.
        server = WeiboServer.start("1001", "mira");
        // Config keys and values alternate in pairs: app key, app secret, then callback URL.
        init(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY, "app-key", ConfigKey.CONFIG_WEIBO_CONSUMER_SECRET, "app-secret",
                ConfigKey.CONFIG_WEIBO_CALLBACK, CALLBACK);
    }

    @After
    public void tearDown() {
        // Stopped after each test so that the next one starts with an empty server.
        server.stop();
    }

    @Test
    public void loginPostAndLogout() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Friends get ids 2001 to 2005, so the last list entry is "2005" and the first is
            // "friend1".
            server.friends.add(new String[] {String.valueOf(2000 + i), "friend" + i});
        }
        SocialManagerInterface.login(WEIBO);
        allow();
        Object[] login = next("onLoginCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, login[1]);
        // Unlike Twitter, the login payload is checked by name here; the id is checked after
        // requestUserInfo.
        assertEquals("mira", ((UserInfo) login[2]).name);
        assertTrue(SocialManagerInterface.isLoggedIn(WEIBO));
        SocialManager manager = (SocialManager) login[0];
        // A Weibo token has a single field, with digits that vary per login.
        assertTrue(manager.getAccessToken().toJsonString().matches("\\{\"weiboToken\":\"token\\d+\"\\}"));

        SocialManagerInterface.requestUserInfo(WEIBO);
        Object[] info = next("onUserInfoCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, info[1]);
        assertEquals("1001", ((UserInfo) info[2]).userId);

        // Five friends come in three pages.
        SocialManagerInterface.requestFriendList(WEIBO, false);
        Object[] friends = next("onFriendListCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, friends[1]);
        List<?> list = (List<?>) friends[2];
        assertEquals(5, list.size());
        assertEquals("2005", ((UserInfo) list.get(4)).userId);
        assertEquals("friend1", ((UserInfo) list.get(0)).name);

        // Only the message text reaches the server's status list: the first entry below is "hello"
        // with no image.
        SocialManagerInterface.publishFeed(WEIBO, "hello", "name", "http://127.0.0.1/icon.png", "caption", "text", "http://127.0.0.1/");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        SocialManager.setPublishImage(bitmap);
        SocialManagerInterface.publishFeedImage(WEIBO, "picture");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The expected image bytes come from compressing the same bitmap to PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertArrayEquals(new String[] {"hello", null}, server.statuses.get(0));
        // ISO-8859-1 maps each byte to one char, so the string equals the PNG bytes one for one.
        assertArrayEquals(new String[] {"picture", png.toString("ISO-8859-1")}, server.statuses.get(1));

        SocialManagerInterface.logout(WEIBO);
        assertEquals(ResultCode.RESULT_SUCCESS, next("onLogoutCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(WEIBO));
        assertNull(manager.getAccessToken());
        // The token is gone, not only hidden.
        SocialManagerInterface.publishFeed(WEIBO, "after logout");
        // The post fails and the server still holds only the two earlier statuses, so nothing was
        // sent.
        assertEquals(ResultCode.RESULT_FAILURE, next("onPublishFeedCompleted")[1]);
        assertEquals(2, server.statuses.size());
    }

    @Test
    public void loginThatDoesNotFinish() throws Exception {
        SocialManagerInterface.login(WEIBO);
        // Closing the dialog without answering ends the login as canceled.
        loginDialog().cancel();
        assertEquals(ResultCode.RESULT_CANCELED, next("onLoginCompleted")[1]);

        // The user refuses: the callback carries an error and no code.
        SocialManagerInterface.login(WEIBO);
        WebView page = page(loginDialog());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CALLBACK + "?error=access_denied&error_code=21330");
        Object[] login = next("onLoginCompleted");
        assertEquals(ResultCode.RESULT_FAILURE, login[1]);
        // A refused login reports no user info.
        assertNull(login[2]);
        assertFalse(SocialManagerInterface.isLoggedIn(WEIBO));
    }
}
