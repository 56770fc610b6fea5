package com.fenvimex.platform.social.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.social.SocialManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.CursorSupport;
import twitter4j.PagableResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;

/**
 * Manager class for Twitter Communication.
 * Implemented based on twitter4j library.
 */
public class TwitterManager extends SocialManager {
	public static final String CONSUMER_KEY = "twitter.consumerKey";
	public static final String CONSUMER_SECRET = "twitter.consumerSecret";
	public static final String CALLBACK_URL = "twitter.callback";
	
	// Client key and client secret, from Twitter.
	private String mConsumerKey =  null;
	private String mConsumerSecret =  null;
	
	// Callback URL
	private String mCallbackUrl = null;
	
	// Twitter client.
	private Twitter mTwitter = null;
	/**
	 * Kept between the two login steps; processToken must exchange the verifier against this same
	 * request token.
	 */
	RequestToken mRequestToken= null;
	private twitter4j.auth.AccessToken mAccessToken = null;

	/**
	 * Constructor.
	 * @param consumerKey Client key from Twitter.
	 * @param consumerSecret Client secret from Twitter.
	 * @param callbackUrl Callback URL.
	 * @param activity Activity.
	 */
	public TwitterManager(String consumerKey, String consumerSecret, String callbackUrl, Activity activity) {
		super(SnsType.TYPE_TWITTER, activity);

		initialize(consumerKey, consumerSecret, callbackUrl);
	}
	
	private void initialize(String consumerKey, String consumerSecret, String callbackUrl) {
		// Prepare Twitter client.
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mCallbackUrl = callbackUrl;
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
	}
	
	/**
	 * Clearing mAccessToken makes isLoggedIn false. The client's OAuth token is reset too, so
	 * later calls do not use the old credentials.
	 */
	private void shutdown() {
		mAccessToken = null;
		mTwitter.setOAuthAccessToken(null);
		mTwitter.shutdown();
	}

