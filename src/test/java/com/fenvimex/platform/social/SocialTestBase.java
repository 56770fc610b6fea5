/*
 * Starts the game for the social tests and drives SocialManagerInterface as the engine would, then
 * reads the engine's callbacks back in order. External storage is marked mounted before the game
 * starts, and any publish image is cleared. The seen map, which lives on each test instance,
 * counts how many callbacks of each name a test has already taken. So every callback a test causes
 * must be read through next, in the order it arrives, or later reads return the wrong call.
 */
package com.fenvimex.platform.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.platform.FenvimexPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import enginestub.NativeEngine;

/** Starts the game and drives SocialManagerInterface as the engine does. */
abstract class SocialTestBase {
    protected GameActivity activity;
    /**
     * JUnit builds a new instance per test, so these counts start at zero for each test.
     */
    private final Map<String, Integer> seen = new HashMap<String, Integer>();

    @Before
    public void startGame() {
        // Mounted before the game starts, for the Renren photo upload that writes through external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = GameTestSupport.startGame().get();
        SocialManager.clearPublishImage();
    }

    /** SocialManagerInterface.initialize with these ConfigKey, value pairs. */
    protected static void init(Object... pairs) {
        HashMap<Integer, String> config = new HashMap<Integer, String>();
        // Arguments alternate key and value: an odd count throws at pairs[i + 1], and a repeated
        // key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(((SocialManagerInterface.ConfigKey) pairs[i]).ordinal(), (String) pairs[i + 1]);
        }
        SocialManagerInterface.initialize(config);
    }

    /** Answers the login screen started last; returns the intent that started it. */
    protected Intent answer(int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the next screen not yet taken, so each started
        // screen is answered once, in start order.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        return screen;
    }

    /** Waits for the engine's next callback of that name; returns its arguments. */
    protected Object[] next(String callback) throws Exception {
        String name = "SocialManagerListenerNative." + callback;
        // Waits for the nth call of this name in this test: the first next("onLoginCompleted")
        // wants call 1, the second wants call 2, and so on.
        int n = seen.merge(name, 1, Integer::sum);
        // Runs drainGl on the game's GL view until the count is reached, for up to 5000 ms.
        for (long end = System.currentTimeMillis() + 5000; NativeEngine.calls(name).size() < n
                && System.currentTimeMillis() < end;) {
            GameTestSupport.drainGl(FenvimexPlatform.getGLView());
        }
        List<Object[]> calls = NativeEngine.calls(name);
        // The count must match exactly, so an extra call of that name also fails, with the
        // callback name as the message.
        assertEquals(name, n, calls.size());
        return calls.get(n - 1);
    }

    /** The ids of users or invites. */
    protected static List<String> ids(Object list) {
        List<String> ids = new ArrayList<String>();
        for (Object o : (List<?>) list) {
            // Anything that is not a UserInfo is cast to InviteInfo, so any other element type
            // throws ClassCastException.
            ids.add(o instanceof SocialManager.UserInfo ? ((SocialManager.UserInfo) o).userId : ((SocialManager.InviteInfo) o).id);
        }
        return ids;
    }
}
