/*
 * NPConfig holds one app's SDK settings: app id and hash salt, three server URL sets, a billing
 * key, push and notification resources, a background drawable and the logging level. Setters
 * return the same object so calls can be chained. The constructors fill the product server URLs
 * once from the app id, so the app id and old/new switch must be known at construction.
 * saveToPreference writes a subset of the fields to the "CONFIG" preferences file, and
 * createNPConfigFromPreference rebuilds an instance from it; sharedInstanceForService uses that
 * rebuilt copy only when the platform has no config. The user agent is cached in a static field
 * and shared by all instances.
 */
package com.fenvimex.platform.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;

public class NPConfig {
	/**
	 * Shared by every instance in the process; the first getUserAgent(Context) call fixes its
	 * text, including that instance's app id and store type, for all later callers.
	 */
	private static String mUserAgent = null;

	public static final String SDK_VERSION = "2.1.5";
	
	public static final String GAME_LIST_VERSION = "001";
	public static final String FAQ_VERSION = "001";
	
	private static final String OLD_SERVER_URL_DEVELOPMENT = "https://dev-platform.example/";
	private static final String OLD_SERVER_URL_STAGING = "https://st-platform.example/";
	private static final String OLD_SERVER_URL_LIVE = "https://connect.platform.example/";
	
	/**
	 * The %s is replaced with the app id by setupServerUrl; the development and staging templates
	 * are identical, so types 0 and 1 give the same URL.
	 */
	private static final String NEW_SERVER_URL_DEVELOPMENT = "https://st-%s-connect.platform.example/";
	private static final String NEW_SERVER_URL_STAGING = "https://st-%s-connect.platform.example/";
	private static final String NEW_SERVER_URL_LIVE = "https://%s-connect.platform.example/";
	
	private static final String FAQ_SERVER_URL_DEVELOPMENT = "http://stg-faq.platform.example/public/";
	private static final String FAQ_SERVER_URL_STAGING = "http://stg-faq.platform.example/public/";
	private static final String FAQ_SERVER_URL_LIVE = "http://pro-faq.platform.example/public/";
	
	private static final String COMMON_SERVER_URL_DEVELOPMENT = "https://stg-common.platform.example/public/";
	private static final String COMMON_SERVER_URL_STAGING = "https://stg-common.platform.example/public/";
	private static final String COMMON_SERVER_URL_LIVE = "https://pro-common.platform.example/public/";

	/**
	 * Set only by setupServerUrl during construction; no setter changes them afterwards.
	 */
	private String					mServerUrlDevelopment;
	private String					mServerUrlStaging;
	private String					mServerUrlLive;

	protected String				mAppId = null;
	protected String				mHashSalt = null;
	
	protected int					mBackgroundDrawableId = 0;
	protected Drawable				mBackgroundDrawable = null;

	// switches to the old server URLs
	private boolean					mUseOldServerUrl = false;

	/**
	 * No setter exists, so this stays google_play; its name is written into the user agent.
	 */
	private NPConst.StoreType		mStoreType = NPConst.StoreType.google_play;
	
	protected String				mBase64EncodedPublicKey = null;
	protected String				mGcmSenderId = null;
	
	protected boolean				mEnableGameList = false;
	protected boolean				mEnableFaqCommon = true;
	
	protected String 				mNotificationActivityClassName = null;
	protected int 					mNotificationIconId = 0;
	protected int 					mNotificationTitleId = 0;
	
	protected String				mLogTag = "Platform";
	protected boolean 				mIsDebug = false;
	protected ELOGGING_LEVEL		mLoggingLevel = ELOGGING_LEVEL.ELOGGING_NONE;
	/**
	 * Null means no explicit level was chosen, which lets setDebug derive mLoggingLevel; once
	 * setLoggingLevel runs, setDebug no longer touches the level.
	 */
	protected ELOGGING_LEVEL		mCustomLoggingLevel = null;
	
