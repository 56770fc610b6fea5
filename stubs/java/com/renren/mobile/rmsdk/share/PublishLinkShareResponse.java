package com.renren.mobile.rmsdk.share;

/** Stand-in for the Renren SDK's answer to a published link share. */
public class PublishLinkShareResponse {
}
