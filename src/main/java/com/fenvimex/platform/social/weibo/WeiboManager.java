/*
 * Signs in to Weibo with OAuth 2 and calls its REST API for the user, the friend list and posts.
 * Login shows the authorisation page in a TwitterDialog and takes the code from the callback URL.
 * It trades that code for a token and uid, then reads the user, and only then reports completion.
 * Each API call goes through HttpManager with an ApiHandler whose onAnswer or onFailure reports to
 * the SocialManager callbacks. The picture post writes its own multipart request on a background
 * thread. Every call shares the token and uid, which only a login sets.
 */
package com.fenvimex.platform.social.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.api.http.HttpManager;
import com.fenvimex.platform.api.http.HttpManager.HttpMethod;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.social.twitter.TwitterDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for Weibo Communication.
 * Logs in with OAuth 2 through TwitterDialog and calls Weibo's REST API through HttpManager.
 */
public class WeiboManager extends SocialManager {
	/** Weibo API base URL; the system property BASE_URL_PROPERTY replaces it. */
	public static final String BASE_URL = "https://api.weibo.com/";
	public static final String BASE_URL_PROPERTY = "weibo.baseURL";

	private String mConsumerKey = null;
	private String mConsumerSecret = null;
	private String mCallbackUrl = null;

	// Set by a successful login, cleared by shutdown.
	private String mAccessToken = null;
	private String mUid = null;

	public WeiboManager(String consumerKey, String consumerSecret, String callbackUrl, Activity activity) {
		super(SnsType.TYPE_WEIBO, activity);
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mCallbackUrl = callbackUrl;
	}

	private static String apiUrl(String path) {
		// The property is read on every call, so setting it later still redirects the requests
		// that follow.
		return System.getProperty(BASE_URL_PROPERTY, BASE_URL) + path;
	}

