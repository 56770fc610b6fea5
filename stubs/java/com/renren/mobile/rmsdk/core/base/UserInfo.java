package com.renren.mobile.rmsdk.core.base;

/** Stand-in for the Renren SDK's signed-in user: id, name, access token and its lifetime in seconds. */
public class UserInfo {
    private final long userId;
    private final String userName;
    private final String accessToken;
    private final long expiredIn;

    public UserInfo(long userId, String userName, String accessToken, long expiredIn) {
        this.userId = userId;
        this.userName = userName;
        this.accessToken = accessToken;
        this.expiredIn = expiredIn;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiredIn() {
        return expiredIn;
    }
}
