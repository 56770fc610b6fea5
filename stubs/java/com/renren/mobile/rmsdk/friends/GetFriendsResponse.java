package com.renren.mobile.rmsdk.friends;

/** Stand-in for the Renren SDK's answer to GetFriendsRequest: one page of friends. */
public class GetFriendsResponse {
    public static class FriendItem {
        private final long userId;
        private final String userName;

        public FriendItem(long userId, String userName) {
            this.userId = userId;
            this.userName = userName;
        }

        public long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }
    }

    private final FriendItem[] friends;

    public GetFriendsResponse(FriendItem[] friends) {
        this.friends = friends;
    }

    public FriendItem[] getFriends() {
        return friends;
    }
}