	/**
	 * Implementation of LogIn. 
	 * Create login dialog, and process authorized token.
	 */
	@Override
	protected void loginImpl() {
		// Fetching the request token is a network call, so it runs off the main thread.
		// onPostExecute runs on the UI thread, where the dialog can be shown.
		AsyncTask<Void, Void, String> getUrlTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String authorizationURL ;
				try {
					NPLog.d("Platform", "callback_url: " + mCallbackUrl);
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
					authorizationURL = mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					NPLog.e("Platform", e.toString(), e);
					authorizationURL = null;
				}
				return authorizationURL; 
			}
			@Override
			protected void onPostExecute(String url) {
				NPLog.d("Platform", "authorization url: " + url);
				if (null != url) {
	                new TwitterDialog(getActivity(), url, mCallbackUrl, new TwitterDialog.Listener()  {
	                    @Override
	                    public void onCompleted(ResultCode resultCode, String url, String error) {
	                        // If complete showLoginDialog correctly, success to get access token. 
	                        if (resultCode == ResultCode.RESULT_SUCCESS) 
	                        {
	                            NPLog.d("Platform", "showLoginDialog complete: " + url);
	                            processToken(url);
	                        } else {
	                            // Other case, failed to success authorization. It shutdown sdk client.
	                            NPLog.e("Platform", "TwitterManager.showLoginDialog ERROR: " + error);
	                        	// Any non-success result from the dialog, including cancel, is
	                        	// passed through unchanged after shutting down.
	                        	shutdown();
	                            onLoginCompleted(resultCode);
	                        }
	                    }
					}).show();
				} else {
					shutdown();
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
			}
		};
		getUrlTask.execute();
	}

	/**
	 * Split string to make map.
	 * This implementation is valid only Twitter case.
	 * @param url String url.
	 * @return Map for parsed url.
	 */
	public static Map<String, String> getQueryMap(String url) {  
		Map<String, String> map = new HashMap<String, String>();
		String[] splittedUrl = url.split("\\?");
		if (splittedUrl.length >= 2) {
			String[] params = splittedUrl[1].split("&");
			for (String param : params) {
				// Every parameter must contain '=' followed by a value: for "a" or "a=", split
				// returns one element and index 1 throws ArrayIndexOutOfBoundsException.
				String[] splitted = param.split("=");
				map.put(splitted[0], splitted[1]);
			}
		}
		return map;
	}

	/**
	 * Fetch Access Token, we need it when request twitter operation. 
	 * @param url String url.
	 */
	private void processToken(String url) {
		NPLog.d("Platform", url);

		AsyncTask<String, Void, ResultCode> getTokenTask = new AsyncTask<String, Void, ResultCode>()
		{
			@Override
			protected ResultCode doInBackground(String... params) {
				Map<String, String> query = getQueryMap(params[0]);
				ResultCode resultCode;
				try {
					// If getId or getScreenName throws after this point, shutdown in the catch
					// clears the token again, so a partial login never reports isLoggedIn.
					mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, query.get("oauth_verifier"));
					mTwitter.setOAuthAccessToken(mAccessToken);
					mUserInfo = new UserInfo(
							String.valueOf(mTwitter.getId()),
							mTwitter.getScreenName());
					resultCode = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException te) {
					// failed to fetch access token.
					shutdown();
					resultCode = ResultCode.RESULT_FAILURE;
				}
				return resultCode;
			}
	
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onLoginCompleted(resultCode);
			}
		};

		getTokenTask.execute(url);
	}

	/**
	 * Implementation of LogOut.
	 * Remove access token, and shutdown twitter client.
	 */
	@Override
	protected void logoutImpl() {
		shutdown();
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	/**
	 * Get the status of twitter logged-in or not.
	 * @return If twitter already logged-in, returns true.
	 */
	@Override
	public boolean isLoggedIn() {
		// Set only by a successful processToken and cleared by shutdown.
		return null != mAccessToken;
	}

	/* (non-Javadoc)
	 * @see com.fenvimex.platform.social.SocialManager#getAccessToken()
	 */
	@Override
	public AccessToken getAccessToken() {
		// Returns null when not logged in, so callers must check before calling toJsonString.
		return isLoggedIn() ? 
				new TwitterAccessToken(mAccessToken.getToken(), mAccessToken.getTokenSecret()) : null;
	}

	/**
	 * Implementation of request UserInfo.
	 */
	@Override
	protected void requestUserInfoImpl() {
		// Runs on the calling thread. Any exception, not only TwitterException, is reported as
		// failure, and mUserInfo keeps its old value.
		boolean success = false;
		if (null != mTwitter) {
			try {
				mUserInfo = new UserInfo(
						String.valueOf(mTwitter.getId()),
						mTwitter.getScreenName());
				success = true;
			} catch (Exception e) {
			}
		}
		onUserInfoCompleted(success ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_FAILURE);
	}

	/**
	 * Implementation of request user's friend list.
	 * Request friend list pages until the cursor comes to 0.
	 */
	@Override
	protected void requestFriendListImpl() {
		AsyncTask<Void, Void, ResultCode> getFriendListTask = new AsyncTask<Void, Void, ResultCode>()
		{
			@Override
			protected ResultCode doInBackground(Void... params) {
				System.out.println("Listing followers's ids.");
				ResultCode resultCode;
				try {
					List<UserInfo> friendList = new LinkedList<UserInfo>();
					PagableResponseList<User> twitterFriends;
					// A cursor of -1 requests the first page. Each response gives the next cursor,
					// and 0 marks the last page.
					long cursor = CursorSupport.START;
					long userID = mTwitter.getId();
					do {
						twitterFriends = mTwitter.getFriendsList(userID, cursor);
						for (User friend : twitterFriends)
							friendList.add(new UserInfo(
									String.valueOf(friend.getId()),
									friend.getScreenName()));
						cursor = twitterFriends.getNextCursor();
					} while (0 != cursor);
					// set friendList
					mFriendList = friendList;
					resultCode = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException te) {
					resultCode = ResultCode.RESULT_FAILURE;
				}
				return resultCode;
			}

			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onFriendListCompleted(resultCode);
			}
		};

		getFriendListTask.execute();
	}

	/**
	 * Implementation of request user's friend list.
	 * @param isAppUser is ignored in this class.
	 */
	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		requestFriendListImpl();
	}

	/**
	 * Implementation of updateStatus.
	 * @param message String message.
	 */
	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl, String caption, String description, String link) {
		// Only the message is posted; name, icon, caption, description and link are dropped.
		publishFeedImpl(message);
	}

	/**
	 * Implementation of updateStatus.
	 * @param message String message.
	 */
	@Override
	protected void publishFeedImpl(String message) {
		AsyncTask<String, Void, ResultCode> publishFeedTask = new AsyncTask<String, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(String... params) {
				ResultCode resultCode;
				try {
					twitter4j.Status newStatus = mTwitter.updateStatus(params[0]);
					NPLog.d("Platform", newStatus.toString());
					resultCode = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException te) {
					NPLog.d("Platform", te.toString(), te);
					resultCode = ResultCode.RESULT_FAILURE;
				}
				return resultCode;
			}
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onPublishFeedCompleted(resultCode);
			}
		};
		publishFeedTask.execute(message);
	}
	
	/**
	 * Implementation of updateStatus.
	 * @param message String message.
	 * @param bitmap Bitmap of new status picture.
	 */
	@Override
	protected void publishFeedImpl(final String message, final Bitmap bitmap) {
		AsyncTask<Void, Void, ResultCode> publishFeedTask = new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				// Compression happens in doInBackground, so large bitmaps do not block the UI
				// thread.
				StatusUpdate status = new StatusUpdate(message);
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		        // The name gives the upload a file name and extension matching the PNG bytes.
		        status.media("image.png", new ByteArrayInputStream(baos.toByteArray()));
				ResultCode resultCode;
				try {
					mTwitter.updateStatus(status);
					resultCode = ResultCode.RESULT_SUCCESS;
				} catch (TwitterException te) {
					NPLog.d("Platform", te.toString(), te);
					resultCode = ResultCode.RESULT_FAILURE;
				}
				return resultCode;
			}
			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onPublishFeedCompleted(resultCode);
			}
		};
		publishFeedTask.execute();
	}

	public class TwitterAccessToken implements AccessToken {
		
		// Token  and secret
		public String mToken = null;
		public String mSecret = null;
		
		public TwitterAccessToken(String token, String secret) {
			mToken = token;
			mSecret = secret;
		}
		
		@Override
		public String toJsonString() {
			// Token and secret are inserted without JSON escaping. Example: "t" and "s" give
			// {"twitterToken":"t","twitterTokenSecret":"s"}.
			return String.format("{\"twitterToken\":\"%s\",\"twitterTokenSecret\":\"%s\"}", mToken, mSecret); 
		}
	}
}
