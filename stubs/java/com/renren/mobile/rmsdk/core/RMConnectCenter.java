/*
 * Keeps the signed-in user in a volatile field that onActivityResult fills, with a random token
 * and a fixed 30-day lifetime, and logout clears. request reads that user once, then answers under
 * a lock on the BeanRequestImpl and calls the listener on its new thread, giving an RRException
 * when no user was signed in; setBeanRequestImpl must come before both, as each locks on that
 * object.
 */
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.util.UUID;

/**
 * Stand-in for the Renren SDK's connect center. login starts the login screen (LoginActivity, the
 * host's part) for result and onActivityResult takes its answer; requests of the signed-in user
 * are answered on a background thread from the in-memory data of the BeanRequestImpl set here.
 */
public class RMConnectCenter {
    public static final int LOGIN_REQUEST_CODE = 0x7272;
    private static final long TOKEN_LIFETIME_S = 30L * 24 * 60 * 60;
    private static RMConnectCenter sInstance;

    public interface AuthVerifyListener {
        void onAuthVerifySuccess();

        void onAuthVerifyFailed();
    }

    public interface LoginListener {
        void onLoginCanceled();

        void onLoginSuccess();
    }

    private String apiKey;
    private String appId;
    private AuthVerifyListener authVerifyListener;
    private LoginListener loginListener;
    private BeanRequestImpl beanRequest;
    private volatile UserInfo userInfo;

    public static synchronized RMConnectCenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RMConnectCenter();
        }
        return sInstance;
    }

    public void setClientInfo(String apiKey, String secret, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Nothing to take over: the stand-in is never started by the Renren app with a login. */
    public void initFromLauncher(Activity activity) {
    }

    public void setAuthVerifyListener(AuthVerifyListener listener) {
        authVerifyListener = listener;
    }

    public void setBeanRequestImpl(BeanRequestImpl beanRequest) {
        this.beanRequest = beanRequest;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void login(Activity activity) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class).putExtra("api_key", apiKey)
                .putExtra("app_id", appId), LOGIN_REQUEST_CODE);
    }

    /** Takes the login screen's answer; false for any other result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            long id = data.getLongExtra("user_id", 0);
            synchronized (beanRequest) {
                userInfo = new UserInfo(id, beanRequest.users.get(id), UUID.randomUUID().toString(), TOKEN_LIFETIME_S);
            }
            authVerifyListener.onAuthVerifySuccess();
            loginListener.onLoginSuccess();
        } else {
            loginListener.onLoginCanceled();
        }
        return true;
    }

    public void logout() {
        userInfo = null;
    }

    public boolean hasLogin() {
        return userInfo != null;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public <T> void request(final RequestBase<T> request, final ResponseListener<T> listener) {
        final UserInfo user = userInfo;
        final Bundle call = new Bundle();
        call.putInt("from", EnvironmentUtil.getInstance(null).getFrom());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T response;
                try {
                    if (user == null) {
                        throw new RRException("not logged in");
                    }
                    call.putLong("user_id", user.getUserId());
                    synchronized (beanRequest) {
                        response = request.answer(beanRequest, call);
                    }
                } catch (RRException e) {
                    listener.onRRException(e);
                    return;
                }
                listener.onComplete(response);
            }
        }).start();
    }
}
