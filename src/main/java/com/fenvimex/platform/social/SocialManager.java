package com.fenvimex.platform.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * SocialManager is an abstract base class that manages the social intercommunication with
 * social network services such as Facebook, Twitter, Renren and Weibo.
 */
public abstract class SocialManager {
	/**
	 * Enumeration of service providers currently integrated with the SocialManager.
	 */
	public static enum SnsType {
		TYPE_FACEBOOK,
		TYPE_TWITTER,
		TYPE_RENREN,
		TYPE_WEIBO,
		/**
		 * Has no entry in getSnsName or getSnsIcon.
		 */
		TYPE_GOOGLE_PLUS,
	}

	/**
	 * Base class for authentication objects which can be different types
	 * depending on the social network providers.
	 */
	public interface AccessToken {
		/**
		 * Return the JSON string expression of this object.
		 */
		String toJsonString();
	};

	/**
	 * The enumeration which is passed to the callbacks to indicate whether the result is
	 * successful, failed.
	 */
	public static enum ResultCode {
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_NOT_IMPLEMENTED,
		RESULT_CANCELED,
		RESULT_REJECTED,
		RESULT_NO_ACCOUNT,
	}

	/**
	 * Holds the user information after login of social network provider.
	 */
	public class UserInfo {
		/** The user id. */
		public String userId = null;
		/** The user name. */
		public String name = null;

		/**
		 * UserInfo is an inner class, so it can only be created from a SocialManager instance, for
		 * example mgr.new UserInfo(id, name).
		 */
		public UserInfo() {}
		public UserInfo(String id, String name) {
			this.userId = id;
			this.name = name;
		}
	};

	/**
	 * Holds the information of an invite.
	 */
	public class InviteInfo {
		/** The request id. */
		public String id = null;
		/** The invite message. */
		public String message = null;
		/** The user who sent the invite. */
		public UserInfo from = null;
		/** The user(s) who should receive the invite. */
		public List<UserInfo> to = null;

		public InviteInfo() {}
		/**
		 * The recipient list is stored by reference, so later changes to the caller's list show up
		 * in this InviteInfo.
		 */
		public InviteInfo(String id, String message, UserInfo from, List<UserInfo> to) {
			this.id = id;
			this.message = message;
			this.from = from;
			this.to = to;
		}
	};

	/**
	 * Callback interface for login result.
	 */
	public static interface LoginListener {
		/** Called when the login process has been completed. */
		void onLoginCompleted(SocialManager mgr, ResultCode code, UserInfo userInfo);
	}

	/**
	 * Callback interface for logout result.
	 */
	public static interface LogoutListener {
		/** Called when the logout process has been completed. */
		void onLogoutCompleted(SocialManager mgr, ResultCode code);
	}

	/**
	 * Callback interface for getting user information result.
	 */
	public static interface UserInfoListener {
		/** Called when getting user information has been completed. */
		void onUserInfoCompleted(SocialManager mgr, ResultCode code, UserInfo userInfo);
	}

	/**
	 * Callback interface for getting friends list result.
	 */
	public static interface FriendListListener {
		/** Called when getting friend list has been completed. */
		void onFriendListCompleted(SocialManager mgr, ResultCode code, List<UserInfo> userInfoList);
	}

	/**
	 * Callback interface for publishing a feed (wall, timeline) result.
	 */
	public static interface PublishFeedListener {
		/** Called when publishing feed has been completed. */
		void onPublishFeedCompleted(SocialManager mgr, ResultCode code);
	}

	/**
	 * Callback interface for sending invite result.
	 */
	public static interface InviteUserListener {
		/** Called when sending invite has been completed. */
		void onInviteUserCompleted(SocialManager mgr, ResultCode code, InviteInfo inviteInfo);
	}

	/**
	 * Callback interface for getting invite list result.
	 */
	public static interface InviteListListener {
		/** Called when getting invite list has been completed. */
		void onInviteListCompleted(SocialManager mgr, ResultCode code, List<InviteInfo> inviteList);
	}

	/**
	 * Callback interface for removing an invite result.
	 */
	public static interface RemoveInviteListener {
		/** Called when removing an invite has been completed. */
		void onRemoveInviteCompleted(SocialManager mgr, ResultCode code);
	}

	/**
	 * Defines the generalized callback set on the SocialManager.
	 */
	public static interface Listener {
		/**
		 * The default listener has to handle every operation's result. It receives a result only
		 * for calls made without a per-call listener.
		 */
		void onFriendListCompleted(SocialManager mgr, ResultCode code, List<UserInfo> userInfoList);

