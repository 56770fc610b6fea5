package com.fenvimex.miramolla;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import enginestub.NativeEngine;

/** Starts the game as Android does and runs the GL thread's queue for tests. */
public final class GameTestSupport {

    private GameTestSupport() {
    }

    /** A fresh engine record, then GameActivity created, started, resumed and focused. */
    public static ActivityController<GameActivity> startGame() {
        NativeEngine.reset();
        BaseActivity.mbLostFocus = false;
        BaseActivity.mbToBeResumed = false;
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        idleMain();
        return controller;
    }

    /** Waits until all work queued on the view's GL thread before now has run, then idles the main looper. */
    public static void drainGl(GLSurfaceView view) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        assertTrue("GL thread did not run its queue", latch.await(5, TimeUnit.SECONDS));
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
