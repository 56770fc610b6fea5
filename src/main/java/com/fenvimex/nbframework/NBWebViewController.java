/*
 * Keeps at most one WebView in a RelativeLayout over the game. openURL creates and adds it on
 * first use, and close removes and destroys it; the navigation calls do nothing while there is
 * none. Every public method posts its work through runOnUiThread. So the fields are only touched
 * on the UI thread, and calls made from one thread take effect in the order they were made.
 * frameParams combines the stored frame, target width, screen width and sub window space whenever
 * the view is added or its frame changes.
 */
package com.fenvimex.nbframework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * A WebView laid over the game in the root view. Every call may come from the engine thread, so
 * all work runs on the UI thread. The frame is given in the engine's target width and scaled to
 * the screen; the sub window space is kept free below the web view.
 */
public class NBWebViewController {
	private final Activity mActivity;
	private final RelativeLayout mRootView;
	private WebView mWebView;
	private int mScreenWidth;
	private int mTarget;
	private int mSubWindowSpace;
	private String mCloseActionURL;
	private int mX, mY, mWidth, mHeight;

	public NBWebViewController(Activity activity, RelativeLayout rootView) {
		mActivity = activity;
		mRootView = rootView;
		setScreenDimensions();
	}

	public void setScreenDimensions() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mScreenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
			}
		});
	}

	// Width of the engine's screen that frames are given in; 0 leaves them unscaled.
	public void setTarget(final int target) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTarget = target;
			}
		});
	}

	public void setSubWindowSpace(final int size) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSubWindowSpace = size;
			}
		});
	}

	public void setCloseActionURL(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCloseActionURL = url;
			}
		});
	}

	public void setFrame(final int x, final int y, final int w, final int h) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mX = x;
				mY = y;
				mWidth = w;
				mHeight = h;
				// Before the view exists, the frame is only stored; openURL applies it when it
				// adds the view.
				if (mWebView != null) {
					mWebView.setLayoutParams(frameParams());
				}
			}
		});
	}

	private RelativeLayout.LayoutParams frameParams() {
		// Example: with a screen 1080 wide and a target of 640, scale is 1.6875. The frame
		// 0,100,640,400 with a sub window space of 50 then gives width 1080, height 675 - 50 = 625
		// and top margin 169.
		float scale = mTarget > 0 ? (float) mScreenWidth / mTarget : 1f;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(mWidth * scale), Math.round(mHeight * scale) - mSubWindowSpace);
		params.leftMargin = Math.round(mX * scale);
		params.topMargin = Math.round(mY * scale);
		return params;
	}

	public void openURL(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null) {
					mWebView = new WebView(mActivity);
					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
							// A page whose URL begins with the close action URL is stopped, and
							// the web view is closed instead of showing it. Called here on the UI
							// thread, close runs at once.
							if (mCloseActionURL != null && pageUrl.startsWith(mCloseActionURL)) {
								view.stopLoading();
								close();
							}
						}
					});
					mRootView.addView(mWebView, frameParams());
				}
				// A view that already exists is reused, so a later openURL loads the new page in
				// place.
				mWebView.loadUrl(url);
			}
		});
	}

	public void close() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mRootView.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}

	public void goForward() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.goForward();
				}
			}
		});
	}

	public void goBack() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.goBack();
				}
			}
		});
	}

	public void reload() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.reload();
				}
			}
		});
	}
}
