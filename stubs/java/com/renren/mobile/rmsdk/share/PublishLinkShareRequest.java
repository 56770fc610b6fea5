package com.renren.mobile.rmsdk.share;

import android.os.Bundle;

import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

/** Stand-in for the Renren SDK's link share request: stored in the data's shares. */
public class PublishLinkShareRequest extends RequestBase<PublishLinkShareResponse> {
    private final Bundle fields = new Bundle();

    public static class Builder {
        private final PublishLinkShareRequest request = new PublishLinkShareRequest();

        public Builder(String url, String title) {
            request.fields.putString("url", url);
            request.fields.putString("title", title);
        }

        public Builder setComment(String comment) {
            request.fields.putString("comment", comment);
            return this;
        }

        public Builder setDesc(String desc) {
            request.fields.putString("desc", desc);
            return this;
        }

        public Builder setThumbUrl(String thumbUrl) {
            request.fields.putString("thumb_url", thumbUrl);
            return this;
        }

        public PublishLinkShareRequest create() {
            return request;
        }
    }

    @Override
    public PublishLinkShareResponse answer(BeanRequestImpl data, Bundle call) {
        call.putAll(fields);
        data.shares.add(call);
        return new PublishLinkShareResponse();
    }
}
