/*
 * Builds a full-screen WebView screen from the starting intent's extras, with an optional bar of
 * three buttons. The buttons' backgrounds come from a static table that every instance shares. The
 * USE_LISTENER flag is also kept in a static field, so that onWebBrowserClosed, called after the
 * screen has gone, can tell whether to report the close; it clears the flag when it does.
 */
package com.fenvimex.nbframework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Full-screen browser opened by NBAndroid.webbrowserOpenURL. Extras: URL, USE_NAVIGATION_BAR (a bar
 * of back, forward and close buttons below the page) and USE_LISTENER (the close is reported).
 */
public class NBWebBrowserActivity extends Activity implements View.OnClickListener {
	public enum ButtonType {
		BUTTON_TYPE_CLOSE, BUTTON_TYPE_FORWARD, BUTTON_TYPE_BACK
	}

	/**
	 * Indexed by ButtonType ordinal. setButtonDrawable must run before onCreate for a drawable to
	 * show. A slot left unset gives its button a null background.
	 */
	private static final Drawable[] sButtonDrawables = new Drawable[ButtonType.values().length];
	private static boolean sUseListener;
	private WebView mWebView;

	public static void setButtonDrawable(ButtonType type, Drawable drawable) {
		sButtonDrawables[type.ordinal()] = drawable;
	}

	// Called from NBAndroid.onActivityResult once the screen has closed.
	public static void onWebBrowserClosed() {
		if (sUseListener) {
			sUseListener = false;
			Log.i("NBFramework", "Web browser closed");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.nbfw_activity_theme);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.nbfw_activity_open_up, R.anim.nbfw_activity_none);
		Intent intent = getIntent();
		// Every new screen overwrites this, so only the most recently created screen's flag
		// counts.
		sUseListener = intent.getBooleanExtra("USE_LISTENER", false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mWebView = new WebView(this);
		// Links stay in this screen.
		mWebView.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 gives the page all the height the bar leaves free.
		layout.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		if (intent.getBooleanExtra("USE_NAVIGATION_BAR", false)) {
			LinearLayout bar = new LinearLayout(this);
			addButton(bar, ButtonType.BUTTON_TYPE_BACK, "Back");
			addButton(bar, ButtonType.BUTTON_TYPE_FORWARD, "Forward");
			addButton(bar, ButtonType.BUTTON_TYPE_CLOSE, "Close");
			layout.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		setContentView(layout);
		mWebView.loadUrl(intent.getStringExtra("URL"));
	}

	@SuppressWarnings("deprecation")
	private void addButton(LinearLayout bar, ButtonType type, String text) {
		Button button = new Button(this);
		button.setText(text);
		button.setBackgroundDrawable(sButtonDrawables[type.ordinal()]);
		// The tag carries the button's type, and onClick switches on it.
		button.setTag(type);
		button.setOnClickListener(this);
		bar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	@Override
	public void onClick(View v) {
		switch ((ButtonType) v.getTag()) {
			case BUTTON_TYPE_BACK:
				mWebView.goBack();
				break;
			case BUTTON_TYPE_FORWARD:
				mWebView.goForward();
				break;
			// The close button, and any other tagged view, ends the screen.
			default:
				finish();
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// This must come right after super.finish so that the slide-down animation replaces the
		// default close animation.
		overridePendingTransition(R.anim.nbfw_activity_none, R.anim.nbfw_activity_close_down);
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
