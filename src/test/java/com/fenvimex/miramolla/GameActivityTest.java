/*
 * Robolectric tests of GameActivity and of its GameRenderer and GameSurfaceView, checked mostly
 * through the calls recorded on NativeEngine. setUp marks external storage as mounted and starts a
 * fresh game, so each test begins with an empty engine record and a resumed, focused activity.
 * Touch and back-key tests drain the GL thread's queue before reading the record. Renderer
 * callbacks are called directly on the test thread with null GL arguments.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.AdX.tag.AdXConnect;
import com.chartboost.sdk.Chartboost;

import com.fenvimex.platform.FenvimexPlatform;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.IntStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import enginestub.NativeEngine;
import net.metaps.sdk.Factory;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> mController;
    private GameActivity mActivity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mController = GameTestSupport.startGame();
        mActivity = mController.get();
    }

    /**
     * Returns the arguments of each recorded call to the named GameRenderer method, one array per
     * call, so tests can check both counts and values.
     */
    private List<Object[]> calls(String name) {
        return NativeEngine.calls("GameRenderer." + name);
    }

    @Test
    public void startBuildsTheGameAndPlatform() throws Exception {
        RelativeLayout gameRoot = (RelativeLayout) mActivity.findViewById(R.id.game_root_view);
        assertSame(gameRoot, mActivity.findViewById(R.id.root_view).findViewById(R.id.game_root_view));
        assertSame(mActivity.mGLView, gameRoot.getChildAt(0));
        // GlueOnCreate gets the activity itself and its AssetManager as its first two arguments.
        assertSame(mActivity, calls("GlueOnCreate").get(0)[0]);
        assertSame(mActivity.getAssets(), calls("GlueOnCreate").get(0)[1]);
        assertNotNull(FenvimexPlatform.getConfig());
        assertEquals("com.fenvimex.miramolla.GameActivity", mActivity.getSharedPreferences("CONFIG", Activity.MODE_PRIVATE)
                .getString("GCM_ACTIVITY_CLASS_NAME", null));
        assertEquals(1, NativeEngine.calls("GameActivity.CrashServiceStart").size());
        // services: AdX live, Chartboost with the engine's ids, the chat badge, Metaps and Play Games
        assertEquals(0, AdXConnect.environment);
        assertTrue(Chartboost.calls.contains("create chartboost-app chartboost-signature"));
        assertSame(mActivity.findViewById(R.id.root_view), LobiChatManager.mRefRootView.get());
        // Metaps initialisation may not be seen at once, so the test polls up to 100 times with 50
        // ms sleeps, about five seconds, before asserting.
        for (int i = 0; i < 100 && Factory.initializeCalls == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(Factory.initializeCalls > 0);
        assertSame(GoogleGameService.sharedInstance(), mActivity.mGoogleGameService);
        assertFalse(GoogleGameService.sharedInstance().GooglePlayServiceIsSignedIn());
    }

    @Test
    public void resumeWithoutFocusWaitsForFocusAndPauseQueuesGlueOnPauseOnceInitialised() throws Exception {
        // Resuming without window focus leaves the resume pending in BaseActivity.mbToBeResumed,
        // and regaining focus clears it.
        mController.pause();
        mController.windowFocusChanged(false);
        mController.resume();
        assertTrue(BaseActivity.mbToBeResumed);
        mController.windowFocusChanged(true);
        assertFalse(BaseActivity.mbToBeResumed);

        // Before the renderer has seen onSurfaceCreated, pausing queues no GlueOnPause; after it,
        // one resume-pause pair yields exactly one.
        mController.pause();
        GameTestSupport.drainGl(mActivity.mGLView);
        assertTrue(calls("GlueOnPause").isEmpty());

        mActivity.mRenderer.onSurfaceCreated(null, null);
        mController.resume();
        mController.pause();
        GameTestSupport.drainGl(mActivity.mGLView);
        assertEquals(1, calls("GlueOnPause").size());
    }

    @Test
    public void rendererBridgesSurfaceAndFrameEvents() {
        GameRenderer renderer = mActivity.mRenderer;
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        // Size changes and frames arriving before onSurfaceCreated are dropped, not forwarded.
        assertTrue(calls("GlueOnResizeWindow").isEmpty());
        assertTrue(calls("GlueOnFrame").isEmpty());

        renderer.onSurfaceCreated(null, null);
        assertEquals(1, calls("GlueOnInitWindow").size());
        // After initialisation the 720 by 1280 size is not forwarded, while 1280 by 720 is, once,
        // as width then height.
        renderer.onSurfaceChanged(null, 720, 1280);
        renderer.onSurfaceChanged(null, 1280, 720);
        assertEquals(1, calls("GlueOnResizeWindow").size());
        assertArrayEquals(new Object[] {1280, 720}, calls("GlueOnResizeWindow").get(0));
        renderer.onDrawFrame(null);
        assertEquals(1, calls("GlueOnFrame").size());

        // Later surface creations resume instead of initialising again, so GlueOnInitWindow stays
        // at 1 and each one adds a GlueOnResume. Its flag reads false, true, false across the
        // three calls: only the creation right after onActivityResult reports true.
        renderer.onSurfaceCreated(null, null);
        mActivity.onActivityResult(1, Activity.RESULT_OK, null);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceCreated(null, null);
        assertEquals(1, calls("GlueOnInitWindow").size());
        List<Object[]> resumes = calls("GlueOnResume");
        assertArrayEquals(new Object[] {false, true, false},
                new Object[] {resumes.get(0)[0], resumes.get(1)[0], resumes.get(2)[0]});

        // A second Terminate sends no further GlueOnTermWindow or GlueOnDestroy, and a frame drawn
        // after termination is not forwarded, so GlueOnFrame stays at 1.
        renderer.Terminate();
        renderer.Terminate();
        renderer.onDrawFrame(null);
        assertEquals(1, calls("GlueOnTermWindow").size());
        assertEquals(1, calls("GlueOnDestroy").size());
        assertEquals(1, calls("GlueOnFrame").size());
    }

    @Test
    public void touchesReachTheEngineOnTheGlThread() throws Exception {
        GameSurfaceView view = (GameSurfaceView) mActivity.mGLView;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 30f, 40f, 0));
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN));
        view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP));
        view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_UP, 31f, 41f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_CANCEL, 32f, 42f, 0));
        GameTestSupport.drainGl(view);

        List<Object[]> began = calls("GlueOnTouchBegan");
        List<Object[]> ended = calls("GlueOnTouchEnded");
        // Each finger that comes or goes is reported once.
        assertEquals(2, began.size());
        // Began comes from ACTION_DOWN for pointer 0 and POINTER_DOWN for pointer 7; ended comes
        // from POINTER_UP for 7, UP for 0 and CANCEL for 0, which also counts as an end.
        assertEquals(3, ended.size());
        assertArrayEquals(new Object[] {0, 10f, 20f}, began.get(0));
        assertArrayEquals(new Object[] {0, 30f, 40f}, calls("GlueOnTouchMoved").get(0));
        // Each record holds pointer id, x and y, so the value passed is the pointer's id (7), not
        // its index (1).
        assertArrayEquals(new Object[] {7, 50f, 60f}, began.get(began.size() - 1));
        assertArrayEquals(new Object[] {7, 50f, 60f}, ended.get(0));
        assertArrayEquals(new Object[] {0, 31f, 41f}, ended.get(ended.size() - 2));
        assertArrayEquals(new Object[] {0, 32f, 42f}, ended.get(ended.size() - 1));
    }

    /** A device without an RGBA8888, depth 16 ES 2.0 config still gets a surface. */
    @Test
    public void configChooserTakesAnyEs2ConfigWhenNoneHasTheSizes() {
        final EGLConfig only = new EGLConfig() {
        };
        // Every call on this EGL10 is answered as eglChooseConfig(display, attributes, configs,
        // configSize, numConfig). A query that lists EGL_DEPTH_SIZE reports no match, any other
        // reports one and, when given an array, stores the only config in it.
        EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    int found = IntStream.of((int[]) args[1]).anyMatch(a -> a == EGL10.EGL_DEPTH_SIZE) ? 0 : 1;
                    ((int[]) args[4])[0] = found;
                    if (args[2] != null && found > 0) {
                        ((EGLConfig[]) args[2])[0] = only;
                    }
                    return true;
                });
        // GLSurfaceView keeps the installed chooser in its private mEGLConfigChooser field, read
        // here by reflection.
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(mActivity.mGLView, "mEGLConfigChooser");
        assertSame(only, chooser.chooseConfig(egl, null));
    }

    /**
     * Builds a two-pointer event whose action targets index 1: pointer 0 keeps the default id 0 at
     * (10, 20) and pointer 1 has id 7 at (50, 60).
     */
    private static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 7;
        coords[0].x = 10f;
        coords[0].y = 20f;
        coords[1].x = 50f;
        coords[1].y = 60f;
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts index 1 into the action's pointer-index
        // bits, so POINTER_DOWN or POINTER_UP applies to the pointer with id 7.
        return MotionEvent.obtain(0, 2, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void backKeyAsksTheEngineThenOffersToQuit() throws Exception {
        // When the engine answers true it has handled back itself: onKeyDown still returns true
        // and no quit dialog appears.
        NativeEngine.answer("GameRenderer.GlueOnBackButton", "true");
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        GameTestSupport.drainGl(mActivity.mGLView);
        assertEquals(1, NativeEngine.calls("GameRenderer.GlueOnBackButton").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An answer of false brings up the quit dialog, and confirming it moves the task to the
        // back.
        NativeEngine.answer("GameRenderer.GlueOnBackButton", "false");
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GameTestSupport.drainGl(mActivity.mGLView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.dlg_quit_title), shadowOf(dialog).getTitle().toString());
        assertEquals(mActivity.getString(R.string.dlg_quit_mesg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameTestSupport.idleMain();
        assertTrue(shadowOf(mActivity).isTaskMovedToBack());
    }

    @Test
    public void missingStorageShowsTheSdCardMessageInsteadOfTheWindow() {
        // With storage removed, creating the surface shows the SD card message and skips
        // GlueOnInitWindow, leaving the renderer uninitialised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mActivity.mRenderer.onSurfaceCreated(null, null);
        GameTestSupport.idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.DLG_SD_CARD_MESG), shadowOf(dialog).getMessage().toString());
        assertTrue(calls("GlueOnInitWindow").isEmpty());
        assertFalse(mActivity.mRenderer.isInitialized());
    }

    @Test
    public void screenshotTurnsRowsTopDownAndSwapsRedAndBlue() {
        GameRenderer renderer = mActivity.mRenderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 3, 2);
        // GL's bottom row first, as RGBA bytes read into ints (0xAABBGGRR)
        NativeEngine.sPixels = new int[] {0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFF112233, 0xFF445566, 0xFF778899};
        // GetRenderSurface asks the engine for one capture, sized to the last surface size, 3 by
        // 2.
        Bitmap bitmap = renderer.GetRenderSurface();
        assertEquals(1, calls("GlueOnCapture").size());
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Worked through: the bitmap's top row is GL's last row, so (0,0) comes from 0xFF112233,
        // whose bytes give blue 11, green 22, red 33, hence ARGB 0xFF332211, and (2,0) from
        // 0xFF778899 gives 0xFF998877. The bottom row is GL's first: 0xFF0000FF has red FF and
        // becomes 0xFFFF0000, and 0xFFFF0000 has blue FF and becomes 0xFF0000FF.
        assertEquals(0xFF332211, bitmap.getPixel(0, 0));
        assertEquals(0xFF998877, bitmap.getPixel(2, 0));
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 1));
        assertEquals(0xFF0000FF, bitmap.getPixel(2, 1));
    }
}
