/*
 * Plays asset video files in a `SurfaceView` stacked over the root `FrameLayout` and reports
 * start, finish and skip decisions to native code. `initalize` must come first; every other entry
 * point checks for a live activity and root view, and all but `close` post their work to the UI
 * thread. `setup` builds the view and `MediaPlayer` once. `play` loads an asset and shows the
 * view; the surface callback prepares the player, and `onPrepared` letterboxes and starts it.
 * Completion, a skip touch or a failed load all end in `close`, and `cleanup` tears everything
 * down; all state is static.
 */
package com.fenvimex.miramolla;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvimex.platform.NPLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MovieManager 
{
	/**
	 * Only weak references are kept. A null `mainView` leaves `mRefMainView` untouched.
	 */
	public static void initalize(Activity activity,	FrameLayout rootView, View mainView)
	{
		mRefActivity = new WeakReference<Activity>(activity);
		mRefRootView = new WeakReference<FrameLayout>(rootView);
		if (mainView != null) {
			mRefMainView = new WeakReference<View>(mainView);
		}
	}
	
	private static boolean isInitialized()
	{
		if (mRefActivity == null || mRefActivity.get() == null || 
				mRefRootView == null || mRefRootView.get() == null)
		{
			NPLog.e("Platform", ("MovieManager is not initialized."));
			return false;
		}
		return true;
	}
	
	static void setup() 
	{
		if (isInitialized()) 
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// `play` and the listeners below use the `mVideoView` and `mMediaPlayer`
					// created here, so `setup` must run before any `play`.
					final Activity activity = mRefActivity.get();
					final FrameLayout rootView = mRefRootView.get();

					// 初期化
					mVideoView = new SurfaceView(activity);
					
					// 非表示にしておく
					mVideoView.setVisibility(View.GONE);

					// レイアウト
					rootView.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

					// SurfaceViewのホルダー設定
					SurfaceHolder surfaceHolder = mVideoView.getHolder();
					// This legacy buffer type is needed by older Android releases for
					// `MediaPlayer` output and is ignored by newer ones.
					surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					surfaceHolder.addCallback(new SurfaceHolder.Callback() 
					{
						@Override
						public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
						{
						}

						@Override
						public void surfaceCreated(SurfaceHolder holder) 
						{
							// The surface is created when play() makes the view visible, after
							// setDataSource, and again when the activity comes back while a movie
							// is on. Only the source that play() has just set is prepared.
							mMediaPlayer.setDisplay(holder);
							if (mToBePrepared)
							{
								mToBePrepared = false;
								mMediaPlayer.prepareAsync();
							}
						}

						@Override
						public void surfaceDestroyed(SurfaceHolder holder) 
						{
						}
					});
					
					// メディアプレイヤーのセットアップ
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
					{
						@Override
						public void onPrepared(MediaPlayer mp) 
						{
							int mw = mp.getVideoWidth();
							int mh = mp.getVideoHeight();
							int vw = mVideoView.getWidth();
							int vh = mVideoView.getHeight();
							// Example: a 1920×1080 video (1.78) in a 1080×1920 view (0.5625) takes
							// the first branch, giving h = 607 and d = 656, a centered band. A
							// 640×480 video (1.33) in a 1920×1080 view (1.78) takes the second
							// branch, giving w = 1440 and d = 240. With a 0×0 video the aspect is
							// NaN, both tests fail, and the view stays full size.
							float videoAspect = (float)mw / mh;
							float viewAspect = (float)vw / vh;

							if(videoAspect > viewAspect)
							{
								int h = (int)((float)vw / videoAspect);
								int d = (vh - h) / 2;
								// The cast holds because `setup` and `play` always give this view
								// `FrameLayout` parameters.
								FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
								param.height = h;
								param.topMargin = d;
								mVideoView.requestLayout();
							}
							else if(videoAspect < viewAspect)
							{
								int w = (int)((float)vh * videoAspect);
								int d = (vw - w) / 2;
								FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
								param.width = w;
								param.leftMargin = d;
								mVideoView.requestLayout();
							}
							
							// ふたをする
							if (mRefMainView != null && mRefMainView.get() != null)
							{
								// The main view stays hidden under the video until `close` shows
								// it again.
								mRefMainView.get().setVisibility(View.INVISIBLE);
							}
							
							// スタート
							mp.start();
							
							// スクリーンをオンにしておく
							activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							
							onMoviePlayerStart();
						}
					});
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
					{
						@Override
						public void onCompletion(MediaPlayer mp) 
						{
							// 終了処理
							close();
						}
					});
					
					// タッチイベント設定
					mVideoView.setOnTouchListener(new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							// Skipping is asked of native code only while a movie is on. The touch
							// is always consumed, so it never reaches the views underneath.
							if (isPlaying)
							{
								if (onMovieOptionTouchSkip())
								{
									// 終了処理
									close();
								}
							}
							return true;
						}
					});
				}
			});
		}
	}

	static void cleanup() 
	{
		if (isInitialized()) 
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					// 動画プレイヤー削除
					if(MovieManager.mVideoView != null)
					{
						// もし動画出てる時はクローズしておく
						close();
						
						final FrameLayout rootView = mRefRootView.get();
						// After `cleanup`, `setup` must run again before `play`, since both the
						// view and the player are gone.
						rootView.removeView(mVideoView);
						mVideoView = null;
					}
					
					// プレイヤー削除
					if(mMediaPlayer != null)
					{
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					
					// スクリーンをオフ
					final Activity activity = MovieManager.mRefActivity.get();
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	static void play(final String path) 
	{
		if (isInitialized())
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// フラグON
					isPlaying = true;

					try 
					{
						AssetManager assetManager = MovieManager.mRefActivity.get().getAssets();
						AssetFileDescriptor afd = assetManager.openFd(path);

						// `reset` returns the player to idle, which `setDataSource` requires
						// whether the last movie finished, was stopped or is still running.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						// The player keeps its own copy of the descriptor.
						afd.close();
						mToBePrepared = true;
						// Full size again, so onPrepared boxes this video within the root view.
						mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
						// Showing the view creates its surface, and that callback then calls
						// `prepareAsync`.
						mVideoView.setVisibility(View.VISIBLE);
					} 
					catch (IOException e) 
					{
						// A movie that can't be played ends at once, so native code hears of it.
						close();
					}
					
				}
			});
		}
	}

	/**
	 * Runs directly on the caller's thread; every caller here (completion, touch, `play`'s error
	 * path, `cleanup`) already runs on the UI thread.
	 */
	private static void close() 
	{
		if (isInitialized()) {
			
				// 動画を隠す
				if (mVideoView != null) 
				{
					mVideoView.setVisibility(View.GONE);
				}
				
				// プレイヤーを停止
				if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				{
					// A paused player reports not playing and is not stopped here; the `reset` in
					// the next `play` handles it.
					mMediaPlayer.stop();
				}

				// ふたをとる
				if (mRefMainView != null && mRefMainView.get() != null)
				{
					mRefMainView.get().setVisibility(View.VISIBLE);
				}
				
				// 終了コールバック
				if(isPlaying == true)
				{
					isPlaying = false;
					onMoviePlayerFinish();
				}
		}
	}
	
	static void pause() 
	{
		if (isInitialized()) {
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (mMediaPlayer != null) 
					{
						mMediaPlayer.pause();
					}
				}
			});
		}
	}

	static void resume() 
	{
		if (isInitialized()) {
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Only a movie that is still on: a finished one must not start again.
					if (mMediaPlayer != null && isPlaying) 
					{
						mMediaPlayer.start();
					}
				}
			});
		}
	}
		
	/**
	 * The action is dropped silently when the activity is gone.
	 */
	private static void runOnUiThread(final Runnable action) 
	{
		if(mRefActivity != null)
		{
			Activity activity = mRefActivity.get();
			if (activity != null) 
			{
				activity.runOnUiThread(action);
			}
		}
	}
	
	// メンバ変数
	static WeakReference<Activity> mRefActivity = null;
	static WeakReference<FrameLayout> mRefRootView = null;
	static WeakReference<View> mRefMainView = null;
	static SurfaceView mVideoView = null;
	static MediaPlayer mMediaPlayer = null;
	/**
	 * True from the start of `play` until `close`, including while paused. This differs from
	 * `mMediaPlayer.isPlaying()`.
	 */
	static boolean isPlaying = false;
	/**
	 * Set by `play` after the data source is in place, and consumed by the next `surfaceCreated`.
	 */
	static boolean mToBePrepared = false;
	
	// ＪＮＩ用
	static native void onMoviePlayerStart();
	static native void onMoviePlayerFinish();
	/**
	 * Native code returns true when a touch should end the current movie.
	 */
	static native boolean onMovieOptionTouchSkip();
}
