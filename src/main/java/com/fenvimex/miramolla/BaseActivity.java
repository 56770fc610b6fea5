/*
 * Hosts the game's GL surface and connects the native game library, analytics and helper
 * frameworks to the Android activity lifecycle, leaving the platform listener, class name and
 * per-frame update to subclasses. onCreate builds the view tree, then attaches the renderer, movie
 * manager and frameworks to it. onStart and onStop open and close analytics sessions for each
 * tracker the native side supplies a key for. Resume, pause and focus changes decide when the GL
 * view and movies restart, and back and home presses go through the render thread to the native
 * game before a quit dialog may appear. Activity results pass through FenvimexPlatform and
 * NBAndroid in turn and raise a flag read through isCloseLaunchedActivity.
 */
package com.fenvimex.miramolla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenvimex.nbframework.NBAndroid;
import com.fenvimex.nbframework.NBWebBrowserActivity;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;

public abstract class BaseActivity extends Activity {
    /**
     * Created in onCreate and shared with subclasses; the render-thread work in this class, such
     * as the pause and back-button hooks, is posted through its queueEvent.
     */
    protected GameSurfaceView mGLView;
    protected GameRenderer mRenderer;
    
    protected RelativeLayout mGameRootView;
    /**
     * Outer frame from the inflated layout, handed to MovieManager here and to the chat manager in
     * GameActivity; the GL view sits inside mGameRootView instead.
     */
    protected FrameLayout mRootView;
    
    static {
        // Loads the native library when the class is first initialized, before any native method
        // below can be called; a missing library fails class initialization with
        // UnsatisfiedLinkError.
        System.loadLibrary("miramolla");
    }
    
    /**
     * GameActivity passes the returned listener to FenvimexPlatform.initialize during onCreate.
     */
    protected abstract FenvimexPlatform.Listener getPlatformListener();
    
    protected abstract String getClassName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBAndroid.initialize(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.activity_game);

        // The surface and renderer are built only after setContentView, then added to the game
        // root view found in the inflated layout.
        mGLView = new GameSurfaceView(this);
        mRenderer = new GameRenderer(this);
        mGLView.setRenderer(mRenderer);

        // findViewById only finds these views because setContentView already ran; before that it
        // would return null.
        mGameRootView = (RelativeLayout)findViewById(R.id.game_root_view);
        mGameRootView.addView(mGLView);

        NBAndroid.setRootView(mGameRootView);

        mRootView = (FrameLayout)findViewById(R.id.root_view);
        // MovieManager receives both the outer frame and the GL view, so this call must come after
        // both exist.
        MovieManager.initalize(this, mRootView, mGLView);

        NBAndroid.SetUITextDefaultSelectText(getString(R.string.str_ok), getString(R.string.str_cancel));

        // The close, forward and back buttons of the in-app web browser take their images from
        // this app's drawables.
        NBWebBrowserActivity.setButtonDrawable(NBWebBrowserActivity.ButtonType.BUTTON_TYPE_CLOSE, getResources().getDrawable(R.drawable.web_close));
        NBWebBrowserActivity.setButtonDrawable(NBWebBrowserActivity.ButtonType.BUTTON_TYPE_FORWARD, getResources().getDrawable(R.drawable.web_forward));
        NBWebBrowserActivity.setButtonDrawable(NBWebBrowserActivity.ButtonType.BUTTON_TYPE_BACK, getResources().getDrawable(R.drawable.web_back));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        String apiKey;
        // Each tracker starts only when its native key getter returns non-null; onStop repeats the
        // same checks, so sessions end for the same trackers they started for as long as the
        // getters answer the same way.
        apiKey = AnalyticsFlurryTracking();
        if(apiKey != null) {
            FlurryAgent.onStartSession(this, apiKey);
        }
        apiKey = AnalyticsGoogleTracking();
        if(apiKey != null) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        String apiKey;
        apiKey = AnalyticsFlurryTracking();
        if(apiKey != null) {
            FlurryAgent.onEndSession(this);
        }
        apiKey = AnalyticsGoogleTracking();
        if(apiKey != null) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    public abstract void onUpdate();