	/**
	 * Takes names and values alternately, so the count must be even; an odd count reads past the
	 * array's end. Example: params("a", "1", "b", "2") gives a=1 and b=2.
	 */
	private static List<NameValuePair> params(String... namesAndValues) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return list;
	}

	/**
	 * HttpManager callback: onAnswer gets the JSON of a 200 answer; onFailure runs for anything
	 * else or when the answer lacks what onAnswer reads.
	 */
	private abstract static class ApiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only the body decides the outcome. A missing body, text that is not a JSON object,
			// or a JSONException thrown by onAnswer (for example, for an absent field) each end in
			// onFailure.
			byte[] body = msg.getData().getByteArray("http_response");
			if (null != body) {
				try {
					onAnswer(new JSONObject(new String(body, "UTF-8")));
					return;
				} catch (JSONException | IOException e) {
					NPLog.e("Platform", e.toString(), e);
				}
			}
			onFailure();
		}

		abstract void onAnswer(JSONObject json) throws JSONException;

		abstract void onFailure();
	}

	/**
	 * Logout, a failed login and a login whose user cannot be read all end here; isLoggedIn then
	 * returns false.
	 */
	private void shutdown() {
		mAccessToken = null;
		mUid = null;
	}

	/**
	 * Implementation of LogIn.
	 * Shows the authorisation page, then exchanges the code for an access token.
	 */
	@Override
	protected void loginImpl() {
		String url = Uri.parse(apiUrl("oauth2/authorize")).buildUpon()
				.appendQueryParameter("client_id", mConsumerKey)
				.appendQueryParameter("redirect_uri", mCallbackUrl)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("display", "mobile")
				.build().toString();
		new TwitterDialog(getActivity(), url, mCallbackUrl, new TwitterDialog.Listener() {
			@Override
			public void onCompleted(ResultCode resultCode, String url, String error) {
				if (resultCode == ResultCode.RESULT_SUCCESS) {
					// The callback URL carries the code as a query parameter. TwitterDialog has
					// already dismissed itself by this point.
					processCode(Uri.parse(url).getQueryParameter("code"));
				} else {
					NPLog.e("Platform", "WeiboManager login dialog ERROR: " + error);
					shutdown();
					// Canceled and failed dialogs are both passed on, each with its own result
					// code.
					onLoginCompleted(resultCode);
				}
			}
		}).show();
	}

	private void processCode(String code) {
		HttpManager.exec(HttpMethod.METHOD_POST, apiUrl("oauth2/access_token"), null,
				params("client_id", mConsumerKey, "client_secret", mConsumerSecret,
						"grant_type", "authorization_code", "code", code, "redirect_uri", mCallbackUrl),
				new ApiHandler() {
			@Override
			void onAnswer(JSONObject json) throws JSONException {
				// Both fields must be present. If the uid is missing, the token may already be
				// set, but onFailure clears it again through shutdown.
				mAccessToken = json.getString("access_token");
				mUid = json.getString("uid");
				requestUser(true);
			}

			@Override
			void onFailure() {
				shutdown();
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}

	/**
	 * Fetches the user's info into mUserInfo, then completes the login or the user info request.
	 */
	private void requestUser(final boolean login) {
		HttpManager.exec(HttpMethod.METHOD_GET, apiUrl("2/users/show.json"), null,
				params("access_token", mAccessToken, "uid", mUid), new ApiHandler() {
			@Override
			void onAnswer(JSONObject json) throws JSONException {
				// On success, mUserInfo is replaced, for a login and for a plain user info request
				// alike.
				mUserInfo = new UserInfo(json.getString("idstr"), json.getString("screen_name"));
				complete(ResultCode.RESULT_SUCCESS);
			}

			@Override
			void onFailure() {
				// A login that cannot read its user is not kept.
				if (login) {
					shutdown();
				}
				complete(ResultCode.RESULT_FAILURE);
			}

			private void complete(ResultCode resultCode) {
				if (login) {
					onLoginCompleted(resultCode);
				} else {
					onUserInfoCompleted(resultCode);
				}
			}
		});
	}

	@Override
	protected void logoutImpl() {
		shutdown();
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		return null != mAccessToken;
	}

	@Override
	public AccessToken getAccessToken() {
		// Null when not logged in, as in TwitterManager.
		return isLoggedIn() ? new WeiboAccessToken(mAccessToken) : null;
	}

	@Override
	protected void requestUserInfoImpl() {
		requestUser(false);
	}

	/**
	 * Implementation of request user's friend list.
	 * Requests friend list pages until the next cursor is 0.
	 */
	@Override
	protected void requestFriendListImpl() {
		// Starts at cursor 0 with an empty list that each page appends to.
		requestFriendPage(new LinkedList<UserInfo>(), 0);
	}

	private void requestFriendPage(final List<UserInfo> friendList, long cursor) {
		HttpManager.exec(HttpMethod.METHOD_GET, apiUrl("2/friendships/friends.json"), null,
				params("access_token", mAccessToken, "uid", mUid, "count", "200", "cursor", String.valueOf(cursor)),
				new ApiHandler() {
			@Override
			void onAnswer(JSONObject json) throws JSONException {
				JSONArray users = json.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					friendList.add(new UserInfo(user.getString("idstr"), user.getString("screen_name")));
				}
				// Example: a first page at cursor 0 with 200 users and next_cursor 200 leads to a
				// request at cursor 200. A page with next_cursor 0 ends the walk, and the whole
				// list is published.
				long next = json.getLong("next_cursor");
				if (0 != next) {
					requestFriendPage(friendList, next);
					return;
				}
				// mFriendList is replaced only once all pages are in, so a failure on any page
				// keeps the previous list.
				mFriendList = friendList;
				onFriendListCompleted(ResultCode.RESULT_SUCCESS);
			}

			@Override
			void onFailure() {
				// Friends already gathered from earlier pages are dropped.
				onFriendListCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}

	/**
	 * @param isAppUser is ignored in this class.
	 */
	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		requestFriendListImpl();
	}

	/**
	 * Only the message is posted, as in TwitterManager.
	 */
	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl, String caption, String description, String link) {
		publishFeedImpl(message);
	}

	@Override
	protected void publishFeedImpl(String message) {
		HttpManager.exec(HttpMethod.METHOD_POST, apiUrl("2/statuses/update.json"), null,
				params("access_token", mAccessToken, "status", message), new ApiHandler() {
			@Override
			void onAnswer(JSONObject json) {
				// The answer's content is not read; any JSON object counts as success.
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}

			@Override
			void onFailure() {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}

	/**
	 * Posts the message with the picture as a multipart upload, which HttpManager does not send.
	 */
	@Override
	protected void publishFeedImpl(final String message, final Bitmap bitmap) {
		// The upload runs on a background thread, and onPostExecute reports the result back on the
		// UI thread.
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
				// The boundary comes from the current time and is used in the Content-Type header
				// and between the parts.
				String boundary = "weibo" + System.currentTimeMillis();
				StringBuilder head = new StringBuilder();
				// Each text field becomes a form-data part before the picture part. The picture
				// part's header ends with the blank line that precedes the PNG bytes.
				for (NameValuePair param : params("access_token", mAccessToken, "status", message)) {
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
							.append(param.getName()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
				}
				head.append("--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"image.png\"\r\nContent-Type: image/png\r\n\r\n");
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl("2/statuses/upload.json")).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = connection.getOutputStream();
					out.write(head.toString().getBytes("UTF-8"));
					png.writeTo(out);
					// The closing boundary follows the picture bytes on a new line and ends the
					// body with two trailing dashes.
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					// Only an HTTP 200 answer counts as success; the response body is not read.
					return connection.getResponseCode() == HttpURLConnection.HTTP_OK
							? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_FAILURE;
				} catch (IOException e) {
					NPLog.d("Platform", e.toString(), e);
					return ResultCode.RESULT_FAILURE;
				}
			}

			@Override
			protected void onPostExecute(ResultCode resultCode) {
				onPublishFeedCompleted(resultCode);
			}
		}.execute();
	}

	public class WeiboAccessToken implements AccessToken {
		public String mToken = null;

		/**
		 * Keeps the token string as it was when getAccessToken was called; a later logout does not
		 * clear it.
		 */
		public WeiboAccessToken(String token) {
			mToken = token;
		}

		@Override
		public String toJsonString() {
			// Inserted without JSON escaping, as the other managers' tokens.
			return String.format("{\"weiboToken\":\"%s\"}", mToken);
		}
	}
}
