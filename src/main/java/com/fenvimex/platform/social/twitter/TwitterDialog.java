package com.fenvimex.platform.social.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvimex.platform.social.SocialManager.ResultCode;

/**
 * Dialog showing an OAuth authorisation page in a WebView. It completes once: with the callback
 * URL when the page goes there, canceled when the user closes it, or failed when a page fails.
 */
public class TwitterDialog extends Dialog {
	public interface Listener {
		void onCompleted(ResultCode resultCode, String url, String error);
	}

	private final String mCallbackUrl;
	private final Listener mListener;

	public TwitterDialog(Activity activity, String url, String callbackUrl, Listener listener) {
		super(activity, android.R.style.Theme_NoTitleBar);
		mCallbackUrl = callbackUrl;
		mListener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCompleted(ResultCode.RESULT_CANCELED, null, null);
			}
		});

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
				if (!pageUrl.startsWith(mCallbackUrl)) {
					return false;
				}
				complete(ResultCode.RESULT_SUCCESS, pageUrl, null);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				complete(ResultCode.RESULT_FAILURE, failingUrl, description);
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	private void complete(ResultCode resultCode, String url, String error) {
		// dismiss, unlike cancel, does not call the cancel listener.
		dismiss();
		mListener.onCompleted(resultCode, url, error);
	}
}
