/*
 * Checks NPConfig. Settings saved when the platform is initialized come back through
 * sharedInstanceForService once the platform is gone. Server URLs follow the generation number,
 * and any drawable can serve as the background. The user agent is built once per process and
 * shared between instances, and the logging level follows the debug flag until a level is set.
 * Every test starts and ends with shutdown, so no platform config carries over.
 */
package com.fenvimex.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.fenvimex.miramolla.R;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.config.NPConfig.ELOGGING_LEVEL;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NPConfigTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FenvimexPlatform.shutdown();
    }

    @After
    public void tearDown() {
        FenvimexPlatform.shutdown();
    }

    @Test
    public void preferencesKeepWhatTheGameSaved() {
        // The setters return the config, so they chain.
        NPConfig saved = new NPConfig("app", "salt").setupGCM("sender", "a.Game", 5, R.string.str_ok)
                .setLogTag("tag").setDebug(true).setLoggingLevel(ELOGGING_LEVEL.ELOGGING_ERROR);
        FenvimexPlatform.initialize(mActivity, saved, null);
        // While the platform is initialized, the service lookup returns the game's own config
        // object.
        assertSame(saved, NPConfig.sharedInstanceForService(mActivity));

        // A process started for a notification: no platform config, no user agent yet.
        FenvimexPlatform.shutdown();
        // Clears the static user agent so the restored config must rebuild it.
        ReflectionHelpers.setStaticField(NPConfig.class, "mUserAgent", null);
        NPConfig restored = NPConfig.sharedInstanceForService(mActivity);
        // Without a platform, each call builds a new config from the saved values.
        assertNotSame(restored, NPConfig.sharedInstanceForService(mActivity));
        assertEquals("app", restored.getAppId());
        assertEquals("salt", restored.getHashSalt());
        assertEquals("sender", restored.getGcmSenderId());
        assertEquals("a.Game", restored.getNotificationActivityClassName());
        assertEquals(5, restored.getNotificationIcon());
        assertEquals(mActivity.getString(R.string.str_ok), restored.getNotificationTitle(mActivity));
        assertEquals("tag", restored.getLogTag());
        assertTrue(restored.isDebug());
        assertEquals(ELOGGING_LEVEL.ELOGGING_ERROR, restored.getLoggingLevel());
        // The rebuilt agent contains the restored app id right after the closing parenthesis.
        assertTrue(restored.getUserAgent(), restored.getUserAgent().contains(") app/"));
    }

    @Test
    public void serverUrlsFollowTheServerGeneration() {
        NPConfig current = new NPConfig("game", "salt");
        // Generations 0 and 1 give the staging URL, and 2 or above gives production.
        assertEquals("https://st-game-connect.platform.example/", current.getServerUrl(0));
        assertEquals("https://st-game-connect.platform.example/", current.getServerUrl(1));
        assertEquals("https://game-connect.platform.example/", current.getServerUrl(2));
        assertEquals("https://game-connect.platform.example/", current.getServerUrl(7));
        // The three-argument constructor selects the older URL set: 0 for dev, 1 for staging, 2
        // for production.
        NPConfig old = new NPConfig("game", "salt", true);
        assertEquals("https://dev-platform.example/", old.getServerUrl(0));
        assertEquals("https://st-platform.example/", old.getServerUrl(1));
        assertEquals("https://connect.platform.example/", old.getServerUrl(2));
        assertEquals("https://pro-common.platform.example/public/", current.getCommonServerUrl(7));
    }

    @Test
    public void backgroundMayBeAnyDrawable() {
        // A selector, not a bitmap.
        NPConfig config = new NPConfig("app", "salt").setBackgroundDrawableId(android.R.drawable.btn_default);
        assertNotNull(config.getBackgroundDrawable(mActivity));
    }

    @Test
    public void userAgentIsBuiltOnce() {
        String agent = new NPConfig("first", "salt").getUserAgent(mActivity);
        assertTrue(agent, agent.startsWith("FenvimexPlatform/" + NPConfig.SDK_VERSION + " (android/"));
        assertTrue(agent, agent.contains("/google_play) "));
        NPConfig other = new NPConfig("second", "salt");
        // The agent is kept in a static field, so a config with another app id returns the very
        // same String, still built with "first".
        assertSame(agent, other.getUserAgent(mActivity));
        assertSame(agent, other.getUserAgent());
    }

    @Test
    public void loggingLevelFollowsDebugUntilACustomLevelIsSet() {
        NPConfig config = new NPConfig("app", "salt").setLogTag("npconfig-test");
        // Without a custom level, debug true gives VERBOSE and false gives NONE; once WARN is set,
        // setDebug no longer changes it.
        assertEquals(ELOGGING_LEVEL.ELOGGING_VERBOSE, config.setDebug(true).getLoggingLevel());
        assertEquals(ELOGGING_LEVEL.ELOGGING_NONE, config.setDebug(false).getLoggingLevel());
        config.setLoggingLevel(ELOGGING_LEVEL.ELOGGING_WARN);
        assertEquals(ELOGGING_LEVEL.ELOGGING_WARN, config.setDebug(true).getLoggingLevel());

        FenvimexPlatform.initialize(mActivity, config, null);
        ShadowLog.clear();
        // Below WARN, so nothing is logged. Both lines are logged under the config's tag, not
        // "Test", and only the warning is expected there.
        NPLog.i("Test", "hidden");
        NPLog.w("Test", "shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("npconfig-test");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.contains("shown"));
    }
}
