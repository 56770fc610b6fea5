/*
 * Tests the Renren path of SocialManagerInterface against a BeanRequestImpl instance. The tests
 * fill its users and friends (user 5, Wang, is friends with 6 and 7) and read back its shares and
 * photos. setUpRenren clears shares and photos, logs the connect center out, sets the from id to 0
 * and initializes with key, secret and app id, so each test starts logged out. The last three
 * tests hold the SocialManager itself to check which thread a listener hears a result on, and what
 * happens when the listener is cleared.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;

import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManager.ResultCode;
import com.fenvimex.platform.social.SocialManager.SnsType;
import com.fenvimex.platform.social.SocialManager.UserInfo;
import com.fenvimex.platform.social.SocialManagerInterface.ConfigKey;
import com.renren.mobile.rmsdk.core.LoginActivity;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenrenTest extends SocialTestBase {
    /**
     * The interface takes the sns type as an int, so the enum's ordinal is passed.
     */
    private static final int RR = SnsType.TYPE_RENREN.ordinal();
    private BeanRequestImpl data;

    @Before
    public void setUpRenren() {
        // Shares and photos are cleared so that the last-index and first-index reads below see
        // only this test's posts.
        data = BeanRequestImpl.getInstance(activity);
        data.shares.clear();
        data.photos.clear();
        data.users.put(5L, "Wang");
        data.users.put(6L, "Li");
        data.users.put(7L, "Zhao");
        data.friends.put(5L, Arrays.asList(6L, 7L));
        RMConnectCenter.getInstance(activity).logout();
        // Resetting the from id to 0 lets the first check in initializeWithAndWithoutFromId expect
        // 0 when no CONFIG_RENREN_FROM_ID is given.
        EnvironmentUtil.getInstance(activity).setFrom(0);
        init(ConfigKey.CONFIG_RENREN_API_KEY, "key", ConfigKey.CONFIG_RENREN_APP_SECRET, "secret",
                ConfigKey.CONFIG_RENREN_APP_ID, "rapp");
    }

    private Object[] login() throws Exception {
        SocialManagerInterface.login(RR);
        // The Renren login screen answers user_id as a long, 5L, where Facebook used a string.
        answer(Activity.RESULT_OK, new Intent().putExtra("user_id", 5L));
        Object[] r = next("onLoginCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, r[1]);
        return r;
    }

    private Bundle share() throws Exception {
        SocialManagerInterface.publishFeed(RR, "msg", "name", "http://x/t.png", "cap", "desc", "http://x/");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        // The share just posted is the last entry in the list.
        return data.shares.get(data.shares.size() - 1);
    }

    @Test
    public void initializeWithAndWithoutFromId() throws Exception {
        login();
        // Without CONFIG_RENREN_FROM_ID a share carries from 0. After initializing with the string
        // "9", the share carries the int 9.
        assertEquals(0, share().getInt("from"));
        init(ConfigKey.CONFIG_RENREN_API_KEY, "key", ConfigKey.CONFIG_RENREN_APP_SECRET, "secret",
                ConfigKey.CONFIG_RENREN_APP_ID, "rapp", ConfigKey.CONFIG_RENREN_FROM_ID, "9");
        assertEquals(9, share().getInt("from"));
    }

    @Test
    public void loginIsAnsweredByTheLoginScreen() throws Exception {
        SocialManagerInterface.login(RR);
        Intent screen = answer(Activity.RESULT_CANCELED, null);
        assertEquals(LoginActivity.class.getName(), screen.getComponent().getClassName());
        // The configured API key is passed to the login screen as api_key.
        assertEquals("key", screen.getStringExtra("api_key"));
        assertEquals(ResultCode.RESULT_CANCELED, next("onLoginCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(RR));
        UserInfo me = (UserInfo) login()[2];
        assertEquals("5 Wang", me.userId + " " + me.name);
        assertTrue(SocialManagerInterface.isLoggedIn(RR));
    }

    @Test
    public void userInfo() throws Exception {
        // Before login, user info fails.
        SocialManagerInterface.requestUserInfo(RR);
        assertEquals(ResultCode.RESULT_FAILURE, next("onUserInfoCompleted")[1]);
        login();
        SocialManagerInterface.requestUserInfo(RR);
        Object[] r = next("onUserInfoCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS + " Wang", r[1] + " " + ((UserInfo) r[2]).name);
    }

    @Test
    public void friends() throws Exception {
        login();
        SocialManagerInterface.requestFriendList(RR, true);
        Object[] r = next("onFriendListCompleted");
        assertEquals(ResultCode.RESULT_SUCCESS, r[1]);
        // The long friend ids 6 and 7 come back as the strings "6" and "7".
        assertEquals(Arrays.asList("6", "7"), ids(r[2]));
    }

    @Test
    public void linkShare() throws Exception {
        // Before login the share fails.
        SocialManagerInterface.publishFeed(RR, "msg", "name", "http://x/t.png", "cap", "desc", "http://x/");
        assertEquals(ResultCode.RESULT_FAILURE, next("onPublishFeedCompleted")[1]);
        login();
        Bundle share = share();
        // The share takes the logged-in user id 5, the link as url, the caption as title and the
        // message as comment.
        assertEquals(5L, share.getLong("user_id"));
        assertEquals("http://x/", share.getString("url"));
        assertEquals("cap", share.getString("title"));
        assertEquals("msg", share.getString("comment"));
    }

    @Test
    public void photoUploadGoesThroughExternalStorage() throws Exception {
        login();
        SocialManager.setPublishImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SocialManagerInterface.publishFeedImage(RR, "caption");
        assertEquals(ResultCode.RESULT_SUCCESS, next("onPublishFeedCompleted")[1]);
        Bundle photo = data.photos.get(0);
        assertEquals("caption", photo.getString("caption"));
        // The photo bytes sent must equal tmp/image.png under the external files dir. That file is
        // written during the upload, which is why the base setUp marks external storage mounted.
        File file = new File(activity.getExternalFilesDir("tmp"), "image.png");
        assertArrayEquals(Files.readAllBytes(file.toPath()), photo.getByteArray("photo"));
    }

    @Test
    public void textOnlyIsNotImplemented() throws Exception {
        // A text-only post gives RESULT_NOT_IMPLEMENTED, even without a login.
        SocialManagerInterface.publishFeed(RR, "msg");
        assertEquals(ResultCode.RESULT_NOT_IMPLEMENTED, next("onPublishFeedCompleted")[1]);
    }

    @Test
    public void logout() throws Exception {
        SocialManager manager = (SocialManager) login()[0];
        SocialManagerInterface.logout(RR);
        assertEquals(ResultCode.RESULT_SUCCESS, next("onLogoutCompleted")[1]);
        assertFalse(SocialManagerInterface.isLoggedIn(RR));
        // After logout the Renren manager has no access token at all: getAccessToken returns null.
        assertNull(manager.getAccessToken());
    }

    /** The threads that heard a user info request, which Renren answers at once. */
    private static List<Thread> userInfoThreads(SocialManager manager) throws Exception {
        final List<Thread> threads = new ArrayList<Thread>();
        // The callback records its calling thread. drainGl runs on the game's GL view before the
        // list is read, so a callback queued there is counted too.
        manager.requestUserInfo((m, code, user) -> threads.add(Thread.currentThread()));
        GameTestSupport.drainGl(FenvimexPlatform.getGLView());
        return threads;
    }

    @Test
    public void aNullGlViewMovesCallbacksToTheUiThread() throws Exception {
        SocialManager manager = (SocialManager) login()[0];
        // With no GL view set, the user info callback runs on the main looper's thread.
        manager.setListener(null, null);
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), userInfoThreads(manager));
    }

    @Test
    public void aCollectedGlViewLeavesCallbacksToTheUiThread() throws Exception {
        SocialManager manager = (SocialManager) login()[0];
        WeakReference<GLSurfaceView> view = new WeakReference<GLSurfaceView>(new GLSurfaceView(activity));
        manager.setListener(null, view.get());
        // Calls System.gc until the weak reference clears, failing after 5000 ms. The loop can end
        // only if the manager does not keep the view strongly reachable.
        for (long end = System.currentTimeMillis() + 5000; view.get() != null;) {
            assertTrue("view not collected", System.currentTimeMillis() < end);
            System.gc();
        }
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), userInfoThreads(manager));
    }

    @Test
    public void aResultWithNoListenerLeftIsDropped() throws Exception {
        SocialManager manager = (SocialManager) login()[0];
        final CountDownLatch hold = new CountDownLatch(1);
        // Holds the GL thread, so both results are queued before either is delivered.
        FenvimexPlatform.getGLView().queueEvent(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        // The manager's listener is cleared while both requests are queued behind the held GL
        // thread.
        manager.setListener(null);
        final int[] heard = new int[1];
        manager.requestUserInfo((m, code, user) -> heard[0]++);
        manager.requestUserInfo((m, code, user) -> heard[0]++);
        // Releasing the hold lets the queued GL work run, and drainGl waits for the results to be
        // delivered.
        hold.countDown();
        GameTestSupport.drainGl(FenvimexPlatform.getGLView());
        // Of the two queued results, only one reaches its callback.
        assertEquals(1, heard[0]);
    }
}