    /**
     * Static flags shared by all instances: mbLostFocus mirrors the last window-focus change, and
     * mbToBeResumed marks a resume that is waiting for focus.
     */
    public static boolean mbToBeResumed = false;
    public static boolean mbLostFocus = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Example: resuming while the window still has focus gives mbLostFocus false, so the game
        // resumes now and mbToBeResumed becomes false; resuming while focus is lost gives
        // mbToBeResumed true, and the resume waits for onWindowFocusChanged(true).
        mbToBeResumed = mbLostFocus;
        if (!mbLostFocus) {
            onGameResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        mbLostFocus = !hasFocus;
        // Only a deferred resume runs here, and the flag is cleared first, so a later focus gain
        // without a new onResume does not resume the game a second time.
        if (mbToBeResumed && hasFocus) {
            mbToBeResumed = false;
            onGameResume();
        }
    }

    private void onGameResume() {
        // Shared by the immediate and the deferred resume paths, so both restart the GL view and
        // movie playback in the same way.
        mGLView.onResume();
        MovieManager.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The native pause hook is queued only once the renderer reports it is initialized, so
        // native code is not called before its setup; the event is queued before mGLView.onPause
        // is called.
        if(mRenderer.isInitialized()) {
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GameRenderer.GlueOnPause();
                }
            });
        }
        mGLView.onPause();
    }
    
    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount, a removed card or any other state
     * gives false.
     */
    public static boolean hasStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static native boolean GlueIsDebug();

    /**
     * Each returns the tracking key for its analytics service, or null to leave that service off
     * in onStart and onStop.
     */
    public static native String AnalyticsFlurryTracking();

    public static native String AnalyticsGoogleTracking();

    private void ShowQuitDialog() {
        //終了確認ダイアログ表示
        AlertDialog.Builder cAlert = new AlertDialog.Builder(this);
        cAlert.setTitle(R.string.dlg_quit_title);
        cAlert.setMessage(R.string.dlg_quit_mesg);
        cAlert.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK sends the whole task to the background rather than finishing the activity;
                // Cancel only closes the dialog.
                moveTaskToBack(true);
            }
        });
        cAlert.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        cAlert.show();
    }

    /**
     * Set on every activity result and reset only by clearCloseLaunchedActivityFlag; GameActivity
     * widens both to cover offer and chat screens.
     */
    protected boolean mCloseLaunchedActivity = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final BaseActivity activity = this;
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // handled the same as back
            case KeyEvent.KEYCODE_BACK:
                // The native game decides on the render thread whether it handles the press; only
                // when GlueOnBackButton returns false is the quit dialog shown, posted back to the
                // UI thread because dialogs must be built there.
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if(!GameRenderer.GlueOnBackButton()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowQuitDialog();
                                }
                            });
                        }
                    }
                });
                // Back and home are reported as handled at once, before the native answer arrives;
                // other keys return false without calling super.
                ret = true;
                break;
            }
        return ret;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    public void ShowSDCardMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder cAlert = new AlertDialog.Builder(BaseActivity.this);
                cAlert.setTitle(R.string.app_name);
                cAlert.setMessage(R.string.DLG_SD_CARD_MESG);
                cAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK finishes the activity and then ends the whole process.
                        NPLog.d("GameActivity", "Forced quit due to SD card missing");
                        finish();
                        System.exit(0);
                    }
                });
                cAlert.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the handlers run, so every result, handled or not, marks a launched activity
        // as closed.
        mCloseLaunchedActivity = true;
        // FenvimexPlatform gets the result first, then NBAndroid. super runs only if neither of them
        // handled it.
        if (!FenvimexPlatform.onActivityResult(requestCode, resultCode, data)) {
            if( !NBAndroid.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    public boolean isCloseLaunchedActivity() {
        return mCloseLaunchedActivity;
    }
    
    public void clearCloseLaunchedActivityFlag() {
        mCloseLaunchedActivity = false;
    }

    public void GoogleAnalyticsPayment(String productId, String transactionId, String usd) {
        // usd must be a decimal string such as "1.99", which gives revenue 1.99 with zero tax and
        // shipping and one item of quantity 1; a null or non-numeric value throws before anything
        // is sent.
        double revenueValue = Double.parseDouble(usd);
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createTransaction(
                               transactionId,
                               "GooglePlay",
                               revenueValue,
                               0.0d,
                               0.0d,
                               "USD")
                               .build()
                           );
        // The item carries the same transactionId as the transaction sent just before it, so the
        // two are recorded together.
        easyTracker.send(MapBuilder.createItem(
                                transactionId,
                                "com.fenvimex.miramolla.android",
                                productId,
                                "In-AppPurchase",
                                revenueValue,
                                1L,
                                "USD")
                                .build()
                        );
    }
}
