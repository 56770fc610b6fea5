package com.renren.mobile.rmsdk.photos;

import android.os.Bundle;

import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for the Renren SDK's photo upload from a file: its bytes ("photo") and caption are stored in the data's photos. */
public class UploadBinPhotoRequest extends RequestBase<UploadBinPhotoResponse> {
    private final File file;
    private String caption;

    private UploadBinPhotoRequest(File file) {
        this.file = file;
    }

    public static class Builder {
        private final UploadBinPhotoRequest request;

        public Builder(File file) {
            request = new UploadBinPhotoRequest(file);
        }

        public Builder setCaption(String caption) {
            request.caption = caption;
            return this;
        }

        public UploadBinPhotoRequest create() {
            return request;
        }
    }

    @Override
    public UploadBinPhotoResponse answer(BeanRequestImpl data, Bundle call) throws RRException {
        try {
            call.putByteArray("photo", Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RRException(e.toString());
        }
        call.putString("caption", caption);
        data.photos.add(call);
        return new UploadBinPhotoResponse();
    }
}
