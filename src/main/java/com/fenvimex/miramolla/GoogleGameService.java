/*
 * Connects the native game to Google Play Games through a single shared GameHelper. onCreate
 * builds the helper only when native code reports that the service is used, and the activity
 * lifecycle calls are forwarded to it. Sign-in and the achievement and leaderboard screens start
 * on the UI thread and set mHelperProcessing, which native code polls; the sign-in callbacks and
 * onActivityResult clear it. A successful sign-in refreshes the native list of unlocked
 * achievements before reporting success. A reset posts to the games management endpoint from a
 * background task, using an OAuth token.
 */
package com.fenvimex.miramolla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleGameService implements GameHelper.GameHelperListener {
	/**
	 * Client flags are bits, with CLIENT_ALL being 1|2|4. Only mRequestedClients, games by
	 * default, is passed to the helper's setup.
	 */
	public static final int CLIENT_GAMES	= 1;
	public static final int CLIENT_PLUS	= 2;
	public static final int CLIENT_APPSTATE	= 4;
	public static final int CLIENT_ALL	= 7;
	/**
	 * Created on the first sharedInstance call and returned on every later one.
	 */
	protected static GoogleGameService mInstance = null;
	/**
	 * Held weakly so this long-lived singleton does not keep a destroyed activity alive.
	 */
	protected WeakReference<Activity> mRefActivity = null;
	
	protected GameHelper mHelper = null;
	private boolean mHelperProcessing = false;
	
	protected int mRequestedClients = CLIENT_GAMES;
	
	protected GoogleGameService(){
		
	}
	
	public static GoogleGameService sharedInstance(){
		if(mInstance == null){
			mInstance = new GoogleGameService();
		}
		return mInstance;
	}
	
	/**
	 * When GameServiceUsing is false mHelper stays null: onStart and onStop then do nothing, and
	 * GooglePlayServiceIsSignedIn reports false.
	 */
	public void onCreate(Activity activity){
		mRefActivity = new WeakReference<Activity>(activity);
		boolean isActive = GameServiceUsing();
		if(isActive){
			mHelper = new GameHelper(activity);
			if(GameServiceDebug()){
				mHelper.enableDebugLog(true, "GooglePlayService");
			}
			mHelper.setup(this, mRequestedClients);
		}
	}
	
	public void onStart(){
		if(mHelper!=null){
			mHelper.onStart(getActivity());
		}
	}
	
	public void onStop(){
		if(mHelper!=null){
			mHelper.onStop();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		mHelper.onActivityResult(requestCode, resultCode, data);
		// Any result from an activity started here ends the busy state, whatever its request code.
		mHelperProcessing = false;
	}
	
	private Activity getActivity(){
		return (mRefActivity!=null)?mRefActivity.get():null;
	}
	
	private void runOnUiThread(Runnable action){
		if(mRefActivity != null){
			mRefActivity.get().runOnUiThread(action);
		}
	}
	
	private Context getApplicationContext(){
		return (mRefActivity!=null)?mRefActivity.get().getApplicationContext():null;
	}
	
	private void startActivityForResult(Intent intent, int requestCode) {
		if(mRefActivity!=null){
			mRefActivity.get().startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * The toast is built inside the UI-thread runnable, so it can be shown from the reset task's
	 * background thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onSignInFailed() {
		Log.d("GooglePlayGameService", "onSignInFailed");
		mHelperProcessing = false;
		GameServiceLoginFailure();
	}

	@Override
	public void onSignInSucceeded() {
		Log.d("GooglePlayGameService", "onSignInSucceeded");
		mHelperProcessing = false;
		// サインイン済みの実績を再チェックする
		mHelper.getGamesClient().loadAchievements(
				new OnAchievementsLoadedListener() {

					@Override
					public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
						// The native list is cleared first and only unlocked IDs are added back,
						// so it mirrors the server. On a non-zero status the list stays empty, yet
						// login success is still reported after the buffer is closed.
						GameServiceClearAchievements();
						
						if (statusCode == 0) {
							for (final Achievement achievement : buffer) {
								final int state = achievement.getState();
								if (state == Achievement.STATE_UNLOCKED) {
									GameServiceLoadAchievement(achievement.getAchievementId());
								}
							}
						}
						
						// バッファを解放する
						buffer.close();
						GameServiceLoginSuccess();
					}
				}, true
			);
	}
	
	public void GooglePlayServiceSignIn(){
		try{
			runOnUiThread(
					new Runnable(){
						@Override
						public void run() {
							// The flag is set inside the runnable, so right after this method
							// returns, GooglePlayServiceIsProcessing may still report false.
							mHelperProcessing = true;
							mHelper.beginUserInitiatedSignIn();
						}
					});
		}catch(Exception e){
			mHelperProcessing = false;
		}
	}
	
	public void GooglePlayServiceSignOut(){
		try{
			runOnUiThread(
					new Runnable(){
						@Override
						public void run() {
							mHelper.signOut();
						}
					});
		}catch(Exception e){
		}
	}
	
	public boolean GooglePlayServiceIsSignedIn()
	{
		return (mHelper != null)?mHelper.isSignedIn():false;
	}
	
	public boolean GooglePlayServiceIsProcessing(){
		return mHelperProcessing;
	}
	
	public void GooglePlayServiceShowAchievements(){
		try{
			runOnUiThread(
					new Runnable(){
						@Override
						public void run() {
							mHelperProcessing = true;
							startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(), GAMES_CLIENT_REQUEST_CODE);
						}
					});
		}catch(Exception e){
			mHelperProcessing = false;
		}
	}
	
	public void GooglePlayServiceUnlockAchievement(String achievementId){
		// Unlocks, and scores sent at 724, are dropped while signed out, not queued.
		if(mHelper.isSignedIn()){
			mHelper.getGamesClient().unlockAchievement(achievementId);
		}
	}
	
	public void GooglePlayServiceResetAchievements() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The AsyncTask is created and started from the UI thread. The token request
					// and the HTTP call run in doInBackground, off that thread.
					final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// アカウント名とスコープを準備
							final String accountName = mHelper.getGamesClient()
									.getCurrentAccountName();
							final String scopes = mHelper.getScopes();
							final String token;
							try {
								// トークン取得
								token = GoogleAuthUtil.getToken(
										getApplicationContext(), accountName,
										scopes);
								Log.d("GamePlayService", "access token acquired");

								final HttpClient httpClient = new DefaultHttpClient();
								// The base URL can be overridden with the games.management.url
								// system property, and the token is sent in the query string.
								final HttpPost httpPost = new HttpPost(
										System.getProperty("games.management.url", "https://www.googleapis.com/games/v1management")
												+ "/achievements/reset?access_token="
												+ token);
								// Only a 2xx answer counts as done. Any other is reported
								// as a network error is, below.
								final HttpResponse response = httpClient.execute(httpPost);
								final int status = response.getStatusLine().getStatusCode();
								// The connection manager is shut down once the status is read,
								// before the status is checked.
								httpClient.getConnectionManager().shutdown();
								// Example: 204 / 100 is 2 and counts as done, while 403 / 100 is 4
								// and raises the exception.
								if (status / 100 != 2) {
									throw new HttpResponseException(status, "achievements not reset");
								}

								// 削除完了。UIスレッドからトーストを表示しておく
								showToast("実績を全削除しました");
							} catch (final UserRecoverableAuthException e) {
								// 能動的な操作（OAuth同意ダイアログ表示等）の必要が生じる
								// The consent screen is shown. Once the player agrees, the next
								// reset gets its token.
								e.printStackTrace();
								// startActivityForResult needs the UI thread, and its result comes
								// back through onActivityResult with GAMES_CLIENT_REQUEST_CODE.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivityForResult(e.getIntent(), GAMES_CLIENT_REQUEST_CODE);
									}
								});
							} catch (final IOException e) {
								// 通信エラー
								e.printStackTrace();
								showToast("実績を削除できませんでした");
							} catch (final GoogleAuthException e) {
								// Authエラー
								e.printStackTrace();
								showToast("実績を削除できませんでした");
							}
							return null;
						}
					};
					task.execute();
				}
			});
		} catch (Exception e) {
			// This catch covers only posting the runnable; failures inside the task are handled by
			// the task's own catches.
			mHelperProcessing = false;
		}
		
		
	}

	public void GooglePlayServiceShowLeaderboards(){
		try{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mHelperProcessing = true;
					startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(), GAMES_CLIENT_REQUEST_CODE);	
				}
			});
		}catch(Exception e){
			mHelperProcessing = false;
		}
	}
	
	public void GooglePlayServiceSubmitScore(String leaderboardId, int score){
		if(mHelper.isSignedIn()){
			mHelper.getGamesClient().submitScore(leaderboardId, score);
		}
	}
	
	/**
	 * One request code serves the achievement, leaderboard and consent screens, and
	 * onActivityResult passes every result to the helper alike.
	 */
	private static final int GAMES_CLIENT_REQUEST_CODE = 9002; // AchievementsとLeaderboardsのリクエストコード.
	private static final int REQUEST_LEADERBOARD = 100;
		
	public static native boolean GameServiceUsing();
	public static native boolean GameServiceDebug();
	public static native void GameServiceClearAchievements();
	public static native void GameServiceLoadAchievement(String id);
	public static native void GameServiceLoginSuccess();
	public static native void GameServiceLoginFailure();
}
