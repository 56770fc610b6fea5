/*
 * Reports a GCM registration id to the platform server through the shared connection and keeps the
 * local GCM registration state in step with the server's reply. A failed server registration drops
 * the device's GCM registration, and a successful one marks the device as registered on the
 * server.
 */
package com.fenvimex.platform.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;

public final class GcmUtilities {
	
	public static void register(final Context context, String regId) {
		NPLog.d("Platform","registering device (regId = " + regId + ")");
		FenvimexPlatform.getConnection().registerDeviceToken(regId, new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				// Any result code other than NPConst.RESULT_OK counts as failure, so the local GCM
				// registration is undone rather than kept registered with a server that does not
				// know this id.
				if (result.resultCode != NPConst.RESULT_OK) {
					NPLog.e("Platform", "GcmManager.onCreate fail to register!");
					GCMRegistrar.unregister(context);
				} else {
					NPLog.d("Platform", "GcmManager.onCreate registered!");
					if (!GCMRegistrar.isRegisteredOnServer(context)) {
						GCMRegistrar.setRegisteredOnServer(context, true);
					}
				}
			}
		});
	}

	public static void unregister(final Context context, String regId) {
		NPLog.d("Platform","unregistering device (regId = " + regId + ")");
	}
}