	/**
	 * These keys must match between saveToPreference and createNPConfigFromPreference; renaming
	 * one makes earlier saved values read back as their defaults.
	 */
	private static final String PREF_FILE_NAME = "CONFIG";
	private static final String PARAM_NAME_APP_ID = "APP_ID";
	private static final String PARAM_NAME_HASHSALT = "HASHSALT";
	private static final String PARAM_NAME_BACKGROUND_DRAWABLE_ID = "BACKGROUND_DRAWABLE_ID";
	private static final String PARAM_NAME_GCM_SENDER_ID = "GCM_SENDER_ID";
	private static final String PARAM_NAME_GCM_ACTIVITY_CLASS_NAME = "GCM_ACTIVITY_CLASS_NAME";
	private static final String PARAM_NAME_GCM_ICON_ID = "GCM_ICON_ID";
	private static final String PARAM_NAME_GCM_TITLE_ID = "GCM_TITLE_ID";
	private static final String PARAM_NAME_LOG_TAG = "LOG_TAG";
	private static final String PARAM_NAME_IS_DEBUG = "IS_DEBUG";
	private static final String PARAM_NAME_LOGGING_LEVEL = "LOGGING_LEVEL";
	
	/**
	 * The saved logging level is this enum's ordinal, so reordering or inserting constants changes
	 * what previously stored values mean.
	 */
	public enum ELOGGING_LEVEL {
		ELOGGING_VERBOSE,
		ELOGGING_DEBUG,
		ELOGGING_INFO,
		ELOGGING_WARN,
		ELOGGING_ERROR,
		ELOGGING_NONE
	}
	
	/**
	 * Type 0 is development, 1 staging, 2 live; any other value, such as -1 or 3, falls through to
	 * live.
	 */
	public final String getServerUrl(int type) {
		switch (type){
		case 0:
			return mServerUrlDevelopment;
		case 1:
			return mServerUrlStaging;
		case 2:
			return mServerUrlLive;
		default:
			return mServerUrlLive;
		}
	}
	
	private void setupServerUrl(){
		if (mUseOldServerUrl){
			mServerUrlDevelopment =	OLD_SERVER_URL_DEVELOPMENT;
			mServerUrlStaging = OLD_SERVER_URL_STAGING;
			mServerUrlLive = OLD_SERVER_URL_LIVE;
		} else {
			mServerUrlDevelopment =	String.format(NEW_SERVER_URL_DEVELOPMENT, mAppId);
			mServerUrlStaging = String.format(NEW_SERVER_URL_STAGING, mAppId);
			mServerUrlLive = String.format(NEW_SERVER_URL_LIVE, mAppId);
		}
	}

	
	/**
	 * Same type mapping as getServerUrl, but these URLs are constants that ignore the app id and
	 * the old/new switch.
	 */
	public final String getFaqServerUrl(int type) {
		switch (type){
		case 0:
			return FAQ_SERVER_URL_DEVELOPMENT;
		case 1:
			return FAQ_SERVER_URL_STAGING ;
		case 2:
			return FAQ_SERVER_URL_LIVE;
		default:
			return FAQ_SERVER_URL_LIVE;
		}	
	}
	
	public final String getCommonServerUrl(int type) {
		switch (type){
		case 0:
			return COMMON_SERVER_URL_DEVELOPMENT;
		case 1:
			return COMMON_SERVER_URL_STAGING ;
		case 2:
			return COMMON_SERVER_URL_LIVE;
		default:
			return COMMON_SERVER_URL_LIVE;
		}	
	}


	/**
	 * Leaves mUseOldServerUrl false, so the per-app URL templates are used.
	 */
	public NPConfig(String appId, String hashSalt) {
		mAppId = appId;
		mHashSalt = hashSalt;
		setupServerUrl();
	}
	
	public NPConfig(String appId, String hashSalt, boolean useOldServerUrl) {
		mAppId = appId;
		mHashSalt = hashSalt;
		mUseOldServerUrl = useOldServerUrl;
		setupServerUrl();
	}
	
	public String getAppId() {
		return mAppId;
	}

	public String getHashSalt() {
		return mHashSalt;
	}
	
	public NPConfig setBackgroundDrawable(Drawable backgroundDrawable){
		mBackgroundDrawable = backgroundDrawable;
		return this;
	}
	
	public NPConfig setBackgroundDrawableId(int drawableId) {
		mBackgroundDrawableId = drawableId;
		return this;
	}
	