		void onInviteListCompleted(SocialManager mgr, ResultCode code, List<InviteInfo> inviteList);

		void onInviteUserCompleted(SocialManager mgr, ResultCode code, InviteInfo inviteInfo);

		void onLoginCompleted(SocialManager mgr, ResultCode code, UserInfo userInfo);

		void onLogoutCompleted(SocialManager mgr, ResultCode code);

		void onPublishFeedCompleted(SocialManager mgr, ResultCode code);

		void onRemoveInviteCompleted(SocialManager mgr, ResultCode code);

		void onUserInfoCompleted(SocialManager mgr, ResultCode code, UserInfo userInfo);
	}

	/* The current interface to be used for result callbacks. */
	private Listener mDefaultListener = null;

	/* The image to be published to social network. */
	protected static Bitmap mPublishImage = null;

	/**
	 * Sets a custom publishing image, which is stored by SocialManager for a future call.
	 * 
	 * @param bmp The image to be stored.
	 */
	public static void setPublishImage(Bitmap bmp) {
		// Static, so one image is shared by managers of every SnsType. It stays held until
		// clearPublishImage is called.
		mPublishImage = bmp;
	}

	/**
	 * Gets the stored custom publishing image.
	 * 
	 * @return The stored image.
	 */
	public static Bitmap getPublishImage() {
		return mPublishImage;
	}

	/**
	 * This clears the stored custom publishing image.
	 */
	public static void clearPublishImage() {
		mPublishImage = null;
	}

	/**
	 * Gets the Type of current SocialManager
	 * 
	 * @return Returns the SnsType of this SocialManager.
	 */
	public SnsType getType() {
		return mType;
	}

	/**
	 * Gets social network service name by its type.
	 * @param context An application context is needed to get the service name.
	 * @param type The target service type.
	 * @return The service name.
	 */
	public static String getSnsName(Context context, SnsType type) {
		String name;
		switch (type) {
		case TYPE_FACEBOOK:
			name = context.getString(R.string.nbpf_str_facebook);
			break;
		case TYPE_TWITTER:
			name = context.getString(R.string.nbpf_str_twitter);
			break;
		case TYPE_RENREN:
			name = context.getString(R.string.nbpf_str_renren);
			break;
		case TYPE_WEIBO:
			name = context.getString(R.string.nbpf_str_weibo);
			break;
		default:
			// TYPE_GOOGLE_PLUS and any later type land here and get the four-letter string "null",
			// not a null reference. A null type throws NullPointerException at the switch.
			name = "null";
			break;
		}
		return name;
	}

	/**
	 * Gets the service name of current SocialManager.
	 * @return The service name.
	 * @see SocialManager#getSnsName(Context, SnsType)
	 */
	public String getSnsName() {
		// Uses the activity as the context. Once it has been collected, getActivity() returns
		// null, and this throws for every type that reads a string resource.
		return getSnsName(getActivity(), mType);
	}

	/**
	 * Gets the icon resource id of a service type, or -1 if there is none.
	 */
	public static int getSnsIcon(SnsType type) {
		int id;
		switch (type) {
		case TYPE_FACEBOOK:
			id = R.drawable.nbpf_icon_facebook;
			break;
		case TYPE_TWITTER:
			id = R.drawable.nbpf_icon_twitter;
			break;
		case TYPE_RENREN:
			id = R.drawable.nbpf_icon_renren;
			break;
		case TYPE_WEIBO:
			id = R.drawable.nbpf_icon_weibo;
			break;
		default:
			// TYPE_GOOGLE_PLUS gets -1, so callers must check before using the value as a drawable
			// id.
			id = -1;
			break;
		}
		return id;
	}

	public int getSnsIcon() {
		return getSnsIcon(mType);
	}

	/** Stores which type of social network we are handling. */
	private SnsType mType = null;

	/* The activity this SocialManager works with. */
	private WeakReference<Activity> mRefActivity = null;
	/* The GL view which is related with the activity. */
	private WeakReference<GLSurfaceView> mRefGLView = null;

