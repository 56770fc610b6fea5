/*
 * Static entry points that let callers drive several social network services by an integer type
 * index, with results reported through SocialManager.Listener callbacks. initialize builds an
 * array indexed by SnsType ordinal and fills a slot only for each service whose key setting is
 * present in the config map. Every manager shares one SocialManagerListenerNative, whose callbacks
 * are native methods. Each later call looks up its slot and forwards to the manager; if initialize
 * has not run or the slot is empty, it reports RESULT_FAILURE with a null manager through the
 * shared listener instead (isLoggedIn just returns false). shutdown clears both fields, after
 * which calls take the failure path again.
 */
package com.fenvimex.platform.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.facebook.FacebookManager;
import com.fenvimex.platform.social.renren.RenrenManager;
import com.fenvimex.platform.social.twitter.TwitterManager;
import com.fenvimex.platform.social.weibo.WeiboManager;

import java.util.HashMap;

/**
 * SNS 機能の C++/Java Interface<br>
 */
public class SocialManagerInterface {
    
    /**
     * Indexed by SnsType.ordinal(), so the int type passed to every method must use the same
     * ordering. It is null before initialize and after shutdown, and a slot is null when that
     * service was not configured.
     */
    private static SocialManager[] m_snsManager = null;
    /**
     * Also the target of the failure callbacks. While it is null, the failure paths send no
     * callback at all, so the caller hears nothing.
     */
    private static SocialManager.Listener m_listener = null;
    
    /**
     * The config map is keyed by these constants' ordinals, so their order is part of the contract
     * with the caller; for example CONFIG_TWITTER_CONSUMER_KEY is read from key 2. Inserting or
     * reordering constants would shift every later key.
     */
    enum ConfigKey {
        CONFIG_FACEBOOK_APP_ID,
        CONFIG_FACEBOOK_LOGIN_BEHAVIOR,
        CONFIG_TWITTER_CONSUMER_KEY,
        CONFIG_TWITTER_CONSUMER_SECRET,
        CONFIG_TWITTER_CALLBACK,
        CONFIG_RENREN_API_KEY,
        CONFIG_RENREN_APP_SECRET,
        CONFIG_RENREN_APP_ID,
        CONFIG_RENREN_FROM_ID,
        CONFIG_WEIBO_CONSUMER_KEY,
        CONFIG_WEIBO_CONSUMER_SECRET,
        CONFIG_WEIBO_CALLBACK,
    }
    
    // initialize: SNS 共通の初期化
    public static void initialize(HashMap<Integer, String> config) {
        NPLog.d("Platform", config.toString());
        
        Activity activity = FenvimexPlatform.getActivity();
        GLSurfaceView glView = FenvimexPlatform.getGLView();
        // Returning here leaves both static fields as they were, which is null on a first call, so
        // every later call fails.
        if (activity == null) {
            NPLog.e("Platform", "SocialManagerInterface.initialize(): activity is not set.");
            return;
        }
        
        // 各 SNS の初期化
        m_snsManager = new SocialManager[SocialManager.SnsType.values().length];
        // One listener instance is shared by all managers and by the failure paths below.
        SocialManager.Listener listener = m_listener = new SocialManagerListenerNative();
        
        SocialManager manager = null;
        for (SocialManager.SnsType type : SocialManager.SnsType.values()) {
            // Reset on each pass so a service without its key setting does not store the previous
            // service's manager in its own slot.
            manager = null;
            switch (type) {
                case TYPE_FACEBOOK:
                    // Only the app id decides whether Facebook is set up. A missing login behavior
                    // selects the constructor without it.
                    if (config.containsKey(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal()) == true) {
                        String appId, loginBehavior;
                        appId = config.get(ConfigKey.CONFIG_FACEBOOK_APP_ID.ordinal());
                        loginBehavior = config.get(ConfigKey.CONFIG_FACEBOOK_LOGIN_BEHAVIOR.ordinal());
                        if (loginBehavior == null) {
                            manager = new FacebookManager(appId, activity);
                        } else {
                            manager = new FacebookManager(appId, loginBehavior, activity);
                        }
                    }
                    break;
                case TYPE_TWITTER:
                    // Only the consumer key is checked; a missing secret or callback is passed on
                    // as null.
                    if (config.containsKey(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal()) == true) {
                        String key, secret, callback;
                        key = config.get(ConfigKey.CONFIG_TWITTER_CONSUMER_KEY.ordinal());
                        secret = config.get(ConfigKey.CONFIG_TWITTER_CONSUMER_SECRET.ordinal());
                        callback = config.get(ConfigKey.CONFIG_TWITTER_CALLBACK.ordinal());
                        manager = new TwitterManager(key, secret, callback, activity);
                    }
                    break;
                case TYPE_RENREN:
                    if (config.containsKey(ConfigKey.CONFIG_RENREN_API_KEY.ordinal()) == true) {
                        String apiKey, appSecret, appId;
                        String fromid;
                        int _fromId;
                        apiKey = config.get(ConfigKey.CONFIG_RENREN_API_KEY.ordinal());
                        appSecret = config.get(ConfigKey.CONFIG_RENREN_APP_SECRET.ordinal());
                        appId = config.get(ConfigKey.CONFIG_RENREN_APP_ID.ordinal());
                        fromid = config.get(ConfigKey.CONFIG_RENREN_FROM_ID.ordinal());
                        // The from id is parsed as a decimal int and used only when positive. For
                        // example, "12" gives 12 and the five-argument constructor, while "0" or
                        // "-1" falls back to the constructor without it. Text that is not a number
                        // throws NumberFormatException out of initialize.
                        if (fromid != null) {
                            _fromId = Integer.parseInt(fromid);
                            if (_fromId > 0) {
                                manager = new RenrenManager(apiKey, appSecret, appId, _fromId, activity);
                            } else {
                                manager = new RenrenManager(apiKey, appSecret, appId, activity);
                            }
                        } else {
                            manager = new RenrenManager(apiKey, appSecret, appId, activity);
                        }
                    }
                    break;
                case TYPE_WEIBO:
                    // As with Twitter, only the consumer key is required; the secret and callback
                    // may be null.
                    if (config.containsKey(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal()) == true) {
                        String key, secret, callback;
                        key = config.get(ConfigKey.CONFIG_WEIBO_CONSUMER_KEY.ordinal());
                        secret = config.get(ConfigKey.CONFIG_WEIBO_CONSUMER_SECRET.ordinal());
                        callback = config.get(ConfigKey.CONFIG_WEIBO_CALLBACK.ordinal());
                        manager = new WeiboManager(key, secret, callback, activity);
                        manager.setListener(listener, glView);
                    }
                    break;
                default:
                    break;
            }
            
            // Each manager is stored at its type's ordinal, which is the same index the forwarding
            // methods read with their int argument.
            if (manager != null) {
                manager.setListener(listener, glView);
                m_snsManager[type.ordinal()] = manager;
            }
        }
    }

