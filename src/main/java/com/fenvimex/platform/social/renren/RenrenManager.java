/*
 * Adapts the Renren SDK's connect center to the platform's SocialManager contract. Each
 * constructor stores the app credentials and configures the shared RMConnectCenter through
 * initialize. Each Impl method then either reads the center's cached user or sends an asynchronous
 * SDK request, and reports the outcome through the matching onXxxCompleted callback. Login
 * registers this object as the activity-result listener before starting the SDK login, so the
 * SDK's result Intent comes back through onActivityResultImpl, which unregisters once the center
 * consumes it.
 */
package com.fenvimex.platform.social.renren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager class for Renren Communication.
 * Implemented based on Renren Platform SDK for Android.
 */
public class RenrenManager extends SocialManager implements FenvimexPlatform.OnActivityResultListener {
	/**
	 * These four keys are looked up in the params map by the HashMap constructor.
	 */
	public static final String APP_KEY = "renren.app_key";
	public static final String APP_SECRET = "renren.app_secret";
	public static final String FROM_ID = "renren.from_id";
	public static final String CALLBACK_URL = "renren.callback";
	
	private String m_appKey = null;
	private String m_appSecret = null;
	private String m_appId = null;
	/**
	 * Obtained from the SDK per activity in initialize and used by every login, request and token
	 * method afterwards.
	 */
	private RMConnectCenter mRMCenter;

	/**
	 * Constructor.
	 * @param appKey Application key from Renren.
	 * @param appSecret Application secret from Renren.
	 * @param appId Application ID.
	 * @param activity Activity.
	 */
	public RenrenManager(String appKey, String appSecret, String appId, Activity activity) {
		super(SnsType.TYPE_RENREN, activity);

		initialize(appKey, appSecret, appId);
	}
	
	/**
	 * Constructor that also sets the "from" id of the Renren environment.
	 */
	public RenrenManager(String appKey, String appSecret, String appId, int fromId, Activity activity) {
		super(SnsType.TYPE_RENREN, activity);
		initialize(appKey, appSecret, appId);
		// The from id is applied after initialize, on the SDK environment instance for the same
		// activity.
		EnvironmentUtil.getInstance(getActivity()).setFrom(fromId);
	}
	
