/*
 * Plays movies through the static MovieManager on top of the game activity, whose video view lives
 * in the root layout. The media player is a Robolectric shadow, and each test drives its surface
 * callbacks and looper time by hand. Showing a movie hides the GL view and keeps the screen on.
 * Stopping or finishing a movie reverses both, and the engine stub records every start and finish
 * callback. setUp and tearDown create and clean up the player around each test because it outlives
 * the activity.
 */
package com.fenvimex.miramolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import enginestub.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class MovieManagerTest {
    /**
     * The controller is kept so a test can pause, stop and restart the activity while a movie is
     * playing.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration with no preparation delay, so idling the looper
        // for 2 s plays any movie to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = GameTestSupport.startGame();
        activity = controller.get();
        MovieManager.setup();
        GameTestSupport.idleMain();
    }

    /** The player is static: later tests start the game without it. */
    @After
    public void tearDown() {
        MovieManager.cleanup();
        GameTestSupport.idleMain();
    }

    /** Plays a movie of that size as the host does: the shown view gets its surface, then the player prepares. */
    private FrameLayout.LayoutParams playPrepared(int width, int height) {
        MovieManager.play("movie.mp4");
        // The 50 ms idle runs the play request posted to the main looper, so the player and its
        // shadow exist before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowMediaPlayer player = shadowOf(MovieManager.mMediaPlayer);
        // The video size is set before the surface callbacks because it is used when the prepared
        // player is laid out.
        ReflectionHelpers.setField(player, "videoWidth", width);
        ReflectionHelpers.setField(player, "videoHeight", height);
        surfaceCallbacks(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (FrameLayout.LayoutParams) MovieManager.mVideoView.getLayoutParams();
    }

    private void surfaceCallbacks(boolean created) {
        SurfaceHolder holder = MovieManager.mVideoView.getHolder();
        // Calls each callback registered on the fake holder, as the platform would when the
        // surface appears or goes away.
        for (SurfaceHolder.Callback callback : shadowOf(MovieManager.mVideoView).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private void touch() {
        // A single ACTION_DOWN at (1, 1) is enough for the video view to ask the engine whether
        // the touch may skip.
        MovieManager.mVideoView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void playLetterboxesAndClosesOnceOnAllowedTouch() {
        View video = MovieManager.mVideoView;
        assertEquals(activity.mRootView, video.getParent());
        assertEquals(View.GONE, video.getVisibility());

        FrameLayout.LayoutParams params = playPrepared(1280, 720);
        int rootWidth = activity.mRootView.getWidth();
        int rootHeight = activity.mRootView.getHeight();
        // A wide movie fills the root's width and is letterboxed. If the root were 1080 wide, the
        // height would be (int)(1080 / 1.777…) = 607, and the top margin would be half of the
        // space left over.
        int height = (int) (rootWidth / (1280f / 720));
        assertEquals(height, params.height);
        assertEquals((rootHeight - height) / 2, params.topMargin);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, activity.mGLView.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, NativeEngine.calls("MovieManager.onMoviePlayerStart").size());

        ShadowMediaPlayer player = shadowOf(MovieManager.mMediaPlayer);
        // EMULATE makes the shadow enforce the player's state rules, so pause and resume have to
        // be valid in the current state to reach PAUSED and STARTED.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        MovieManager.pause();
        GameTestSupport.idleMain();
        assertEquals(State.PAUSED, player.getState());
        MovieManager.resume();
        GameTestSupport.idleMain();
        assertEquals(State.STARTED, player.getState());

        // The engine stub's answer decides whether a touch may skip the movie, and with "false"
        // the movie keeps playing.
        NativeEngine.answer("MovieManager.onMovieOptionTouchSkip", "false");
        touch();
        assertEquals(View.VISIBLE, video.getVisibility());
        NativeEngine.answer("MovieManager.onMovieOptionTouchSkip", "true");
        touch();
        // A second allowed touch and the later completion callback must not close the movie again,
        // so the engine hears of only one finish.
        touch();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
        assertEquals(State.STOPPED, player.getState());
        player.invokeCompletionListener();
        assertEquals(1, NativeEngine.calls("MovieManager.onMoviePlayerFinish").size());

        // Cleanup takes the video view out of the root, drops the player and clears the
        // keep-screen-on flag.
        MovieManager.cleanup();
        GameTestSupport.idleMain();
        assertEquals(-1, activity.mRootView.indexOfChild(video));
        assertNull(MovieManager.mMediaPlayer);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void finishedMovieStaysOffAndNextOneIsBoxedInTheRoot() {
        playPrepared(1280, 720);
        ShadowMediaPlayer player = shadowOf(MovieManager.mMediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(1, NativeEngine.calls("MovieManager.onMoviePlayerFinish").size());
        MovieManager.resume();
        GameTestSupport.idleMain();
        // Resuming after a movie has ended does not restart it.
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());

        // A tall movie fills the root's height and is pillarboxed. If the root were 800 high, the
        // width would be (int)(800 × 0.375) = 300, and the left margin would be half of what
        // remains of the root's width.
        FrameLayout.LayoutParams params = playPrepared(480, 1280);
        int width = (int) (activity.mRootView.getHeight() * (480f / 1280));
        assertEquals(width, params.width);
        assertEquals((activity.mRootView.getWidth() - width) / 2, params.leftMargin);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(0, params.topMargin);
    }

    @Test
    public void movieGoesOnWhenTheGameComesBack() {
        playPrepared(1280, 720);
        ShadowMediaPlayer player = shadowOf(MovieManager.mMediaPlayer);
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        MovieManager.pause();
        // The movie is paused and the activity stopped, then the surface is destroyed. Coming
        // back, the activity resumes and gets a new surface, and only then does playback continue.
        controller.pause().stop();
        surfaceCallbacks(false);
        controller.restart().start().resume();
        surfaceCallbacks(true);
        GameTestSupport.idleMain();
        assertEquals(State.STARTED, player.getState());
        // Continuing after the activity comes back counts as the same playback, so no second start
        // is reported.
        assertEquals(1, NativeEngine.calls("MovieManager.onMoviePlayerStart").size());
        assertEquals(View.VISIBLE, MovieManager.mVideoView.getVisibility());
    }

    @Test
    public void missingMovieLeavesTheEndedOneStopped() {
        playPrepared(1280, 720);
        ShadowMediaPlayer player = shadowOf(MovieManager.mMediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MovieManager.play("missing.mp4");
        // After the failed play, a pause and resume of the activity leave the finished player in
        // PLAYBACK_COMPLETED.
        controller.pause().resume();
        GameTestSupport.idleMain();
        assertEquals(State.PLAYBACK_COMPLETED, player.getState());
        // The engine hears that the missing one ended too.
        assertEquals(2, NativeEngine.calls("MovieManager.onMoviePlayerFinish").size());
    }
}
