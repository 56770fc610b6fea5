package com.renren.mobile.rmsdk.photos;

/** Stand-in for the Renren SDK's answer to an uploaded photo. */
public class UploadBinPhotoResponse {
}
