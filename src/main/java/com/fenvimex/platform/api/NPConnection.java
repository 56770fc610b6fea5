package com.fenvimex.platform.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.api.http.HttpManager;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to the platform server. Every request is a form POST with the app id, the device id
 * and their SHA-1 hash with the hash salt; answers are JSON and come back on the main thread.
 */
public class NPConnection {

	private static final String PREF_FILE_NAME = "NPCONNECTION";
	private static final String PARAM_NAME_DEVICE_ID = "DEVICE_ID";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Activity mActivity;
	private final String mDeviceId;
	// Live until connect picks the server.
	private int mServerType = 2;
	private String mFenvimexId = null;

	public NPConnection(Activity activity) {
		mActivity = activity;
		// HttpTask reads the user agent that this builds.
		FenvimexPlatform.getConfig().getUserAgent(activity);

		// The device id is generated once and kept.
		SharedPreferences pref = activity.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		String deviceId = pref.getString(PARAM_NAME_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			pref.edit().putString(PARAM_NAME_DEVICE_ID, deviceId).commit();
		}
		mDeviceId = deviceId;
	}

	public void connect(int serverType, final OnConnectListener listener) {
		mServerType = serverType;
		request("connect", new ArrayList<NameValuePair>(), new OnResponse() {
			@Override
			public void onResponse(ConnectionResult result, JSONObject json) {
				DeviceAuth auth = null;
				if (json != null) {
					mFenvimexId = json.optString("fenvimex_id", null);
					auth = new DeviceAuth(mFenvimexId);
				}
				listener.onConnect(result, auth);
			}
		});
	}

	public String getFenvimexId() {
		return mFenvimexId;
	}

	/** Asks the server whether this device's Fenvimex id is no longer fenvimexId. */
	public void checkChangedFenvimexId(String fenvimexId, final OnCheckFenvimexIdListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fenvimex_id", fenvimexId));
		request("check_id", params, new OnResponse() {
			@Override
			public void onResponse(ConnectionResult result, JSONObject json) {
				listener.onChecked(result, json != null && json.optBoolean("changed"));
			}
		});
	}

	public void registerDeviceToken(String deviceToken, final OnSendRequestListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_token", deviceToken));
		request("device_token", params, new OnResponse() {
			@Override
			public void onResponse(ConnectionResult result, JSONObject json) {
				listener.onRequestCompleted(result);
			}
		});
	}

	/** Same request as registerDeviceToken, for a token GCM already held. */
	public void registerDeviceTokenServer(String deviceToken, OnSendRequestListener listener) {
		registerDeviceToken(deviceToken, listener);
	}

	/** Fire and forget: the answer is dropped. */
	public void sendErrorLog(String level, String message) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("level", level));
		params.add(new BasicNameValuePair("message", message));
		request("error_log", params, null);
	}

	private void request(String path, final List<NameValuePair> params, final OnResponse onResponse) {
		NPConfig config = FenvimexPlatform.getConfig();
		params.add(new BasicNameValuePair("app_id", config.getAppId()));
		params.add(new BasicNameValuePair("device_id", mDeviceId));
		params.add(new BasicNameValuePair("hash", sha1(config.getAppId() + mDeviceId + config.getHashSalt())));

		// The platform.server.url property points the requests at a local stand-in server.
		String serverUrl = System.getProperty("platform.server.url");
		final String url = (serverUrl != null ? serverUrl : config.getServerUrl(mServerType)) + path;

		final Handler handler = onResponse == null ? null : new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ConnectionResult result = new ConnectionResult(msg.getData().getInt("http_result_code"));
				JSONObject json = null;
				if (result.resultCode == NPConst.RESULT_OK) {
					try {
						json = JsonUtilities.convertToJson(new String(msg.getData().getByteArray("http_response"), UTF8));
					} catch (JSONException e) {
						NPLog.e("Platform", "NPConnection: " + e.toString(), e);
						result.resultCode = NPConst.RESULT_ERROR_SERVER;
					}
				}
				onResponse.onResponse(result, json);
			}
		};

		// Callers may be on the GL thread; HttpManager must be called on the main thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HttpManager.exec(HttpManager.HttpMethod.METHOD_POST, url, null, params, handler);
			}
		});
	}

	private static String sha1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return String.format("%040x", new BigInteger(1, md.digest(text.getBytes(UTF8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A server answer: json is set only when resultCode is RESULT_OK. */
	private interface OnResponse {
		void onResponse(ConnectionResult result, JSONObject json);
	}

	public static class ConnectionResult {
		/** One of NPConst's result codes. */
		public int resultCode;

		ConnectionResult(int resultCode) {
			this.resultCode = resultCode;
		}
	}

	public interface OnConnectListener {
		void onConnect(ConnectionResult result, DeviceAuth auth);
	}

	public interface OnCheckFenvimexIdListener {
		void onChecked(ConnectionResult result, boolean changed);
	}

	public interface OnSendRequestListener {
		void onRequestCompleted(ConnectionResult result);
	}
}