	protected SocialManager(SnsType type, Activity activity) {
		mType = type;
		// Held weakly so this manager does not keep a finished activity alive. Every later use
		// goes through getActivity() and can see null.
		mRefActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Sets event listener.
	 * @param l Listener for social activities.
	 * @param view GLSurfaceView for callback queueEvent(). If it's null, callback will be executed on UI thread.
	 */
	public void setListener(Listener l, GLSurfaceView view) {
		mDefaultListener = l;
		// A null view drops any earlier GL view, so callbacks go to the UI thread.
		// setListener(Listener) keeps the current view.
		if (view != null) {
			mRefGLView = new WeakReference<GLSurfaceView>(view);
		} else {
			mRefGLView = null;
		}
	}

	/**
	 * Sets event listener.
	 * @param l Listener for social activities.
	 */
	public void setListener(Listener l) {
		mDefaultListener = l;
	}

	/**
	 * Gets the attached activity, or null if it is no longer available.
	 */
	protected Activity getActivity() {
		// mRefActivity is set in the constructor, so null here means the activity has been
		// collected.
		return (null != mRefActivity) ? mRefActivity.get() : null;
	}

	private LoginListener mLoginListener = null;
	private LogoutListener mLogoutListener = null;
	private UserInfoListener mUserInfoListener = null;
	private FriendListListener mFriendListener = null;
	private PublishFeedListener mPublishListener = null;
	private InviteUserListener mInviteUserListener = null;
	private InviteListListener mInviteListListener = null;
	private RemoveInviteListener mRemoveInviteListener = null;

	/*
	 * Indicates whether logged-in to the social network service or not.
	 * If the SDK already has the session, it's desired to return true.
	 */
	public abstract boolean isLoggedIn();

	/**
	 * Returns the AccessToken of current user if any.
	 */
	public abstract AccessToken getAccessToken();

	/**
	 * Logs in to the social network service.
	 */
	public final void login() {
		login(null);
	}

	/**
	 * Logs in to the social network service.
	 */
	public final void login(LoginListener l) {
		// Set before posting, so a second request of the same kind made before this one completes
		// replaces this listener. The first result then goes to the newer listener.
		mLoginListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The cache is cleared on the UI thread just before loginImpl, so the callback can
				// only report user info set by this login. If the implementation sets nothing,
				// listeners get null.
				mUserInfo = null;
				loginImpl();
			}
		});
	}

	/**
	 * Retrieves the cached user information.
	 */
	protected UserInfo mUserInfo = null;
	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	/**
	 * The callback of login() implementations.
	 */
	protected void onLoginCompleted(final ResultCode code) {
		// The null check happens here, but which listener receives the result is decided only when
		// the task runs on the target thread. A per-call listener wins over the default one and is
		// cleared after one delivery. The default listener is not told about a call that had its
		// own listener. If neither is set by then, the result is dropped.
		if (null != mDefaultListener || null != mLoginListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mLoginListener != null) {
						mLoginListener.onLoginCompleted(SocialManager.this, code, getUserInfo());
						mLoginListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onLoginCompleted(SocialManager.this, code, getUserInfo());
					}
				}
			});
		}
	}

	/**
	 * Logs out of the social network service.
	 */
	public final void logout() {
		logout(null);
	}

	/**
	 * Logs out of the social network service.
	 */
	public final void logout(LogoutListener l) {
		mLogoutListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logoutImpl();
			}
		});
	}

	/**
	 * The callback of logout() implementations.
	 */
	protected void onLogoutCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mLogoutListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mLogoutListener != null) {
						mLogoutListener.onLogoutCompleted(SocialManager.this, code);
						mLogoutListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onLogoutCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}

	/**
	 * Requests for user info who logged in into SocialManager.
	 */
	public final void requestUserInfo() {
		requestUserInfo(null);
	}

	/**
	 * Requests for user info who logged in into SocialManager.
	 */
	public final void requestUserInfo(UserInfoListener l) {
		mUserInfoListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestUserInfoImpl();
			}
		});
	}

	/**
	 * The callback of requestUserInfo() implementations.
	 */
	protected void onUserInfoCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mUserInfoListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mUserInfoListener != null) {
						mUserInfoListener.onUserInfoCompleted(SocialManager.this, code, getUserInfo());
						mUserInfoListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onUserInfoCompleted(SocialManager.this, code, getUserInfo());
					}
				}
			});
		}
	}

	/**
	 * Cached friend list.
	 */
	protected List<UserInfo> mFriendList = null;

	/**
	 * Requests for friend list of someone logged in.
	 */
	public final void requestFriendList() {
		requestFriendList(null);
	}

	/**
	 * Requests for friend list of someone logged in.
	 */
	public final void requestFriendList(FriendListListener l) {
		mFriendListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared before each request, so getFriendList returns null until the
				// implementation fills it. After a failed request it also stays null, rather than
				// showing a list from an earlier call.
				mFriendList = null;
				requestFriendListImpl();
			}
		});
	}

	/**
	 * Requests for friend list of someone logged in.
	 * @param onlyForAppUsers If true, it will request only the list of friends
	 * who have installed the application.
	 */
	public final void requestFriendList(boolean onlyForAppUsers) {
		requestFriendList(onlyForAppUsers, null);
	}

	/**
	 * Requests for friend list of someone logged in.
	 * @param onlyForAppUsers If true, it will request only the list of friends
	 * who have installed the application.
	 */
	public final void requestFriendList(final boolean onlyForAppUsers, FriendListListener l) {
		// The listener field is shared with the no-argument requestFriendList, so the two variants
		// replace each other's pending listener.
		mFriendListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFriendList = null;
				requestFriendListImpl(onlyForAppUsers);
			}
		});
	}

	/**
	 * Returns the friend list of someone logged in. Needs to call requestFriendList()
	 * at least once before calling this function.
	 */
	public List<UserInfo> getFriendList() {
		return mFriendList;
	}

	/**
	 * The callback of requestFriendList() implementations.
	 */
	protected void onFriendListCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mFriendListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mFriendListener != null) {
						mFriendListener.onFriendListCompleted(SocialManager.this, code, getFriendList());
						mFriendListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onFriendListCompleted(SocialManager.this, code, getFriendList());
					}
				}
			});
		}
	}

	/**
	 * Publishes a stream story. In Facebook, it's called feed dialog.
	 * @param message The message to be published.
	 * @param name The description of the story.
	 * @param url The link which should associate with the story.
	 * @param caption The caption of the story, which links to the address specified in url.
	 * @param description The content of story, which follows to the caption.
	 * @param link An link for media(picture, video, music) to be associated with the story.
	 */
	public final void publishFeed(
			String message, String name, String url,
			String caption, String description, String link)
	{
		publishFeed(message, name, url, caption, description, link, null);
	}

	/**
	 * Publishes a stream story. In Facebook, it's called feed dialog.
	 * @param message The message to be published.
	 * @param name The description of the story.
	 * @param url The link which should associate with the story.
	 * @param caption The caption of the story, which links to the address specified in url.
	 * @param description The content of story, which follows to the caption.
	 * @param link An address for media(picture, video, music) to be associated with the story.
	 */
	public final void publishFeed(
			final String message, final String name, final String url,
			final String caption, final String description, final String link,
			PublishFeedListener l)
	{
		mPublishListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message, name, url, caption, description, link);
			}
		});
	}

	/**
	 * Publishes a stream story. In Facebook, it's called feed dialog.
	 * @param message The message to be published.
	 */
	public final void publishFeed(String message)
	{
		// The cast picks this overload over publishFeed(String, Bitmap), since a bare null would
		// match both.
		publishFeed(message, (PublishFeedListener)null);
	}

	/**
	 * Publishes a stream story. In Facebook, it's called feed dialog.
	 * @param message The message to be published.
	 */
	public final void publishFeed(final String message, PublishFeedListener l)
	{
		mPublishListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message);
			}
		});
	}

	/**
	 * The callback of publishFeed() implementations.
	 */
	protected void onPublishFeedCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mPublishListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mPublishListener != null) {
						mPublishListener.onPublishFeedCompleted(SocialManager.this, code);
						mPublishListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onPublishFeedCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}

	/**
	 * Publishes a stream story, with picture.
	 * @param message The message to be published.  
	 * @param bitmap The photo which is to be linked to the story.
	 */
	public final void publishFeed(String message, Bitmap bitmap) {
		publishFeed(message, bitmap, null);
	}

	/**
	 * Publishes a stream story, with picture.
	 * @param message The message to be published.
	 * @param bitmap The photo which is to be linked to the story.
	 */
	public final void publishFeed(final String message, final Bitmap bitmap, PublishFeedListener l) {
		// Shares mPublishListener with the other publishFeed variants, so only the most recent
		// publish call's listener is kept.
		mPublishListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				publishFeedImpl(message, bitmap);
			}
		});
	}

	/**
	 * Holds result of last sending invite.
	 */
	protected InviteInfo mInviteInfo = null;

	/**
	 * Sends an invite.
	 * In Facebook, it's called requests dialog.
	 * @param message The message of invite.
	 * @param to The recipient(s) of the invite.
	 */
	public final void inviteUser(String message, String to) {
		inviteUser(message, to, null);
	}

	/**
	 * Sends an invite.
	 * In Facebook, it's called requests dialog.
	 * @param message The message of invite.
	 * @param to The recipient(s) of the invite.
	 */
	public final void inviteUser(final String message, final String to, InviteUserListener l) {
		// Unlike the other caches, mInviteInfo is not reset here. If the implementation does not
		// assign it, the callback carries the InviteInfo from the previous invite.
		mInviteUserListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				inviteUserImpl(message, to);
			}
		});
	}

	/**
	 * The callback of inviteUser implementations.
	 */
	protected void onInviteUserCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mInviteUserListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mInviteUserListener != null) {
						mInviteUserListener.onInviteUserCompleted(SocialManager.this, code, mInviteInfo);
						mInviteUserListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onInviteUserCompleted(SocialManager.this, code, mInviteInfo);
					}
				}
			});
		}
	}

	/** Returns the invite information of last inviteUser call. */
	public final InviteInfo getLastInviteInfo() {
		return mInviteInfo;
	}

	/** Cached invite list. */
	protected List<InviteInfo> mInviteList = null;

	/** Requests invite list having been sent. */
	public final void requestInviteList() {
		requestInviteList(null);
	}

	/** Requests invite list having been sent. */
	public final void requestInviteList(InviteListListener l) {
		mInviteListListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same reset as the friend list: mInviteList is null until requestInviteListImpl
				// stores a new one.
				mInviteList = null;
				requestInviteListImpl();
			}
		});
	}

	/**
	 * The callback of requestInviteList implementations.
	 */
	protected void onInviteListCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mInviteListListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mInviteListListener != null) {
						mInviteListListener.onInviteListCompleted(SocialManager.this, code, mInviteList);
						mInviteListListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onInviteListCompleted(SocialManager.this, code, mInviteList);
					}
				}
			});
		}
	}

	/** Returns the cached invite list having been sent. */
	public final List<InviteInfo> getInviteList() {
		return mInviteList;
	}

	/** Removes the invite with given id. */
	public final void removeInvite(String id) {
		removeInvite(id, null);
	}

	/** Removes the invite with given id. */
	public final void removeInvite(final String id, RemoveInviteListener l) {
		mRemoveInviteListener = l;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeInviteImpl(id);
			}
		});
	}

	/**
	 * The callback of removeInvite implementations.
	 */
	protected void onRemoveInviteCompleted(final ResultCode code) {
		if (null != mDefaultListener || null != mRemoveInviteListener) {
			runOnTargetThread(new Runnable() {
				@Override
				public void run() {
					if (mRemoveInviteListener != null) {
						mRemoveInviteListener.onRemoveInviteCompleted(SocialManager.this, code);
						mRemoveInviteListener = null;
					} else if (mDefaultListener != null) {
						mDefaultListener.onRemoveInviteCompleted(SocialManager.this, code);
					}
				}
			});
		}
	}

	/**
	 * Calls runOnUiThread() of the attached activity. If no activity is attached,
	 * the function does nothing.
	 */
	public void runOnUiThread(Runnable action) {
		// Activity.runOnUiThread runs the action at once when already on the UI thread and posts
		// it otherwise. If the activity has been collected, the request is dropped without running
		// the Impl hook or any callback.
		if (null != getActivity()) {
			getActivity().runOnUiThread(action);
		}
	}

	/**
	 * queues an event onto the activity's GLSurfaceView if it has a reference. Otherwise,
	 * use the runOnUIThread to achieve the same operation.
	 */
	private void runOnTargetThread(Runnable task) {
		// While setListener's GL view is alive, every result callback is queued on that view's GL
		// thread; otherwise it goes to the UI thread. With neither a GL view nor a live activity,
		// the callback is dropped and no listener hears the result.
		GLSurfaceView view = (mRefGLView != null) ? mRefGLView.get() : null;
		if (view != null) {
			view.queueEvent(task);
		} else if (null != getActivity()) {
			getActivity().runOnUiThread(task);
		}
	}

	// -----------------------
	// Implementation hooks
	// -----------------------
	protected abstract void loginImpl();
	protected abstract void logoutImpl();
	protected abstract void requestUserInfoImpl();
	protected abstract void requestFriendListImpl();
	protected abstract void requestFriendListImpl(boolean onlyForAppUsers);
	protected abstract void publishFeedImpl(String message, String name, String url, String caption,
			String description, String link);
	protected abstract void publishFeedImpl(String message);
	protected abstract void publishFeedImpl(String message, Bitmap bitmap);
	/**
	 * The default invite hooks report RESULT_NOT_IMPLEMENTED at once, on the UI thread, so
	 * subclasses without invites still complete the call.
	 */
	protected void inviteUserImpl(String message, String to) {
		onInviteUserCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	protected void requestInviteListImpl() {
		onInviteListCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
	protected void removeInviteImpl(String id) {
		onRemoveInviteCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
	}
}
