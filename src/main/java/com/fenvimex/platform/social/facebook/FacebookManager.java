/*
 * Bridges the platform's SocialManager operations to the Facebook Android SDK. Login opens a new
 * Session for read permissions and, once it is OPENED, fetches the current user before reporting
 * success. Friend lists, feed and photo posts, the app-request dialog, and listing or deleting app
 * requests each send a Graph request and report back through the matching SocialManager completion
 * method from its callback. mActiveSession is set only by the login callback, and the other
 * operations read it. mPendingOpeningSession and the activity-result listener registration route
 * the SDK login or permission activity result to the waiting session. mStatusCallback lets a
 * publish-permission request take over the login callback once.
 */
package com.fenvimex.platform.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the platform's activity-result listener only while a session is waiting for
 * a login or permission result, and unregisters once that session consumes one.
 */
public class FacebookManager extends SocialManager implements FenvimexPlatform.OnActivityResultListener {
	public static final String APPLICATION_ID = "facebook.applicationID";

	/**
	 * Reports the outcome of requestPublishPermission; onFailure is also called at once when there
	 * is no active session.
	 */
	public interface PublishPermissionListener {
		public void onSuccess();
		public void onFailure();
	}

	private String mApplicationId = null;
	/**
	 * SUPPRESS_SSO stays in effect unless initialize receives exactly "SSO".
	 */
	private SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
	/**
	 * Session that onActivityResultImpl forwards results to; it is cleared once the SDK reports it
	 * consumed one.
	 */
	private Session mPendingOpeningSession = null;
	/**
	 * Assigned only when a login reaches OPENED; isLoggedIn, canPublish, the publish paths and the
	 * friend-list request all read it.
	 */
	private Session mActiveSession = null;
	/**
	 * One-shot redirect: when set, the next login-callback state change goes here instead of being
	 * treated as a login.
	 */
	private Session.StatusCallback mStatusCallback = null;
	/**
	 * Queue of app-request ids still to delete; removeInviteImpl2 takes ids from its head.
	 */
	private List<String> mRemoveInviteId = null;

	public FacebookManager(String zsApplicationId, Activity cActivity) {
		super(SnsType.TYPE_FACEBOOK, cActivity);
		initialize(zsApplicationId, null);
	}
	
	public FacebookManager(String zsApplicationId, String zsLoginBehavior, Activity cActivity) {
		super(SnsType.TYPE_FACEBOOK, cActivity);
		initialize(zsApplicationId,zsLoginBehavior);
	}

