package com.fenvimex.platform.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvimex.miramolla.GameTestSupport;
import com.fenvimex.platform.social.twitter.TwitterDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowDialog;

/** Plays the user on the login page of TwitterDialog. */
final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /** The login dialog once it shows. */
    static TwitterDialog loginDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Dialog dialog;
        while (!((dialog = ShadowDialog.getLatestDialog()) instanceof TwitterDialog) || !dialog.isShowing()) {
            assertTrue("no login dialog", System.currentTimeMillis() < end);
            GameTestSupport.idleMain();
            Thread.sleep(5);
        }
        return (TwitterDialog) dialog;
    }

    static WebView page(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The user allows the application: the page loaded by the dialog redirects to the callback URL. */
    static void allow() throws Exception {
        WebView page = page(loginDialog());
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location")));
    }
}
