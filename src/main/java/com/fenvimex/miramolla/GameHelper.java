package com.fenvimex.miramolla;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.GamesClient;

/**
 * Play Games sign-in: reconnects silently on start when the player has signed in before, and on a
 * user-initiated sign-in shows the account screen and connects with the account picked there.
 */
public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	static final int RC_SIGN_IN = 9001;

	private Activity mActivity;
	private GameHelperListener mListener;
	private GamesClient mGamesClient;
	private int mClients;
	private String mDebugTag;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag) {
		mDebugTag = enabled ? tag : null;
	}

	private void debugLog(String message) {
		if (mDebugTag != null) {
			Log.d(mDebugTag, message);
		}
	}

	/** clients: GoogleGameService.CLIENT_* flags. */
	public void setup(GameHelperListener listener, int clients) {
		mListener = listener;
		mClients = clients;
		mGamesClient = new GamesClient();
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mGamesClient.connect()) {
			debugLog("signed in again as " + mGamesClient.getCurrentAccountName());
			mListener.onSignInSucceeded();
		}
	}

	public void onStop() {
		mGamesClient.disconnect();
	}

	/** Takes the answer of the account screen; other requests are not the helper's. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			mGamesClient.connect(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			debugLog("signed in as " + mGamesClient.getCurrentAccountName());
			mListener.onSignInSucceeded();
		} else {
			debugLog("sign-in refused, result " + resultCode);
			mListener.onSignInFailed();
		}
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public void beginUserInitiatedSignIn() {
		debugLog("showing the account screen");
		mActivity.startActivityForResult(mGamesClient.getSignInIntent(), RC_SIGN_IN);
	}

	public void signOut() {
		mGamesClient.signOut();
	}

	public boolean isSignedIn() {
		return mGamesClient.isConnected();
	}

	/** OAuth scope string for GoogleAuthUtil.getToken, one scope per requested client. */
	public String getScopes() {
		String scopes = "";
		if ((mClients & GoogleGameService.CLIENT_GAMES) != 0) {
			scopes += " https://www.googleapis.com/auth/games";
		}
		if ((mClients & GoogleGameService.CLIENT_PLUS) != 0) {
			scopes += " https://www.googleapis.com/auth/plus.login";
		}
		if ((mClients & GoogleGameService.CLIENT_APPSTATE) != 0) {
			scopes += " https://www.googleapis.com/auth/appstate";
		}
		return "oauth2:" + scopes.trim();
	}
}
