/*
 * Checks how LobiChatManager shows its badge view and opens chat screens from the running game.
 * setup adds the badge to the activity's root layout. showBadgeButton and hideBadgeButton then
 * place and hide it, posting work that the test runs by idling the main looper. The chat calls
 * start the chat activity while the game's renderer is recreated around them, and the engine stub
 * records each GlueOnResume flag in order. A final tap on the badge shows how the unread observer
 * on the shared client is switched off and on.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.melvodor.nakamap.sdk.Nakamap;
import com.melvodor.nakamap.sdk.view.NakamapBadgeView;

import enginestub.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class LobiChatTest {

    @Test
    public void badgeIsPlacedInTheRootAndChatReportsFromLaunch() {
        GameActivity activity = GameTestSupport.startGame().get();
        activity.clearCloseLaunchedActivityFlag();
        LobiChatManager.setup("player");
        GameTestSupport.idleMain();
        // The badge is a static field of the manager, so it can be read straight after setup has
        // run on the main looper.
        NakamapBadgeView badge = LobiChatManager.mBadgeView;
        FrameLayout root = activity.mRootView;
        assertEquals(root, badge.getParent());
        // Before any show call the badge is INVISIBLE, while hideBadgeButton later leaves it GONE,
        // so the test can tell the two states apart.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        LobiChatManager.showBadgeButton(0.5f, 1f);
        GameTestSupport.idleMain();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge must keep its own size and not stretch to the root, or the placement checks
        // below would hold for any position.
        assertTrue(badge.getWidth() > 0 && badge.getWidth() < root.getWidth());
        // The fractions place the badge within the free space left by its size: with 0.5 and a
        // root 480 wide and a badge 80 wide, x is (480 − 80) × 0.5 = 200, and a vertical 1 puts
        // its bottom edge on the root's bottom edge.
        assertEquals((root.getWidth() - badge.getWidth()) * 0.5f, badge.getX(), 0.5f);
        assertEquals(root.getHeight() - badge.getHeight(), badge.getY(), 0.5f);
        LobiChatManager.hideBadgeButton();
        GameTestSupport.idleMain();
        assertEquals(View.GONE, badge.getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.mRenderer.onSurfaceCreated(null, null);
        LobiChatManager.showGroupChatView("g1", "Guild");
        GameTestSupport.idleMain();
        // Opening a group chat starts the chat activity with the group id passed as the "groupId"
        // extra.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.melvodor.nakamap.sdk.ChatActivity", chat.getComponent().getClassName());
        assertEquals("g1", chat.getStringExtra("groupId"));
        activity.mRenderer.onSurfaceCreated(null, null);
        activity.mRenderer.onSurfaceCreated(null, null);
        LobiChatManager.showChatView();
        GameTestSupport.idleMain();
        // The plain chat view takes no group, so its intent carries no "groupId" extra.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("groupId"));
        activity.mRenderer.onSurfaceCreated(null, null);
        // There are four surface creations around the two chat launches, but the engine stub
        // records only three GlueOnResume calls. The test fixes their flags as true, false, true.
        List<Object[]> resumes = NativeEngine.calls("GameRenderer.GlueOnResume");
        assertEquals(3, resumes.size());
        assertEquals(true, resumes.get(0)[0]);
        assertEquals(false, resumes.get(1)[0]);
        assertEquals(true, resumes.get(2)[0]);

        // A tap stops the unread observer until the game has the focus again.
        ReflectionHelpers.<View.OnClickListener>getField(badge, "clickListener").onClick(badge);
        assertEquals(false, ReflectionHelpers.getField(Nakamap.sharedClient(), "mObserving"));
        badge.dispatchWindowFocusChanged(true);
        assertEquals(true, ReflectionHelpers.getField(Nakamap.sharedClient(), "mObserving"));
    }
}