    public RenrenManager(HashMap<String, String> params, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);
        initialize(params.get(APP_KEY), params.get(APP_SECRET), params.get(CALLBACK_URL));
        // Integer.parseInt throws NumberFormatException when the FROM_ID entry is absent or not
        // numeric, after initialize has already configured the center.
        int fromId = Integer.parseInt(params.get(FROM_ID));
        EnvironmentUtil.getInstance(getActivity()).setFrom(fromId);
    }
	
	/**
	 * Runs from every constructor before any other method touches mRMCenter; the auth-verify
	 * listener only logs, so verification outcomes change no manager state.
	 */
	private void initialize(String appKey, String appSecret, String appId) {
        m_appKey = appKey;
        m_appSecret = appSecret;
        m_appId = appId;
        mRMCenter = RMConnectCenter.getInstance(getActivity());
        mRMCenter.setClientInfo(m_appKey, m_appSecret, m_appId);
        mRMCenter.initFromLauncher(getActivity());
        mRMCenter.setAuthVerifyListener(new RMConnectCenter.AuthVerifyListener(){
            @Override
            public void onAuthVerifySuccess() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifySuccess");
            }

            @Override
            public void onAuthVerifyFailed() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifyFailed");
            }});
        mRMCenter.setBeanRequestImpl(BeanRequestImpl.getInstance(getActivity()));
    }

	/**
	 * Implementation of LogIn. 
	 * Registers a login listener and starts the Renren login.
	 */
	@Override
	protected void loginImpl() {
		// Registered before login starts so the result of the SDK's login activity reaches
		// onActivityResultImpl; it is removed there only once the center accepts that result.
		FenvimexPlatform.setOnActivityResultListener(this);
		
        mRMCenter.setLoginListener(new RMConnectCenter.LoginListener(){
            @Override
            public void onLoginCanceled() {

                onLoginCompleted(ResultCode.RESULT_CANCELED);
            }
            @Override
            public void onLoginSuccess() {
                // The SDK user is copied into the platform UserInfo, with the numeric id turned
                // into a string, before success is reported, so callers can read mUserInfo from
                // the completion callback.
                com.renren.mobile.rmsdk.core.base.UserInfo userInfo = mRMCenter.getUserInfo();
                mUserInfo = new UserInfo(
                		String.valueOf(userInfo.getUserId()),
                		userInfo.getUserName());
                onLoginCompleted(ResultCode.RESULT_SUCCESS);
            }
        });
        mRMCenter.login(getActivity());
	}
	
	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		// Returns true only when the SDK recognised the result; otherwise the listener stays
		// registered and false lets other handlers process it.
		if (mRMCenter.onActivityResult(requestCode, resultCode, data)) {
			FenvimexPlatform.removeOnActivityResultListener(this);
			result = true;
		}
		return result;
	}

	/**
	 * Implementation of LogOut.
	 * Logs out of the Renren client.
	 */
	@Override
	protected void logoutImpl() {
		// Success is reported straight after the SDK logout call, with no failure path.
		mRMCenter.logout();
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);		
	}

	/**
	 * Get the status of renren logged-in or not.
	 * @return If renren already logged-in, returns true.
	 */
	@Override
	public boolean isLoggedIn() {
		// Login state comes from the SDK center, not from mUserInfo, so it can stay true or false
		// independently of the cached user.
		return mRMCenter.hasLogin();
	}

	/*
	 * Return the access token, or null while no user is logged in.
	 */
	@Override
	public AccessToken getAccessToken() {
		com.renren.mobile.rmsdk.core.base.UserInfo userInfo = mRMCenter.getUserInfo();
		if (null == userInfo) {
			return null;
		}
		// The expiry is whatever getExpiredIn returns, stored unchanged in mExpiry.
		return new RenrenAccessToken(
				userInfo.getAccessToken(),
				userInfo.getExpiredIn());
	}

	/**
	 * Implementation of request UserInfo.
	 */
	@Override
	protected void requestUserInfoImpl() {
		// No network call: the user is read from the center's cache, and failure is reported
		// whenever no user is cached.
		if (null != mRMCenter) {
			com.renren.mobile.rmsdk.core.base.UserInfo userInfo = mRMCenter.getUserInfo();
			if (null != userInfo) {
				mUserInfo = new UserInfo(
						String.valueOf(userInfo.getUserId()),
						userInfo.getUserName());
				onUserInfoCompleted(ResultCode.RESULT_SUCCESS);
				return;
			}
		}
		onUserInfoCompleted(ResultCode.RESULT_FAILURE);
	}

	/**
	 * Implementation of request user's friend list.
	 * Requests the first page of up to 2000 friends.
	 */
	@Override
	protected void requestFriendListImpl() {
		// One request only, page 1 with a page size of 2000, so friends beyond the first 2000 are
		// not fetched; mFriendList is replaced only on success and keeps its previous value on an
		// RRException.
		GetFriendsRequest request = new GetFriendsRequest.Builder().setPage(1).setPageSize(2000).create();
		mRMCenter.request(request, new ResponseListener<GetFriendsResponse>(){
			@Override
			public void onComplete(GetFriendsResponse response) {
				List<UserInfo> friendList = new LinkedList<UserInfo>();
				GetFriendsResponse.FriendItem[] renrenFriends = response.getFriends();
				for (GetFriendsResponse.FriendItem friendItem : renrenFriends) {
					UserInfo userInfo = new UserInfo(
							String.valueOf(friendItem.getUserId()),
							friendItem.getUserName());
					friendList.add(userInfo);
				}
				mFriendList = friendList;
				onFriendListCompleted(ResultCode.RESULT_SUCCESS);
			}

			@Override
			public void onRRException(RRException e) {
				NPLog.d("Platform", e.toString(), e);
				onFriendListCompleted(ResultCode.RESULT_FAILURE);
			}
		});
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
	 * Publishes a link share.
	 * @param message String message.
	 */
	@Override
	protected void publishFeedImpl(String message, String name, String iconUrl, String caption, String description, String link) {
		// Link and caption are the builder's required arguments; message becomes the share comment
		// and iconUrl the thumbnail, while name is not passed to the request.
		PublishLinkShareRequest.Builder build = new PublishLinkShareRequest.Builder(link, caption)
		.setComment(message)
		.setDesc(description)
		.setThumbUrl(iconUrl);
		PublishLinkShareRequest request = build.create();
		mRMCenter.request(request, new ResponseListener<PublishLinkShareResponse>(){
			@Override
			public void onComplete(PublishLinkShareResponse response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}
			@Override
			public void onRRException(RRException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}

	/**
	 * Text-only feed is not implemented for Renren.
	 * @param message String message.
	 */
	@Override
	protected void publishFeedImpl(String message) {
		// Completes at once with RESULT_NOT_IMPLEMENTED and sends no request.
		onPublishFeedCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	
	/**
	 * Uploads a photo with a caption.
	 * @param message String message.
	 * @param image Bitmap of new status picture.
	 */
	@Override
	protected void publishFeedImpl(String message, Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect; the bytes are written to
		// tmp/image.png because the upload builder takes a File.
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		File file = ExternalStrageManager.WriteFile("tmp", "image.png", baos.toByteArray());
		// When the file cannot be written, failure is reported and no upload is attempted.
		if (null == file) {
			onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			return;
		}
		UploadBinPhotoRequest.Builder build = new UploadBinPhotoRequest.Builder(file)
		.setCaption(message);
		UploadBinPhotoRequest request = build.create();
		mRMCenter.request(request, new ResponseListener<UploadBinPhotoResponse>(){
			@Override
			public void onComplete(UploadBinPhotoResponse response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}
			@Override
			public void onRRException(RRException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
		});
	}

	/**
	 * Holds the token and expiry copied from the SDK user at the moment getAccessToken was called.
	 */
	public class RenrenAccessToken implements AccessToken {
		
		// Token  and expiry
		public String mToken = null;
		public long mExpiry = 0L;
		
		public RenrenAccessToken(String token, long expiryTimestamp) {
			mToken = token;
			mExpiry = expiryTimestamp;
		}
		
		@Override
		public String toJsonString() {
			// For example, a token of abc with expiry 3600 gives
			// {"renrenToken":"abc","renrenTokenExpiry":3600}; the expiry is written as a bare
			// number and the token as a quoted string.
			return String.format("{\"renrenToken\":\"%s\",\"renrenTokenExpiry\":%d}", mToken, mExpiry); 
		}
	}
}
