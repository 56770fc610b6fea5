/*
 * Tests the Facebook path of SocialManagerInterface against a GraphData graph that the tests fill
 * in. There are users u1 to u3; u1 is friends with u2 and u3, and only u3 has installed false.
 * Calls are made as the engine makes them. Login and permission screens are played through answer,
 * and each result is read with next, whose args are the manager, the ResultCode and a payload.
 * setUpGraph clears the graph and the active Session and initializes with app id app1, so every
 * test logs in as u1 itself when it needs a session.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.GraphData;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.fenvimex.platform.social.SocialManager.InviteInfo;
import com.fenvimex.platform.social.SocialManager.ResultCode;
import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.platform.social.SocialManager.UserInfo;
import com.fenvimex.platform.social.SocialManagerInterface.ConfigKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends SocialTestBase {
    /**
     * The interface takes the sns type as an int, so the enum's ordinal is passed.
     */
    private static final int FB = SnsType.TYPE_FACEBOOK.ordinal();

    @Before
    public void setUpGraph() throws Exception {
        GraphData.clear();
        Session.setActiveSession(null);
        user("u1", "Ann", true);
        user("u2", "Bob", true);
        // u3 is the one friend without the app, so the app-users-only friend list leaves it out.
        user("u3", "Cy", false);
        GraphData.edges.put("u1/friends", new ArrayList<String>(Arrays.asList("u2", "u3")));
        // Runs after SocialTestBase.startGame, since JUnit calls superclass @Before methods first.
        init(ConfigKey.CONFIG_FACEBOOK_APP_ID, "app1");
    }

    private static void user(String id, String name, boolean installed) throws JSONException {
        GraphData.add(null, new JSONObject().put("id", id).put("name", name).put("installed", installed));
    }

    /** To u1 from u2. */
    private static void appRequest(String id, String appId) throws JSONException {
        // The application id decides which requests belong to this app; only those with id app1
        // match the configured app id.
        GraphData.add("u1/apprequests", new JSONObject().put("id", id).put("message", "m").put("from", GraphData.ref("u2"))
                .put("to", GraphData.ref("u1")).put("application", new JSONObject().put("id", appId).put("name", "A")));
    }

    private Object[] login() throws Exception {
        SocialManagerInterface.login(FB);
        // RESULT_OK with user_id u1 completes the login as u1.
        answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "u1"));
        Object[] r = next("onLoginCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, r[1]);
        return r;
    }

    @Test
    public void initializeTakesAppIdAndSso() throws Exception {
        SocialManagerInterface.login(FB);
        // Cancelling still lets the test read the extras the login intent was built with.
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals("app1", screen.getStringExtra("application_id"));
        // With no CONFIG_FACEBOOK_LOGIN_BEHAVIOR the login suppresses SSO. After a fresh
        // initialize with the value SSO, it uses SSO_WITH_FALLBACK.
        assertEquals(SessionLoginBehavior.SUPPRESS_SSO, screen.getSerializableExtra("login_behavior"));
        // Each login callback is read with next even when unchecked, keeping next's per-name count
        // in step with the calls made.
        next("onLoginCompleted");
        init(ConfigKey.CONFIG_FACEBOOK_APP_ID, "app1", ConfigKey.CONFIG_FACEBOOK_LOGIN_BEHAVIOR, "SSO");
        SocialManagerInterface.login(FB);
        assertEquals(SessionLoginBehavior.SSO_WITH_FALLBACK, answer(Activity.RESULT_CANCELED, null).getSerializableExtra("login_behavior"));
        next("onLoginCompleted");
    }

    @Test
    public void loginIsAnsweredByTheLoginScreen() throws Exception {
        SocialManagerInterface.login(FB);
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals(LoginActivity.class.getName(), screen.getComponent().getClassName());
        // A cancelled login gives RESULT_CANCELED and leaves the user logged out.
        assertEquals(ResultCode.RESULT_CANCELED, next("onLoginCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(FB));
        UserInfo me = (UserInfo) login()[2];
        assertEquals("u1 Ann", me.userId + " " + me.name);
        assertTrue(SocialManagerInterface.isLoggedIn(FB));
    }

    @Test
    public void userInfo() throws Exception {
        login();
        SocialManagerInterface.requestUserInfo(FB);
        Object[] r = next("onUserInfoCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS + " Ann", r[1] + " " + ((UserInfo) r[2]).name);
    }

    @Test
    public void friendsAllAndAppUsersOnly() throws Exception {
        login();
        SocialManagerInterface.requestFriendList(FB);
        Object[] r = next("onFriendListCompleted");
        // The plain list has both friends; with the app-users flag set, only u2, whose installed
        // is true, remains.
        assertEquals(Arrays.asList("u2", "u3"), ids(r[2]));
        SocialManagerInterface.requestFriendList(FB, true);
        assertEquals(Arrays.asList("u2"), ids(next("onFriendListCompleted")[2]));
    }

    @Test
    public void publishFeedAsksForThePublishPermissionFirst() throws Exception {
        login();
        SocialManagerInterface.publishFeed(FB, "hi", "Game", "http://x/icon.png", "cap", "desc", "http://x/");
        // The first post opens a screen asking for publish_stream. Cancelling it fails the post
        // and writes nothing to u1/feed.
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("publish_stream"), screen.getStringArrayListExtra("permissions"));
        assertEquals(ResultCode.RESULT_FAILURE, next("onPublishFeedCompleted")[1]);
        assertNull(GraphData.edges.get("u1/feed"));
        SocialManagerInterface.publishFeed(FB, "hi", "Game", "http://x/icon.png", "cap", "desc", "http://x/");
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        SocialManagerInterface.publishFeed(FB, "again");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The feed edge keeps posting order: the first post kept its message and link, and the
        // second post has the short message.
        List<String> feed = GraphData.edges.get("u1/feed");
        assertEquals(2, feed.size());
        JSONObject post = GraphData.objects.get(feed.get(0));
        assertEquals("hi", post.getString("message"));
        assertEquals("http://x/", post.getString("link"));
        assertEquals("again", GraphData.objects.get(feed.get(1)).getString("message"));
    }

    @Test
    public void publishFeedImagePostsThePublishImage() throws Exception {
        login();
        // publishFeedImage uploads this bitmap; the base setUp clears it before each test.
        SocialManager.setPublishImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SocialManagerInterface.publishFeedImage(FB, "pic");
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        JSONObject photo = GraphData.objects.get(GraphData.edges.get("u1/photos").get(0));
        assertEquals("pic", photo.getString("message"));
        assertTrue(photo.getJSONArray("picture").length() > 0);
    }

    @Test
    public void inviteSendsAnAppRequestToEachRecipient() throws Exception {
        // Before login the invite fails.
        SocialManagerInterface.inviteUser(FB, "join", "u2,u3");
        assertEquals(ResultCode.RESULT_FAILURE, next("onInviteUserCompleted")[1]);
        login();
        SocialManagerInterface.inviteUser(FB, "join", "u2,u3");
        Object[] r = next("onInviteUserCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, r[1]);
        InviteInfo invite = (InviteInfo) r[2];
        // to lists the recipients in the order given, and each recipient's apprequests edge gets
        // an id made from the invite id and that user's id, for example invite.id + "_u3" for u3.
        assertEquals(Arrays.asList("u2", "u3"), ids(invite.to));
        assertEquals(Arrays.asList(invite.id + "_u3"), GraphData.edges.get("u3/apprequests"));
    }

    @Test
    public void inviteListHasThisAppsRequestsOnly() throws Exception {
        appRequest("r1", "app1");
        // r2 belongs to app other, so it is left out of the invite list and is never removed
        // below.
        appRequest("r2", "other");
        appRequest("r3", "app1");
        login();
        SocialManagerInterface.requestInviteList(FB);
        assertEquals(Arrays.asList("r1", "r3"), ids(next("onInviteListCompleted")[2]));
    }

    @Test
    public void removeInviteByIdsThenAll() throws Exception {
        appRequest("r1", "app1");
        appRequest("r2", "other");
        appRequest("r3", "app1");
        appRequest("r4", "app1");
        login();
        // The trailing empty entry does not stop the call: r1 and r3 go, while r2 and r4 stay.
        // Removing r1 again fails. An empty string then removes every request of this app, leaving
        // only r2.
        SocialManagerInterface.removeInvite(FB, "r1,r3,");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onRemoveInviteCompleted")[1]);
        assertEquals(Arrays.asList("r2", "r4"), GraphData.edges.get("u1/apprequests"));
        SocialManagerInterface.removeInvite(FB, "r1");
        assertEquals(ResultCode.RESULT_FAILURE, next("onRemoveInviteCompleted")[1]);
        SocialManagerInterface.removeInvite(FB, "");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onRemoveInviteCompleted")[1]);
        assertEquals(Arrays.asList("r2"), GraphData.edges.get("u1/apprequests"));
    }

    @Test
    public void logoutClearsTheAccessToken() throws Exception {
        SocialManager manager = (SocialManager) login()[0];
        // The manager's token JSON holds the active Session's token under facebookAccessToken.
        assertEquals("{\"facebookAccessToken\":\"" + Session.getActiveSession().getAccessToken() + "\"}",
                manager.getAccessToken().toJsonString());
        SocialManagerInterface.logout(FB);
        assertEquals(ResultCode.RESULT_SUCCESS, next("onLogoutCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(FB));
        // After logout a user info request fails.
        SocialManagerInterface.requestUserInfo(FB);
        assertEquals(ResultCode.RESULT_FAILURE, next("onUserInfoCompleted")[1]);
    }

    @Test
    public void failuresReachTheEngineWithoutManager() throws Exception {
        login();
        // Only Facebook was initialized here. The Renren login fails and its callback's manager is
        // null, as is the manager for an image post with no image set.
        SocialManagerInterface.login(SnsType.TYPE_RENREN.ordinal());
        Object[] r = next("onLoginCompleted");
        assertNull(r[0]);
        assertEquals(ResultCode.RESULT_FAILURE, r[1]);
        SocialManagerInterface.publishFeedImage(FB, "no image");
        r = next("onPublishFeedCompleted");
        assertNull(r[0]);
        assertEquals(ResultCode.RESULT_FAILURE, r[1]);
        // After shutdown Facebook reports logged out, even though it was logged in.
        SocialManagerInterface.shutdown();
        assertFalse(SocialManagerInterface.isLoggedIn(FB));
    }
}
