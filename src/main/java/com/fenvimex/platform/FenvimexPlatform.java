/*
 * Acts as a static front for login checks, the dashboard activity and local notifications on
 * behalf of the host activity. `initialize` keeps weak references to the activity and an optional
 * `GLSurfaceView`. When a GL view is given, each listener callback is re-posted to its GL thread
 * with `queueEvent`. `connect` and `launchDashboard` share one lazily created `NPConnection`.
 * `launchDashboard` confirms the stored id is unchanged before starting `DashboardActivity` for a
 * result. `onActivityResult`, which the host must forward, ends that cycle and checks login again.
 * `m_isLaunhcExec` blocks overlapping launches, and registered `OnActivityResultListener`s see
 * every result before the dashboard does.
 */
package com.fenvimex.platform;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.notification.LocalNotification;
import com.fenvimex.platform.social.SocialManagerInterface;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class FenvimexPlatform
{
	public static void setOnActivityResultListener(OnActivityResultListener listener)
	{
		// `contains` uses `equals`, so a listener equal to one already registered is not added a
		// second time.
		if (sOnActivityResultListenerList.contains(listener) == false) {
			sOnActivityResultListenerList.add(listener);
		}
	}
	
	public static void removeOnActivityResultListener(
			OnActivityResultListener listener) 
	{
		sOnActivityResultListenerList.remove(listener);
	}	
	
	/**
	 * `onActivityResult` uses this request code to recognise the dashboard's return.
	 */
	public static final int REQUEST_LAUNCH_DASHBOARD	= 100;
	
	private static boolean				m_isDashboardLaunched	= false;
	/**
	 * Set when a launch begins and cleared when the id check finishes, or when the dashboard
	 * returns.
	 */
	private static boolean				m_isLaunhcExec			= false;
	private static FenvimexPlatform.Listener m_listener					= null;
	private static WeakReference<Activity> m_refActivity					= null;
	private static WeakReference<GLSurfaceView> m_refGLView					= null;
	private static NPConnection			m_connection			= null;
	private static NPConfig				m_config				= null;
	private static String				m_fenvimexId				= null;
	
	protected static List<OnActivityResultListener> sOnActivityResultListenerList = new LinkedList<FenvimexPlatform.OnActivityResultListener>();
	
	/**
	 * 初期化
	 */
	public static void initialize(Activity activity, NPConfig config, Listener listener)
	{
		NPLog.d("Platform", "initialize()");
		// A null GL view means the listener is called directly on whatever thread raises each
		// event.
		initialize(activity, config, listener, null);
	}
	
	public static void initialize(Activity activity, NPConfig config, final Listener anotherThreadListener, final GLSurfaceView glView)
	{
		NPLog.d("Platform", "initialize()");
		
		// Clears the launch guard so that a new activity can always launch the dashboard.
		m_isLaunhcExec = false;
		
		m_refActivity = new WeakReference<Activity>(activity);
		m_refGLView = new WeakReference<GLSurfaceView>(glView);  // null許容
		if (anotherThreadListener == null) {
			m_listener = null;
		} else if (glView == null) {
			m_listener = anotherThreadListener;
		} else {
			// Every callback is queued onto the GL thread rather than run on the UI or network
			// thread that raised it.
			m_listener = new Listener() {
				
				@Override
				public void onDashboardOpened(final int result) {
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							anotherThreadListener.onDashboardOpened(result);
						}
					});
				}
				
				@Override
				public void onDashboardClosed() {
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							anotherThreadListener.onDashboardClosed();
						}
					});
				}

				@Override
				public void onLoggedOut() {
					glView.queueEvent(new Runnable() {
						@Override
						public void run() {
							anotherThreadListener.onLoggedOut();
						}
					});
				}

				@Override
				public void onConnect(final int result, final DeviceAuth auth) {
					glView.queueEvent(new Runnable() {						
						@Override
						public void run() {
							anotherThreadListener.onConnect(result, auth);
						}
					});
				}
			};
		}
		m_config = config;
		
		// Preferenceに保存 ネイティブから情報取得する場合は必要
		if(m_config != null)
		{
			// Saved to preferences so that native code can read the settings.
			config.saveToPreference(activity);
		}
	}

	public static void shutdown()
	{
		NPLog.d("Platform", "shutdown()");
		
		m_isDashboardLaunched = false;

		m_listener = null;
		// `m_refGLView`, `m_isLaunhcExec` and the registered result listeners are left as they
		// are.
		m_refActivity = null;
		m_connection = null;
		m_config = null;
		m_fenvimexId = null;
		
		SocialManagerInterface.shutdown();
	}
	
	/**
	 * Nubee認証
	 * @param serverType	サーバタイプ
	 */
	public static void connect(int serverType)
	{
		// The raw result is reduced to its `resultCode` before it reaches the listener.
		getConnection().connect(serverType, new NPConnection.OnConnectListener()
		{
			@Override
			public void onConnect(NPConnection.ConnectionResult result, DeviceAuth auth)
			{
				if (m_listener != null)
				{
					m_listener.onConnect(result.resultCode, auth);
				}
			}
		});
	}
	
	/**
	 * ダッシュボード起動
	 */
	public static void launchDashboard() {
		launchDashboard(0);
	}
	
	/**
	 * ダッシュボード起動
	 */
	public static void launchDashboard(final int option)
	{
		NPLog.d("Platform", "launchDashboard(" + option + ")");
		
		// 多重起動チェック
		if(m_isLaunhcExec) return;
		// Any call made before the id check below finishes returns at once without effect.
		m_isLaunhcExec = true;
		
		// ダッシュボード表示
		m_refActivity.get().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// インジケータダイアログ表示して、Fenvimex IDチェック
						final IndicatorDialog indicator = new IndicatorDialog(m_refActivity.get(), true);
						indicator.startIndicator();
						// The id is kept in `m_fenvimexId` so the recheck in `onActivityResult`
						// compares against the same value.
						m_fenvimexId = getConnection().getFenvimexId();
						getConnection().checkChangedFenvimexId(m_fenvimexId, new NPConnection.OnCheckFenvimexIdListener() {
							@Override
							public void onChecked(NPConnection.ConnectionResult result, boolean changed)
							{
								indicator.stopIndicator();

								// There are three outcomes. A changed id calls `onLoggedOut` and
								// shows no dashboard. An unchanged id starts the dashboard and
								// reports `RESULT_OK`. Any other code is reported through
								// `onDashboardOpened` without starting anything.
								if (result.resultCode == NPConst.RESULT_OK)
								{
									if (changed)
									{
										// ログインチェックNG
										if (m_listener != null) {
											m_listener.onLoggedOut();
										}
									}
									else
									{
										// ログインチェックOK
										Activity activity = m_refActivity.get();
										m_isDashboardLaunched = true;
										Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
										intent.putExtra("option", option);
										activity.startActivityForResult(intent, REQUEST_LAUNCH_DASHBOARD);
										if (m_listener != null)
										{
											m_listener.onDashboardOpened(result.resultCode);
										}
									}
								}
								else
								{
									// ネットワークエラーなど。結果コードのみ通知する
									if (m_listener != null) {
										m_listener.onDashboardOpened(result.resultCode);
									}
								}
								
								// The guard is released in every outcome; after a successful
								// launch, `onActivityResult` clears it again.
								m_isLaunhcExec = false;
							}
						});
					}
				});
	}

	/**
	 * ローカルノーティフィケーションを追加
	 * @param message ローカライズされたメッセージ
	 * @param when アラーム時刻
	 */
	public static boolean addLocalNotification(String message, long when)
	{
		NPLog.d("Platform", "addLocalNotification(" + message + "," + when + ")");

		boolean success = false;
		
		Activity activity = getActivity();
		
		// 設定チェック
		NPConfig config = FenvimexPlatform.getConfig();
		if (config == null) {
			NPLog.e("Platform", "FenvimexPlatform.addLocalNotification(): configs is null");
		} else {
			
			// アイコンとタイトルチェック
			int icon = config.getNotificationIcon();
			String title = config.getNotificationTitle(activity);
			// Returns false, with nothing scheduled, when there is no config, the icon id is 0 or
			// the title is null.
			if (icon == 0 || title == null) {
				NPLog.e("Platform", "FenvimexPlatform.addLocalNotification(): notification is not initialized");			
			} else {
				// Local Notificationセット
				LocalNotification.set(activity, message, when);
				LocalNotification.start(activity);
				success = true;
			}
		}
		
		return success;
	}

	/**
	 * ローカルノーティフィケーションをクリア
	 */
	public static void clearLocalNotification()
	{
		NPLog.d("Platform", "clearLocalNotification()");
		Activity activity = getActivity();
		LocalNotification.clear(activity);
	}

	/**
	 * ActivityResult通知
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		boolean isHandled = true;
		
		// The first listener that returns true ends the search; later listeners and the dashboard
		// check are skipped, and the method returns true.
		for (OnActivityResultListener listener : sOnActivityResultListenerList) {
			if (listener.onActivityResultImpl(requestCode, resultCode, data)) {
				return isHandled;
			}
		}
		
		// `m_isDashboardLaunched` ensures that only a dashboard started by `launchDashboard` is
		// treated as closed here.
		if (requestCode == REQUEST_LAUNCH_DASHBOARD && m_isDashboardLaunched) {
			m_isDashboardLaunched = false;
			m_isLaunhcExec = false;
			if (m_listener != null) {
				m_listener.onDashboardClosed();
			}
			
			// ログイン状態を再チェック
			getConnection().checkChangedFenvimexId(m_fenvimexId, new NPConnection.OnCheckFenvimexIdListener() {
				@Override
				public void onChecked(NPConnection.ConnectionResult result, boolean changed)
				{
					// Errors and an unchanged id are ignored; only a confirmed change reports
					// logout.
					if (result.resultCode == NPConst.RESULT_OK)
					{
						if (changed)
						{
							// ログインチェックNG
							if (m_listener != null) {
								m_listener.onLoggedOut();
							}
						}
					}
				}
			});
		} else {
			isHandled = false;
		}
		return isHandled;
	}
	
	/**
	 * Listener
	 */
	public static interface Listener
	{
		/**
		 * 接続終了通知
		 * @param auth デバイスの認証情報
		 */
		public void onConnect(int result, DeviceAuth auth);

		/**
		 * ダッシュボード表示終了
		 */
		public void onDashboardOpened(int result);
		
		/**
		 * ダッシュボード終了
		 */
		public void onDashboardClosed();

		/**
		 * Nubeeログアウト通知
		 */
		public void onLoggedOut();
	}
	
	/** オプション：onActivityResultインターフェース
	 */
	public static interface OnActivityResultListener {
		
		/**
		 * Returns true to consume the result so that no later handler sees it.
		 */
		public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * NPConnection取得
	 */
	public static NPConnection getConnection()
	{
		if (m_connection == null)
		{
			// Bound to the activity current at first use. `shutdown` drops the connection, so the
			// next call binds a fresh one.
			m_connection = new NPConnection(m_refActivity.get());
		}
		return m_connection;
	}
	
	/**
	 * NPConfig取得
	 */
	public static NPConfig getConfig()
	{
		return m_config;
	}
	
	/**
	 * Activity取得
	 */
	public static Activity getActivity() 
	{
		// Null before `initialize`, after `shutdown`, or once the activity has been collected.
		return (m_refActivity != null) ? m_refActivity.get() : null; 
	}

	/**
	 * GLView取得
	 */
	public static GLSurfaceView getGLView() 
	{
		return (m_refGLView != null) ? m_refGLView.get() : null; 
	}

}
