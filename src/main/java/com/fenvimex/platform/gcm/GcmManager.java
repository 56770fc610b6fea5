package com.fenvimex.platform.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;

/**
 * GCM initializing manager
 */
public final class GcmManager {

	/**
	 * Registers this device.<br>
	 * - To listen notification, add intent filter.<br>
	 * <pre>
	 *  intent-filter android:name="com.fenvimex.platform.gcm.DISPLAY_MESSAGE"
	 * </pre>
	 * 
	 * @param context
	 *            {@link android.app.Activity} instance.
	 */
	public static void register(Context context) {
		// The sender id comes from the platform config; when it is null, registration stops at the
		// parameter check below.
		final String mSenderId = FenvimexPlatform.getConfig().getGcmSenderId();

		// check OS SDK Level
		NPLog.d("Platform",
				"Android SDK Level: " + android.os.Build.VERSION.SDK_INT);
		// GCMRegistrar is not used below API level 8. This return comes before any receiver is
		// registered, so onDestroy applies the same guard.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			// GCM requires API Level 8 or higher
			NPLog.d("Platform", "GCM is not supported for SDK Level: "
					+ android.os.Build.VERSION.SDK_INT);
			return;
		}

		// check parameter
		if (context == null || mSenderId == null) {
			NPLog.e("Platform",
					"GcmManager.Initialize must be called first!");
			return;
		}

		// Make sure the device has the proper dependencies.
		try {
			// checkDevice throws when the device lacks the GCM dependencies. That case counts as
			// unsupported, and no receiver is registered.
			GCMRegistrar.checkDevice(context);
		} catch (Exception e) {
			NPLog.d("Platform", "GCM is not supported on this device");
			return;
		}

		// Make sure the manifest was properly set; in debug mode a manifest
		// error is not caught.
		if (FenvimexPlatform.getConfig().isDebug()) {
			// In debug mode a manifest exception propagates to the caller. In release mode it is
			// only logged.
			GCMRegistrar.checkManifest(context);
		} else {
			try {
				GCMRegistrar.checkManifest(context);
			} catch (Exception e) {
				NPLog.d("Platform", "GCM Manifest error");
				return;
			}
		}

		// Register custom Broadcast receiver to show messages on an
		// activity
		context.registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.fenvimex.platform.gcm.DISPLAY_MESSAGE"));

		// Get GCM registration id
		final String mDeviceToken = GCMRegistrar.getRegistrationId(context);
		// A null or empty id means no GCM registration exists yet. GCM is then asked to register
		// and the server flag is reset. The server is contacted here only when an id is already
		// stored.
		NPLog.d("Platform", "GcmManager.registrationId: "
				+ mDeviceToken);

		// Check if regid already presents
		if (mDeviceToken == null || mDeviceToken.equals("")) {
			// Registration is not present, register now with GCM
			GCMRegistrar.register(context, mSenderId);
			// Device is not already registered on our server
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			// Device is already registered on GCM, check server.
			registerServer(context, mDeviceToken);
		}
	}

	/**
	 * @param context
	 *            {@link android.app.Activity} instance.
	 */
	public static void onDestroy(Context context) {
		// check OS SDK Level
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			// GCM requires API Level 8 or higher
			NPLog.d("Platform", "GCM is not supported for SDK Level: "
					+ android.os.Build.VERSION.SDK_INT);
			return;
		}

		// Unregister the message receiver and release GCM resources.
		try {
			// unregisterReceiver throws if register() returned before registering the receiver. An
			// exception there also skips GCMRegistrar.onDestroy.
			context.unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(context);
		} catch (Exception e) {
			NPLog.d("Platform", "GCM is not supported on this device )");
			return;
		}
	}

	/**
	 * Register the given GCM registration ID to the server.
	 */
	public static void registerServer(final Context context,
			final String regId) {
		NPLog.d("Platform", "registering device (regId = " + regId
				+ ")");
		// On failure the GCM registration is dropped, so the next register() starts from an empty
		// id. On success the server flag is set to true.
		FenvimexPlatform.getConnection().registerDeviceTokenServer(regId,
				new NPConnection.OnSendRequestListener() {
					@Override
					public void onRequestCompleted(
							final NPConnection.ConnectionResult result) {
						if (result.resultCode != NPConst.RESULT_OK) {
							NPLog.e("Platform",
									"GcmManager.onCreate fail to register!");
							GCMRegistrar.unregister(context);
						} else {
							NPLog.d("Platform",
									"GcmManager.onCreate registered!");
							// Set registered flag. Device is now subscribed to
							// our server notifications.
							if (!GCMRegistrar.isRegisteredOnServer(context)) {
								GCMRegistrar.setRegisteredOnServer(context,
										true);
							}
						}
					}
				});
	}

	/**
	 * Unregister the given device's GCM registration ID from the server.
	 */
	public static void unregisterServer(final Context context,
			final String regId) {
		NPLog.d("Platform", "unregistering device (regId = " + regId
				+ ")");
	}

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayGcmMessage(Context context, String message) {
		NPLog.d("Platform", "NBSettings.displayGcmMessage: "
				+ message);
		// The action must match the filter registered in register(), and the receiver reads the
		// same "message" extra.
		Intent intent = new Intent("com.fenvimex.platform.gcm.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * One static receiver is shared across calls. It is added in register() and removed in
	 * onDestroy(), and it only logs the message.
	 */
	private static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(
					"message");
			NPLog.d("Platform", "GcmManager.received! " + newMessage);
		}
	};
}