	/**
	 * Treats the app as installed when the package manager knows the package;
	 * NameNotFoundException leaves the result false.
	 */
	public static boolean checkApplicationInstall(Context cContext) {
		boolean bResult = false;
		try {
			cContext.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			bResult = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return bResult;
	}

	/**
	 * Only the exact string "SSO" selects SSO_WITH_FALLBACK; null, "sso" or any other value keeps
	 * SUPPRESS_SSO.
	 */
	private void initialize(String zsApplicationId, String zsLoginBehavior) {
		mApplicationId = zsApplicationId;
		if (zsLoginBehavior != null) {
			if (zsLoginBehavior.equals("SSO")) {
				mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
			} else {
				mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
			}
		} else {
			mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
		}
	}

	@Override
	protected void loginImpl() {
		// When already logged in, this reports success without building a session or fetching the
		// user again.
		if (isLoggedIn()) {
			onLoginCompleted(ResultCode.RESULT_SUCCESS);
		} else {
			try {
				Activity activity = getActivity();
				// Each attempt builds a fresh session, which replaces any earlier pending one.
				mPendingOpeningSession = new Session.Builder(activity).setApplicationId(mApplicationId).build();

				String[] zsPermissions = new String[] { "basic_info", "user_about_me", "read_stream" };
				// Cleared so that a leftover publish-permission callback cannot swallow this
				// login's state changes.
				mStatusCallback = null;
				Session.StatusCallback callback = new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// A pending publish-permission request takes over this callback once
						if (mStatusCallback != null) {
							mStatusCallback.call(session,state,exception);
							mStatusCallback = null;
							return;
						}

						Bundle cAuthorizationBundle = session.getAuthorizationBundle();
						if (state == SessionState.OPENED) {
							// Making it the SDK's active session matters because requestMe, the
							// invite-list request and invite deletion all use
							// Session.getActiveSession().
							Session.setActiveSession(session);
							mActiveSession = session;
							// Login completion waits for the user fetch, and requestMe(true)
							// reports through onLoginCompleted.
							requestMe(true);
						} else if (exception != null) {
							if (exception instanceof FacebookOperationCanceledException) {
								NPLog.d("Platform", "facebook.authorize: onCancel");
								onLoginCompleted(ResultCode.RESULT_CANCELED);
							} else if (exception instanceof FacebookAuthorizationException) {
								// Both branches end in RESULT_FAILURE; the web-view error case
								// only returns earlier.
								if (cAuthorizationBundle != null && cAuthorizationBundle.containsKey("com.facebook.sdk.WebViewErrorCode") && cAuthorizationBundle.containsKey("com.facebook.sdk.FailingUrl")) {
									NPLog.d("Platform", "facebook.authorize: onError" + exception);
									onLoginCompleted(ResultCode.RESULT_FAILURE);
									return;
								}
								NPLog.d("Platform", "facebook.authorize: onError" + exception);
								onLoginCompleted(ResultCode.RESULT_FAILURE);
							} else {
								NPLog.d("Platform", "facebook.authorize: onError" + exception);
								onLoginCompleted(ResultCode.RESULT_FAILURE);
							}
						}
					}
				};
				// Registered before the open request so the SDK login activity's result reaches
				// onActivityResultImpl.
				FenvimexPlatform.setOnActivityResultListener(this);

				Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(callback).setLoginBehavior(getLoginBehavior()).setPermissions(Arrays.asList(zsPermissions));
				mPendingOpeningSession.openForRead(openRequest);
			} catch (Exception e) {
				NPLog.e("Platform",e.getClass().getName() + " > " + e.getMessage());
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			}
		}
	}
	private SessionLoginBehavior getLoginBehavior() {
		return mLoginBehavior;
	}

	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent zData) {
		// Returns whether the pending session consumed the result; it is false when no session is
		// pending.
		boolean bResult = false;
		if (mPendingOpeningSession != null) {
			NPLog.d("Platform", mPendingOpeningSession + ".onActivityResult(" + getActivity() + "," + requestCode + "," + resultCode + "," + zData + ")");
			bResult = mPendingOpeningSession.onActivityResult(getActivity(), requestCode, resultCode, zData);
			// Only a consumed result clears the pending session and unregisters, so unrelated
			// activity results keep the listener in place.
			if (bResult) {
				mPendingOpeningSession = null;
				FenvimexPlatform.removeOnActivityResultListener(this);
			}
		}
		return bResult;
	}

	@Override
	protected void requestUserInfoImpl() {
		requestMe(false);
	}

	/**
	 * The login flag picks the completion path: true reports through onLoginCompleted, false
	 * through onUserInfoCompleted. mUserInfo is set before success is reported, and a null user
	 * counts as a failure.
	 */
	private void requestMe(final boolean login) {
		try {
			Request.GraphUserCallback callback = new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						mUserInfo = new UserInfo(user.getId(), user.getName());
						if (login) {
							onLoginCompleted(SocialManager.ResultCode.RESULT_SUCCESS);
						} else {
							onUserInfoCompleted(SocialManager.ResultCode.RESULT_SUCCESS);
						}
					} else {
						if (login) {
							onLoginCompleted(SocialManager.ResultCode.RESULT_FAILURE);
						} else {
							onUserInfoCompleted(SocialManager.ResultCode.RESULT_FAILURE);
						}
					}
				}
			};
			// Uses the SDK's active session that the login callback set, not mActiveSession.
			Request request = Request.newMeRequest(Session.getActiveSession(), callback);
			Request.executeBatchAsync(request);
		} catch (Exception ex) {
			NPLog.d("Platform", "fails when getting id: " + ex.getMessage());
			if (login) {
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			} else {
				onUserInfoCompleted(ResultCode.RESULT_FAILURE);
			}
		}
	}
	
	private static final String PUBLISH_STREAM = "publish_stream";

	/**
	 * Scans the active session's granted permissions for publish_stream; it is false when there is
	 * no session.
	 */
	public boolean canPublish() {
		if (mActiveSession != null) {
			List<String> permissions = mActiveSession.getPermissions();
			for (String zsPermission : permissions) {
				if (zsPermission.equals(PUBLISH_STREAM))
					return true;
			}
		}
		return false;
	}
	public void requestPublishPermission(final PublishPermissionListener listener) {
		final Session session = mActiveSession;
		if (session != null) {
			Session.StatusCallback callback = new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					if (listener != null) {
						// Only OPENED_TOKEN_UPDATED counts as success; other states without an
						// exception call neither listener method.
						if (state == SessionState.OPENED_TOKEN_UPDATED) {
							listener.onSuccess();
						} else if (exception != null) {
							listener.onFailure();
						}
					}
				}
			};
			// Stored here, not set on the request, because the login callback stays registered on
			// this session. That callback forwards the next state change to this listener once and
			// then drops it, instead of treating the change as a login.
			mStatusCallback = callback;
			// Registering the listener and marking the session as pending lets the permission
			// activity's result reach session.onActivityResult.
			FenvimexPlatform.setOnActivityResultListener(FacebookManager.this);
			mPendingOpeningSession = session;
			String[] zsPermissions = new String[] { PUBLISH_STREAM };
			// Asks for publish_stream with the post audience set to friends, using the same login
			// behavior as sign-in.
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getActivity(), Arrays.asList(zsPermissions)).setLoginBehavior(getLoginBehavior()).setDefaultAudience(SessionDefaultAudience.FRIENDS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			if (listener != null)
				listener.onFailure();
		}
	}

	@Override
	protected void logoutImpl() {
		if (mActiveSession != null) {
			// Closing clears the token, which moves the session to a state isLoggedIn does not
			// count.
			mActiveSession.closeAndClearTokenInformation();
		}
		// Logout always reports success, even when no session existed.
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		boolean bResult = false;
		if (mActiveSession != null) {
			SessionState sessionState = mActiveSession.getState();
			// CREATED_TOKEN_LOADED, OPENING, OPENED and OPENED_TOKEN_UPDATED count as logged in;
			// any other state, such as CLOSED, does not.
			switch (sessionState) {
			case CREATED_TOKEN_LOADED:
			case OPENING:
			case OPENED:
			case OPENED_TOKEN_UPDATED:
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Pairs the session token with its expiry date for callers of getAccessToken.
	 */
	public class FacebookAccessToken implements AccessToken {
		public String mAccessToken;
		public Date mExpiry;

		public FacebookAccessToken(String zsAccessToken, Date Expiry) {
			mAccessToken = zsAccessToken;
			mExpiry = Expiry;
		}

		@Override
		public String toJsonString() {
			// Only the token goes into the JSON, and expiry is left out; for a token "abc" the
			// result is {"facebookAccessToken":"abc"}.
			return String.format("{\"facebookAccessToken\":\"%s\"}",mAccessToken);
		}
		
	}
	
	@Override
	public AccessToken getAccessToken() {
		// Returns null when not logged in; otherwise each call builds a new token object from the
		// current session.
		if (isLoggedIn()) {
			return new FacebookAccessToken(mActiveSession.getAccessToken(),mActiveSession.getExpirationDate());
		}
		return null;
	}
	
	@Override
	protected void requestFriendListImpl() {
		// Selects every friend of the current user, whether or not they use the app.
		String zsFql = "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		requestFriendListImpl(zsFql);
	}

	@Override
	protected void requestFriendListImpl(boolean isAppUser) {
		// Adds a filter on app use, so isAppUser true appends "is_app_user=1" and false appends
		// "is_app_user=0".
		String zsFql = "SELECT uid, name FROM user WHERE uid IN " +
				"(SELECT uid2 FROM friend WHERE uid1 = me()) AND " +
				"is_app_user=" + (isAppUser ? 1 : 0);
		requestFriendListImpl(zsFql);
	}
	
	/**
	 * Sends the FQL text as the "q" parameter of a GET to /fql. Each {uid, name} entry in the
	 * response's "data" array becomes a UserInfo.
	 */
	private void requestFriendListImpl (String zsFql) {
		Session session = mActiveSession;
		Bundle params = new Bundle();
		params.putString("q", zsFql);
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response == null) {
					onFriendListCompleted(ResultCode.RESULT_FAILURE);
				} else {
					GraphObject go = response.getGraphObject();
					if (go == null) {
						onFriendListCompleted(ResultCode.RESULT_FAILURE);
					} else {
						JSONObject json = go.getInnerJSONObject();
						List<UserInfo> cFriendList = new LinkedList<UserInfo>();
						try {
							JSONArray data = json.getJSONArray("data");
							for (int i = 0; data.length() > i; i++) {
								JSONObject zoFriend = data.getJSONObject(i);
								UserInfo cUserInfo = new UserInfo(zoFriend.getString("uid"),zoFriend.getString("name"));
								cFriendList.add(cUserInfo);
							}
							// mFriendList is replaced only after every entry parses; a missing
							// field throws JSONException and reports failure without changing the
							// list.
							mFriendList = cFriendList;
							onFriendListCompleted(ResultCode.RESULT_SUCCESS);
						} catch (JSONException e) {
							onFriendListCompleted(ResultCode.RESULT_FAILURE);
						}
					}
				}
			}
		};
		Request request = new Request(session, "/fql", params, HttpMethod.GET, callback);
		Request.executeBatchAsync(request);
	}
	
	@Override
	protected void publishFeedImpl(final String zsMessage, final String zsName, final String zsIconUrl, final String zsCaption, final String zsDescription, final String zsLink) {
		if (canPublish()) {
			publishFeedImpl2(zsMessage, zsName, zsIconUrl, zsCaption, zsDescription, zsLink);
		} else {
			requestPublishPermission(new PublishPermissionListener() {
				public void onSuccess() {
					FacebookManager.this.publishFeedImpl2(zsMessage, zsName, zsIconUrl, zsCaption, zsDescription, zsLink);
				}
				public void onFailure() {
					onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				}
			});
		}
	}

	@Override
	protected void publishFeedImpl(String zsMessage) {
		// Passing nulls means only the "message" parameter is sent.
		publishFeedImpl(zsMessage, null,null,null,null,null);
	}
	
	/**
	 * Null arguments are left out of the bundle, so the request carries only the fields the caller
	 * supplied.
	 */
	private void publishFeedImpl2(String zsMessage, String zsName, String zsIconUrl, String zsCaption, String zsDescription, String zsLink) {
		Bundle params = new Bundle();
		if(zsMessage != null)	params.putString("message", zsMessage);
		if(zsIconUrl != null)	params.putString("picture", zsIconUrl);
		if(zsName != null)		params.putString("name", zsName);
		if(zsCaption != null)	params.putString("caption", zsCaption);
		if(zsDescription != null)	params.putString("description", zsDescription);
		if(zsLink != null)		params.putString("link", zsLink);
		NPLog.d("Platform", params.toString());
		
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response == null) {
					onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				} else {
					GraphObject go = response.getGraphObject();
					if (go == null) {
						onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
					} else {
						JSONObject json = go.getInnerJSONObject();
						// Success requires an "id" string in the response body; without it the
						// post reports failure before the error field is checked.
						try {
							json.getString("id");
						} catch (JSONException e) {
							onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
							return;
						}
						if (response.getError() != null) {
							onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
						} else {
							onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
						}
					}
				}
			}
		};
		Request request = new Request(mActiveSession, "me/feed", params, HttpMethod.POST, callback);
		Request.executeBatchAsync(request);
	}

	@Override
	protected void publishFeedImpl(final String zsMessage, final Bitmap cBitmap) {
		if (canPublish()) {
			publishFeedImpl2(zsMessage, cBitmap);
		} else {
			requestPublishPermission(new PublishPermissionListener() {
				public void onSuccess() {
					FacebookManager.this.publishFeedImpl2(zsMessage, cBitmap);
				}
				public void onFailure() {
					onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				}
			});
		}
	}
	
	/**
	 * Compresses the bitmap to PNG and sends the bytes as "picture" to me/photos, with an optional
	 * message.
	 */
	private void publishFeedImpl2(final String zsMessage, final Bitmap cBitmap) {
		Bundle params = new Bundle();
		if(zsMessage != null)	params.putString("message", zsMessage);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		params.putByteArray("picture", baos.toByteArray());
		NPLog.d("Platform", params.toString());
		
		Session session = mActiveSession;
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				} else {
					onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
				}
			}
		};
		Request request = new Request(session, "me/photos", params, HttpMethod.POST, callback);
		// Runs through RequestAsyncTask directly instead of Request.executeBatchAsync as the other
		// requests do.
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}
	
	@Override
	protected void inviteUserImpl(final String zsMessage, String zsTo) {
		if(!isLoggedIn()) {
			onInviteUserCompleted(ResultCode.RESULT_FAILURE);
			return;
		}
		
		NPLog.d("Platform", "inviteUser\n" + zsMessage + "\n" + zsTo);
		Bundle parameters = new Bundle();
		parameters.putString("message", zsMessage);
		parameters.putString("frictionless", "1");
		parameters.putString("to", zsTo);

		WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, FacebookException error) {
				NPLog.d("Platform", "FacebookDelegate.sendRequest.onComplete("+values+","+error+")");
				if (error == null) {
					String request = values.getString("request");
					String zsTo = null;
					List<UserInfo> cToList = null;
					// Recipients come back as "to[0]", "to[1]", ...
					for (int i=0; null!=(zsTo = values.getString("to[" + i + "]")); i++) {
						if (cToList == null)	cToList = new LinkedList<UserInfo>();
						cToList.add(new UserInfo(zsTo, null));
					}
					// Success needs both a request id and at least one recipient; a dialog that
					// returns neither reports failure.
					if (request != null && cToList != null) {
						// The sender is the current user held by the base class.
						mInviteInfo = new InviteInfo(request, zsMessage, getUserInfo(), cToList);
						onInviteUserCompleted(ResultCode.RESULT_SUCCESS);
					} else {
						onInviteUserCompleted(ResultCode.RESULT_FAILURE);
					}
				} else {
					if (error instanceof FacebookOperationCanceledException) {
						onInviteUserCompleted(ResultCode.RESULT_CANCELED);
					} else {
						onInviteUserCompleted(ResultCode.RESULT_FAILURE);
					}
				}
			}
		};
		
		WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(getActivity(), mActiveSession, parameters).setOnCompleteListener(onCompleteListener).build();
		requestsDialog.show();
	}

	@Override
	protected void requestInviteListImpl() {
		if(!isLoggedIn()) {
			onInviteListCompleted(ResultCode.RESULT_FAILURE);
			return;
		}
		NPLog.d("Platform", "requestInviteList");
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response == null) {
					onInviteListCompleted(ResultCode.RESULT_FAILURE);
				} else {
					GraphObject go = response.getGraphObject();
					if (go == null) {
						onInviteListCompleted(ResultCode.RESULT_FAILURE);
					} else {
						JSONObject json = go.getInnerJSONObject();
						try {
							JSONArray data = json.getJSONArray("data");
							List<InviteInfo> cInviteList= new LinkedList<InviteInfo>();
							for (int i = 0; data.length()>i; i++) {
								JSONObject zoInvite = data.getJSONObject(i);
								
								// Every entry must have application, from and to objects and id
								// and message strings; any missing key fails the whole list and
								// leaves mInviteList unchanged.
								JSONObject zoApp = zoInvite.getJSONObject("application");
								JSONObject zoFrom = zoInvite.getJSONObject("from");
								JSONObject zoTo = zoInvite.getJSONObject("to");
			
								String zsId = zoInvite.getString("id");
								String zsMessage = zoInvite.getString("message");
								
								NPLog.d("Platform", "application id: " + zoApp.getString("id"));
								NPLog.d("Platform", "application name: " + zoApp.getString("name"));
								NPLog.d("Platform", "from id: " + zoFrom.getString("id"));
								NPLog.d("Platform", "from name: " + zoFrom.getString("name"));
								NPLog.d("Platform", "to id: " + zoTo.getString("id"));
								NPLog.d("Platform", "to name: " + zoTo.getString("name"));
								NPLog.d("Platform", "id: " + zsId);
								NPLog.d("Platform", "message: " + zsMessage);
								
								// Keep only requests sent for this application
								if (mApplicationId.equals(zoApp.getString("id"))) {
									UserInfo cFromUserInfo = new UserInfo(zoFrom.getString("id"), zoFrom.getString("name"));
									List<UserInfo> cToUserInfoList = new LinkedList<UserInfo>();
									cToUserInfoList.add(new UserInfo(zoTo.getString("id"), zoTo.getString("name")));
									
									cInviteList.add(new InviteInfo(zsId, zsMessage, cFromUserInfo, cToUserInfoList));
								}
							}
							mInviteList = cInviteList;
							onInviteListCompleted(ResultCode.RESULT_SUCCESS);
						} catch (JSONException e) {
							onInviteListCompleted(ResultCode.RESULT_FAILURE);
						}
					}
				}
			}
		};
		Request request = new Request(Session.getActiveSession(), "me/apprequests", new Bundle(), HttpMethod.GET, callback);
		Request.executeBatchAsync(request);
	}
	
	@Override
	protected void removeInviteImpl(String zsId) {
		if(!isLoggedIn()) {
			onRemoveInviteCompleted(ResultCode.RESULT_FAILURE);
			return;
		}

		if (zsId != null && !zsId.equals("")) {
			// Splitting with limit 0 drops trailing empty strings, so "12,34," queues ["12",
			// "34"].
			mRemoveInviteId = new LinkedList<String>(Arrays.asList(zsId.split(",", 0)));
			removeInviteImpl2();
		} else {
			// No ids given: remove every pending invite of this application
			requestInviteList(new InviteListListener() {
				@Override
				public void onInviteListCompleted(SocialManager agent, ResultCode code, List<InviteInfo> inviteList) {
					if (code != ResultCode.RESULT_SUCCESS) {
						onRemoveInviteCompleted(ResultCode.RESULT_FAILURE);
					} else {
						mRemoveInviteId = new LinkedList<String>();
						for(InviteInfo cInviteInfo : inviteList) {
							mRemoveInviteId.add(cInviteInfo.id);
						}
						removeInviteImpl2();
					}
				}
			});
		}
	}

	// Deletes the queued invites one after another
	protected void removeInviteImpl2() {
		// Each DELETE callback calls back here, so requests run one at a time. An empty queue
		// reports success, and the first failure stops the chain with the remaining ids still
		// queued.
		if (mRemoveInviteId.size() == 0) {
			onRemoveInviteCompleted(ResultCode.RESULT_SUCCESS);
		} else {
			String zsId = mRemoveInviteId.get(0);
			mRemoveInviteId.remove(0);
			removeInviteImpl3(zsId);
		}
	}

	protected void removeInviteImpl3(String zsId) {
		NPLog.d("Platform", "removeRequest");
		// The request id becomes the Graph path, so id "123" gives "/123/".
		String graphPath = "/" + zsId + "/";
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response == null) {
					onRemoveInviteCompleted(ResultCode.RESULT_FAILURE);
				} else {
					GraphObject go = response.getGraphObject();
					if (go == null) {
						onRemoveInviteCompleted(ResultCode.RESULT_FAILURE);
					} else {
						JSONObject json = go.getInnerJSONObject();
						// A response body must be present before the next queued id is processed.
						if (json == null) {
							onRemoveInviteCompleted(ResultCode.RESULT_FAILURE);
						} else {
							removeInviteImpl2();
						}
					}
				}
			}
		};
		Request request = new Request(Session.getActiveSession(), graphPath, new Bundle(), HttpMethod.DELETE, callback);
		Request.executeBatchAsync(request);
	}

}
