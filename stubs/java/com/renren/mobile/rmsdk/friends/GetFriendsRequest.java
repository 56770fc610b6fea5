package com.renren.mobile.rmsdk.friends;

import android.os.Bundle;

import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Renren SDK's friends request: one page of the sender's friends. */
public class GetFriendsRequest extends RequestBase<GetFriendsResponse> {
    private int page;
    private int pageSize;

    public static class Builder {
        private final GetFriendsRequest request = new GetFriendsRequest();

        public Builder setPage(int page) {
            request.page = page;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            request.pageSize = pageSize;
            return this;
        }

        public GetFriendsRequest create() {
            return request;
        }
    }

    @Override
    public GetFriendsResponse answer(BeanRequestImpl data, Bundle call) {
        List<Long> ids = data.friends.get(call.getLong("user_id"));
        if (ids == null) {
            ids = Collections.emptyList();
        }
        int first = Math.min((page - 1) * pageSize, ids.size());
        GetFriendsResponse.FriendItem[] items = new GetFriendsResponse.FriendItem[Math.min(page * pageSize, ids.size()) - first];
        for (int i = 0; i < items.length; i++) {
            long id = ids.get(first + i);
            items[i] = new GetFriendsResponse.FriendItem(id, data.users.get(id));
        }
        return new GetFriendsResponse(items);
    }
}