	/**
	 * An explicit Drawable takes precedence; otherwise a positive resource id is loaded through
	 * the context; the default id 0 yields null.
	 */
	public Drawable getBackgroundDrawable(Context context){
		return mBackgroundDrawable != null 
				? mBackgroundDrawable 
				: mBackgroundDrawableId > 0 
					? context.getResources().getDrawable(mBackgroundDrawableId) 
					: null;
	}

	public final NPConst.StoreType getStoreType() {
		return mStoreType;
	}

	public final String getUserAgent(Context context) {

		// Built only on the first call in the process; later calls return the cached string even
		// from a different instance or context.
		if (mUserAgent == null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				// Looks up this app's own package; if it is not found, the exception is ignored
				// and the version becomes "unknown".
				packageInfo = pm.getPackageInfo(context.getPackageName(),	PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				// do nothing
			}

			String appVersion = "unknown";
			if (packageInfo != null) {
				appVersion = packageInfo.versionName;
			}

			// Produces text like "FenvimexPlatform/2.1.5 (android/<release>/<model>/google_play)
			// <appId>/<versionName>".
			mUserAgent = String.format("FenvimexPlatform/%s (android/%s/%s/%s) %s/%s",
					NPConfig.SDK_VERSION, Build.VERSION.RELEASE, Build.MODEL,
					mStoreType.name(), getAppId(), appVersion);
		}
		return mUserAgent;
	}

	/**
	 * Returns null until getUserAgent(Context) has run once in this process.
	 */
	public final String getUserAgent() {
		return mUserAgent;
	}
	
	/** Used for In-App Billing */
	public NPConfig setupInAppBilling(String base64EncodedPublickey) {
		mBase64EncodedPublicKey = base64EncodedPublickey;
		return this;
	}
	
	public String getBase64EncodedPublicKey() {
		return mBase64EncodedPublicKey;
	}

	/** Used for GCM (Google Cloud Messaging) */
	public NPConfig setupGCM(String senderId, String activityClassName, int iconId, int titleId) {
		// setupGCM and setupNotification write the same three notification fields, so whichever
		// runs last decides them.
		mGcmSenderId = senderId;
		mNotificationActivityClassName = activityClassName;
		mNotificationIconId = iconId;
		mNotificationTitleId = titleId;
		
		return this;
	}
	
	public String getGcmSenderId() {
		return mGcmSenderId;
	}
	
	public NPConfig setEnableGameList(boolean enableGameList){
		mEnableGameList = enableGameList;
		return this;
	}
	
	public boolean isEnableGameList(){
		return mEnableGameList;
	}
	
	public NPConfig setEnableFaqCommon(boolean enableFaqCommon){
		mEnableFaqCommon = enableFaqCommon;
		return this;
	}
	
	public boolean isEnableFaqCommon(){
		return mEnableFaqCommon;
	}

	/** Used for Notification */
	public NPConfig setupNotification(String activityClassName, int iconId, int titleId) {
		mNotificationActivityClassName = activityClassName;
		mNotificationIconId = iconId;
		mNotificationTitleId = titleId;
		return this;		
	}
	
	public String getNotificationActivityClassName(){
		return mNotificationActivityClassName;
	}
	
	public int getNotificationIcon(){
		return mNotificationIconId;
	}
	
	public String getNotificationTitle(Context context){
		String title = null;
		// Title id 0, the default, is treated as unset and returns null instead of resolving a
		// string.
		if (mNotificationTitleId > 0){
			title = context.getString(mNotificationTitleId);
		}
		return title;
	}
	
	/** For logging */	
	public NPConfig setLoggingLevel(ELOGGING_LEVEL level){
		// Recording the custom level makes it survive later setDebug calls, whatever order they
		// come in.
		mCustomLoggingLevel = level;		// custom value superceeds DEBUG flag
		mLoggingLevel = mCustomLoggingLevel;
		return this;
	}
	
	public ELOGGING_LEVEL getLoggingLevel(){
		return mLoggingLevel;
	}
	
	public NPConfig setLogTag(String LogTag){
		mLogTag = LogTag;
		return this;
	}
	
	public String getLogTag(){
		return mLogTag;
	}
	
