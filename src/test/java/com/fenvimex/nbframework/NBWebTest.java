/*
 * Tests NBAndroid's embedded web view and NBWebBrowserActivity. The web view controller is static:
 * webviewInitialize creates it, and later calls set its target width, frame and close action URL,
 * then open, navigate or close the web view inside the game's root RelativeLayout. Loading the
 * close action URL after a page has loaded removes and destroys the view. The browser path starts
 * NBWebBrowserActivity for a result, and the test builds that activity from the recorded intent
 * and feeds its result back to the game.
 */
package com.fenvimex.nbframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NBWebTest {
	private GameActivity game;
	private RelativeLayout root;

	@Before
	public void setUp() {
		// The controller is static: drop one left by an earlier test.
		NBAndroid.webviewClose();
		game = GameTestSupport.startGame().get();
		// The web view is added to this root layout, which is where the helpers below look for it.
		root = (RelativeLayout) game.findViewById(com.fenvimex.miramolla.R.id.game_root_view);
	}

	/**
	 * Returns the single WebView child of the root, or null when there is none, and fails if there
	 * are two.
	 */
	private WebView webView() {
		WebView found = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof WebView) {
				assertNull("one web view only", found);
				found = (WebView) root.getChildAt(i);
			}
		}
		return found;
	}

	private void open(String url) {
		NBAndroid.webviewOpenURL(url, false);
		GameTestSupport.idleMain();
	}

	@Test
	public void webViewOverGame() {
		int width = game.getResources().getDisplayMetrics().widthPixels;
		NBAndroid.webviewInitialize();
		// Half the display width as target makes the scale 2. So 5, 20 and 100 become 10, 40 and
		// 200, and the height comes out at 90, which is 10 short of 2 × 50, with the sub-window
		// space set to 10.
		NBAndroid.webviewSetTarget(width / 2);
		NBAndroid.webviewSetSubWindowSpace(10);
		NBAndroid.webviewSetFrame(5, 20, 100, 50);
		NBAndroid.webviewSetCloseActionURL("http://127.0.0.1/close");
		open("http://127.0.0.1/news");
		WebView view = webView();
		ShadowWebView shadow = shadowOf(view);
		assertEquals("http://127.0.0.1/news", shadow.getLastLoadedUrl());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertArrayEquals(new int[] {10, 40, 200, 90}, new int[] {params.leftMargin, params.topMargin, params.width, params.height});

		shadow.pushEntryToHistory("http://127.0.0.1/a");
		shadow.pushEntryToHistory("http://127.0.0.1/b");
		NBAndroid.webviewGoBack();
		NBAndroid.webviewGoForward();
		NBAndroid.webviewReload();
		GameTestSupport.idleMain();
		// Each navigation call reaches the web view exactly once.
		assertArrayEquals(new int[] {1, 1, 1}, new int[] {shadow.getGoBackInvocations(), shadow.getGoForwardInvocations(), shadow.getReloadInvocations()});

		// A page that loads the close action URL closes the web view.
		shadow.performSuccessfulPageLoadClientCallbacks();
		// A URL that starts with the close action URL and adds a query still closes the view.
		open("http://127.0.0.1/close?done=1");
		assertNull(webView());
		assertTrue(shadow.wasDestroyCalled());
	}

	@Test
	public void webViewControllerLifecycle() {
		NBAndroid.webviewInitialize();
		NBAndroid.webviewSetCloseActionURL("http://127.0.0.1/close");
		open("http://127.0.0.1/news");
		shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
		open("http://127.0.0.1/close");
		assertNull(webView());
		// The same controller opens a new web view, and a new frame moves it.
		open("http://127.0.0.1/news");
		NBAndroid.webviewSetFrame(0, 0, 30, 40);
		GameTestSupport.idleMain();
		assertEquals(40, webView().getLayoutParams().height);

		// After webviewClose there is no controller, so opening a URL adds no view until
		// webviewInitialize runs again.
		NBAndroid.webviewClose();
		open("http://127.0.0.1/news");
		assertNull(webView());
		// A new controller starts without the old close action URL and frame.
		NBAndroid.webviewInitialize();
		open("http://127.0.0.1/news");
		WebView view = webView();
		// Without a frame the height is 0. No close action URL is set, so loading the old one
		// keeps the same view.
		assertEquals(0, view.getLayoutParams().height);
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		open("http://127.0.0.1/close");
		assertSame(view, webView());
	}

	private Activity openBrowser(boolean navigationBar, boolean listener) {
		NBAndroid.webbrowserOpenURL("http://127.0.0.1/help", navigationBar, listener);
		GameTestSupport.idleMain();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The browser is started for a result with request code 35812. Its two flags travel as
		// extras, and each default is set to the opposite value so a missing extra fails.
		assertEquals(35812, started.requestCode);
		Intent intent = started.intent;
		assertEquals(NBWebBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(navigationBar, intent.getBooleanExtra("USE_NAVIGATION_BAR", !navigationBar));
		assertEquals(listener, intent.getBooleanExtra("USE_LISTENER", !listener));
		// Robolectric does not launch the started activity, so it is built from the recorded
		// intent to check its theme and views.
		Activity browser = Robolectric.buildActivity(NBWebBrowserActivity.class, intent).setup().get();
		assertEquals(R.style.nbfw_activity_theme, (int) shadowOf(browser).callGetThemeResId());
		return browser;
	}

	private static void collect(View view, java.util.List<View> out) {
		out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Walks the content tree and returns the first view of the type. When text is given, the view
	 * is treated as a Button and its label must match.
	 */
	private static <T> T find(Activity activity, Class<T> type, String text) {
		java.util.List<View> views = new java.util.ArrayList<View>();
		collect(activity.findViewById(android.R.id.content), views);
		for (View view : views) {
			if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
				return type.cast(view);
			}
		}
		return null;
	}

	private void closeBrowser(Activity browser) {
		assertTrue(browser.isFinishing());
		// The canceled result is handed back to the game, after which the game flags that a
		// launched activity closed.
		shadowOf(game).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertTrue(game.isCloseLaunchedActivity());
	}

	@Test
	public void webBrowserScreen() {
		ColorDrawable back = new ColorDrawable(0xff0000ff);
		// A drawable set before the browser opens becomes the background of its Back button.
		NBWebBrowserActivity.setButtonDrawable(NBWebBrowserActivity.ButtonType.BUTTON_TYPE_BACK, back);
		Activity browser = openBrowser(true, true);
		WebView view = find(browser, WebView.class, null);
		ShadowWebView shadow = shadowOf(view);
		assertEquals("http://127.0.0.1/help", shadow.getLastLoadedUrl());
		Button backButton = find(browser, Button.class, "Back");
		assertSame(back, backButton.getBackground());

		shadow.pushEntryToHistory("http://127.0.0.1/a");
		shadow.pushEntryToHistory("http://127.0.0.1/b");
		backButton.performClick();
		find(browser, Button.class, "Forward").performClick();
		assertArrayEquals(new int[] {1, 1}, new int[] {shadow.getGoBackInvocations(), shadow.getGoForwardInvocations()});
		assertFalse(browser.isFinishing());
		find(browser, Button.class, "Close").performClick();
		// Close finishes the browser with the close-down exit animation. With the listener flag
		// on, one NBFramework log line is written.
		assertEquals(R.anim.nbfw_activity_close_down, shadowOf(browser).getPendingTransitionExitAnimationResourceId());
		closeBrowser(browser);
		assertEquals(1, ShadowLog.getLogsForTag("NBFramework").size());
	}

	@Test
	public void webBrowserWithoutBarOrListener() {
		Activity browser = openBrowser(false, false);
		// Without the navigation bar there are no buttons at all, and back still finishes the
		// browser.
		assertNull(find(browser, Button.class, null));
		browser.onBackPressed();
		closeBrowser(browser);
		assertTrue(ShadowLog.getLogsForTag("NBFramework").isEmpty());
	}
}
