package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Session. Opening and asking for new permissions start the login
 * screen (LoginActivity, the host's part) for result; onActivityResult takes its answer, changes
 * the state and reports it to the callback given when opening, which stays registered.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static Session sActive;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static final class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;
        private SessionLoginBehavior behavior;
        private List<String> permissions;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            this.behavior = behavior;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;
        private SessionLoginBehavior behavior;
        private SessionDefaultAudience audience;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
            this.behavior = behavior;
            return this;
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            this.audience = audience;
            return this;
        }
    }

    private final String applicationId;
    private String userId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final List<String> permissions = new ArrayList<String>();
    private StatusCallback callback;
    /** The permissions on the login screen while it is shown. */
    private List<String> asked;
    private Bundle authorizationBundle;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActive;
    }

    public static void setActiveSession(Session session) {
        sActive = session;
    }

    public void openForRead(OpenRequest request) {
        callback = request.callback;
        state = SessionState.OPENING;
        // No state check here; the SDK throws UnsupportedOperationException when opening a session
        // that is already open.
        authorize(request.activity, request.permissions, request.behavior, null);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // The SDK throws UnsupportedOperationException when new permissions are asked for on a
        // session that is not open; this stub starts the login screen anyway.
        authorize(request.activity, request.permissions, request.behavior, request.audience);
    }

    private void authorize(Activity activity, List<String> permissions, SessionLoginBehavior behavior, SessionDefaultAudience audience) {
        asked = permissions;
        Intent intent = new Intent(activity, LoginActivity.class).putExtra("application_id", applicationId)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions))
                .putExtra("login_behavior", behavior).putExtra("default_audience", audience);
        // Always starts LoginActivity, whatever the login behavior; the SDK may use the Facebook
        // app or a web dialog instead.
        activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    /** Takes the login screen's answer; false for any other result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || asked == null) {
            return false;
        }
        authorizationBundle = data == null ? null : data.getExtras();
        Exception exception = null;
        if (resultCode == Activity.RESULT_OK) {
            if (state == SessionState.OPENING) {
                userId = data.getStringExtra("user_id");
                accessToken = UUID.randomUUID().toString();
                expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
                state = SessionState.OPENED;
            } else {
                state = SessionState.OPENED_TOKEN_UPDATED;
            }
            permissions.addAll(asked);
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                exception = new FacebookOperationCanceledException("login canceled");
            } else {
                exception = new FacebookAuthorizationException("login failed: " + resultCode);
            }
            if (state == SessionState.OPENING) {
                state = SessionState.CLOSED_LOGIN_FAILED;
            }
        }
        asked = null;
        // The callback runs at once on the calling thread; the SDK posts state changes through a
        // Handler.
        callback.call(this, state, exception);
        return true;
    }

    public void closeAndClearTokenInformation() {
        userId = null;
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        state = SessionState.CLOSED;
        // The SDK also clears its token cache here; this stub only resets its own fields.
        callback.call(this, state, null);
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The signed-in user, whom "me" names in requests (the stand-in's own). */
    public String getUserId() {
        return userId;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public Bundle getAuthorizationBundle() {
        return authorizationBundle;
    }
}
