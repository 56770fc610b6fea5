/*
 * Wraps the Metaps SDK `Factory` in one lazily created shared instance. `initialize` keeps a weak
 * reference to the activity and starts a background thread that tries `Factory.initialize` up to
 * three times, setting `mInitialized` on the first success. `offer` posts `launchOfferWall` to the
 * UI thread with the stored end user id and a "debug" or "live" scenario, and raises
 * `mIsOfferOpen`, which callers read and clear. `onUpdate`, when called repeatedly, sends install
 * reports only after initialization and `setEndUserId`, and doubles the wait after each successful
 * send.
 */
package com.fenvimex.miramolla;

import android.app.Activity;

import com.fenvimex.platform.NPLog;

import java.lang.ref.WeakReference;

import net.metaps.sdk.Factory;

public class MetapsManager
{
	// シングルトン実装
	static MetapsManager s_instance = null;
	
	// 広告を表示中か
	private boolean mIsOfferOpen = false;

	// アクティビティ
	private WeakReference<Activity> mRefActivity = null;

	// エンドユーザ
	private String mEndUserId = null;
	
	// インストールレポート送信時間
	private long mUpdateTime = 0;
	
	// インストールレポート送信時間設定
	private long mUpdateTimeDiff = 10 * 1000;
	
	// このタイミングで初期化したかどうか
	private boolean mInitialized = false;
	
	boolean mIsDebug;
	
	// 発行されたアプリIDをハードコードして下さい。
	private static String METAPS_APP_ID = "YOUR_METAPS_APP_ID";

	// コンストラクタ
	private MetapsManager() 
	{
		
	}

	// インスタンス取得
	public static MetapsManager getInstance()
	{
		if(s_instance == null)	{ s_instance = new MetapsManager(); }
		return s_instance;
	}

	// 初期化
	public void initialize(final Activity activity, final boolean isDebug) 
	{
		mRefActivity = new WeakReference<Activity>(activity);
		mIsDebug = isDebug;
		
		// 別スレッドで初期化（失敗時は最大3回まで試行）
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop stops at the first call that doesn't throw, so if all three attempts
				// fail `mInitialized` stays false and `onUpdate` never reports.
				for (int i = 0; i < 3; ++i) {
					try {
						// `isDebug` becomes the SDK's numeric mode, 1 or 0.
						Factory.initialize(activity, null, METAPS_APP_ID, isDebug ? 1 : 0);
						mInitialized = true;
						break;
					} catch (Exception e) {
						NPLog.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
					}
				}
			}
		}).start();
	}


	// オファーウォールが有効か
	public static boolean isOfferEnabled()
	{
		MetapsManager instance = MetapsManager.getInstance();
		// Both conditions are needed: the background initialization must have succeeded, and a
		// non-null end user id must have been set.
		return instance.mInitialized == true && instance.mEndUserId != null;
	}
	
	// エンドユーザID設定
	public void setEndUserId(String endUserId) 
	{
		NPLog.i("MetapsInterface", "setEndUserId(" + endUserId + ")");
		
		// 変更
		mEndUserId = endUserId;
	}
	
	// オファーウォール開始
	public static void offer() {
		final MetapsManager instance = MetapsManager.getInstance();
		// Does nothing before `initialize` or once the activity has been collected; this method
		// does not check `isOfferEnabled`.
		if (instance.mRefActivity != null && instance.mRefActivity.get() != null) {
			final Activity activity = instance.mRefActivity.get();
			final String endUserId = instance.mEndUserId;
			final String scenario = instance.mIsDebug ? "debug" : "live";
			activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							NPLog.i("MetapsInterface",
									"Factory.launchOfferWall(" + String.valueOf(activity) + "," + endUserId + "," + scenario + ")");

							try {
								// Set before the launch, so it stays true even if
								// `launchOfferWall` throws; only `clearOfferOpenFlag` lowers it.
								instance.mIsOfferOpen = true;
								Factory.launchOfferWall(activity, endUserId, scenario);
							} catch (Exception e) {
								NPLog.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
							}
						}
					});
		}
	}

	public boolean isOfferOpen()
	{
		return mIsOfferOpen;
	}
	
	public void clearOfferOpenFlag()
	{
		mIsOfferOpen = false;
	}
	
	public void onUpdate() 
	{
		final long nowTime = System.currentTimeMillis();
		if(mInitialized == false) return;
		if(mEndUserId == null) return;
		// `mUpdateTime` starts at 0, so the first call that passes the checks above sends at once;
		// later sends wait `mUpdateTimeDiff` ms after the last success.
		if(mUpdateTime + mUpdateTimeDiff > nowTime) return;
		
		// インストールレポート送信
		try 
		{
			Factory.runInstallReport();
			mUpdateTime = nowTime;
			// The gap runs 10 s, 20 s, 40 s and so on; when the report throws, neither the time
			// nor the gap changes, so the next call retries.
			mUpdateTimeDiff *= 2;
			// Repeated doubling eventually overflows the long to a negative value or zero, which
			// would make every call send, so the gap restarts at 10 s.
			if(mUpdateTimeDiff <= 0)
			{
				mUpdateTimeDiff = 10 * 1000;
			}
		}
		catch (Exception e) 
		{
			NPLog.e("MetapsInterface", "Exception : " + e.getClass().getName() + " " + e.getMessage());
		}
	}
}