    // shutdown: SNS 共通の終了処理
    public static void shutdown() {
        // Only the references are dropped; the managers receive no call of their own here.
        m_snsManager = null;
        m_listener = null;
    }

    // login: login 処理
    public static void login(int type) {
        // type is used directly as an array index, so a value outside the array's range throws
        // ArrayIndexOutOfBoundsException rather than reporting failure. On failure, the manager
        // and user info arguments are null.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].login();
        } else {
            if (m_listener != null) {
                m_listener.onLoginCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    
    // logout: logout 処理
    public static void logout(int type) {
        // On failure, the logout callback carries a null manager and RESULT_FAILURE.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].logout();
        } else {
            if (m_listener != null) {
                m_listener.onLogoutCompleted(null, SocialManager.ResultCode.RESULT_FAILURE); 
            }
        }
    }
    // isLoggedIn: isLoggedIn処理
    public static boolean isLoggedIn(int type) {
        // No callback is made on either path; an unset service simply reads as logged out.
        if (m_snsManager != null && m_snsManager[type] != null) {
            return m_snsManager[type].isLoggedIn();
        } else {
            return false;
        }
    }
    // requestUserInfo: request自分のユーザ情報取得
    public static void requestUserInfo(int type) {
        // The failure callback passes null user info, so native handlers must accept a null result
        // object.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].requestUserInfo();
        } else {
            if (m_listener != null) {
                m_listener.onUserInfoCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    // requestFriendList: requestFriendList処理
    public static void requestFriendList(int type) {
        // Failure reports a null friend list rather than an empty one.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].requestFriendList();
        } else {
            if (m_listener != null) {
                m_listener.onFriendListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    // requestFriendList: requestFriendList処理 (ゲーム利用者の友人)
    public static void requestFriendList(int type, boolean isAppUser) {
        // Same as the overload above, but isAppUser is forwarded to choose which friends the
        // manager asks for.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].requestFriendList(isAppUser);
        } else {
            if (m_listener != null) {
                m_listener.onFriendListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    // publishFeed: publishFeed処理
    public static void publishFeed(int type, String message, String name, String iconUrl, String caption, String description, String link) {
        // All six feed fields are forwarded unchanged; any of them may be null as far as this
        // method is concerned.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].publishFeed(message, name, iconUrl, caption, description, link);
        } else {
            if (m_listener != null) {
                m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE); 
            }
        }
    }
    // publishFeed: publishFeed処理 (テキストメッセージ)
    public static void publishFeed(int type, String message) {
        // Text-only variant; failure is reported the same way as for the full feed.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].publishFeed(message);
        } else {
            if (m_listener != null) {
                m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE); 
            }
        }
    }
    // publishFeedImage: publishFeed処理 (テキストメッセージ + 画像)
    public static void publishFeedImage(int type, String message) {
        // Needs an image already stored through SocialManager's static publish image. Without one,
        // failure is reported even when the service is configured, and the manager is never
        // called.
        if (m_snsManager != null && m_snsManager[type] != null && SocialManager.getPublishImage() != null) {
            m_snsManager[type].publishFeed(message, SocialManager.getPublishImage());
        } else {
            if (m_listener != null) {
                m_listener.onPublishFeedCompleted(null, SocialManager.ResultCode.RESULT_FAILURE); 
            }
        }
    }
    // inviteUser: inviteUser処理
    public static void inviteUser(int type, String message, String to) {
        // The message and recipient are forwarded as given; failure reports null invite info.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].inviteUser(message, to);
        } else {
            if (m_listener != null) {
                m_listener.onInviteUserCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    // requestInviteList: requestInviteList処理
    public static void requestInviteList(int type) {
        // Failure reports a null invite list rather than an empty one.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].requestInviteList();
        } else {
            if (m_listener != null) {
                m_listener.onInviteListCompleted(null, SocialManager.ResultCode.RESULT_FAILURE, null); 
            }
        }
    }
    // removeInvite: removeInvite処理
    public static void removeInvite(int type, String id) {
        // The invite id is forwarded unchecked; the failure callback has no payload beyond
        // RESULT_FAILURE.
        if (m_snsManager != null && m_snsManager[type] != null) {
            m_snsManager[type].removeInvite(id);
        } else {
            if (m_listener != null) {
                m_listener.onRemoveInviteCompleted(null, SocialManager.ResultCode.RESULT_FAILURE); 
            }
        }
    }
}