	public NPConfig setDebug(boolean isDebug){
		mIsDebug = isDebug;
		// With no custom level, debug maps to VERBOSE and non-debug to NONE.
		if (mCustomLoggingLevel == null) {
			if (mIsDebug) {
				mLoggingLevel = ELOGGING_LEVEL.ELOGGING_VERBOSE;
			} else {
				mLoggingLevel = ELOGGING_LEVEL.ELOGGING_NONE;
			}
		}
		return this;
	}
	
	public boolean isDebug(){
		return mIsDebug;
	}
	
	/** SharedPreferences wrapper */
	public void saveToPreference(Context context) {
		// Fields not written here, such as the Drawable object, billing key, game list and FAQ
		// flags and the old-server switch, come back as their defaults when the config is rebuilt.
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Every key that createNPConfigFromPreference reads, so that a process started for a
		// notification or push gets this config back. The logging level is stored as its ordinal.
		edit.putString(PARAM_NAME_APP_ID, mAppId);
		edit.putString(PARAM_NAME_HASHSALT, mHashSalt);
		edit.putInt(PARAM_NAME_BACKGROUND_DRAWABLE_ID, mBackgroundDrawableId);
		edit.putString(PARAM_NAME_GCM_SENDER_ID, mGcmSenderId);
		edit.putString(PARAM_NAME_GCM_ACTIVITY_CLASS_NAME, mNotificationActivityClassName);
		edit.putInt(PARAM_NAME_GCM_ICON_ID, mNotificationIconId);
		edit.putInt(PARAM_NAME_GCM_TITLE_ID, mNotificationTitleId);
		edit.putString(PARAM_NAME_LOG_TAG, mLogTag);
		edit.putBoolean(PARAM_NAME_IS_DEBUG, mIsDebug);
		edit.putInt(PARAM_NAME_LOGGING_LEVEL, mLoggingLevel.ordinal());
		// commit writes synchronously, so the values are on disk before this method returns.
		edit.commit();
		NPLog.d("Platform", "NPConfig.saveToPreference");
	}
	
	public static NPConfig createNPConfigFromPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// The two-argument constructor is used, so the rebuilt config always gets the per-app
		// server URLs.
		NPConfig config = new NPConfig(pref.getString(PARAM_NAME_APP_ID, null),
				pref.getString(PARAM_NAME_HASHSALT, null));
		// setDebug runs before the stored level is applied, so a valid stored ordinal, passed
		// through setLoggingLevel, replaces the level setDebug derived.
		config.setBackgroundDrawableId(pref.getInt(PARAM_NAME_BACKGROUND_DRAWABLE_ID, 0))
			.setupGCM(pref.getString(PARAM_NAME_GCM_SENDER_ID, null),
					pref.getString(PARAM_NAME_GCM_ACTIVITY_CLASS_NAME, null),
					pref.getInt(PARAM_NAME_GCM_ICON_ID, 0),
					pref.getInt(PARAM_NAME_GCM_TITLE_ID, 0)
				)
			.setLogTag(pref.getString(PARAM_NAME_LOG_TAG, null))
			.setDebug(pref.getBoolean(PARAM_NAME_IS_DEBUG, false));
		ELOGGING_LEVEL[] loggingLevelList = ELOGGING_LEVEL.values();
		int loggingLevelIndex = pref.getInt(PARAM_NAME_LOGGING_LEVEL, 0);
		// An ordinal outside the enum's range is ignored, keeping the level that setDebug chose.
		if ((loggingLevelIndex >= 0) && (loggingLevelIndex < loggingLevelList.length)) {
			config.setLoggingLevel(loggingLevelList[loggingLevelIndex]);
		}
		
		// Primes the static user agent so the context-free getUserAgent() returns a value in a
		// process that started here.
		config.getUserAgent(context);
		
		return config;
	}

	// this is for cases such as running service standalone without developer
	// initialization NPConfig
	public static NPConfig sharedInstanceForService(Context context) {
		// The config already held by the platform is preferred; the stored copy is read only when
		// it returns null.
		NPConfig config = FenvimexPlatform.getConfig();
		if (config == null) {
			config = createNPConfigFromPreference(context);
		}
		return config;
	}

}
