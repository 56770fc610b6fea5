package com.fenvimex.platform.social;

import java.util.List;

/**
 * {@link SocialManager.Listener} C++/Java インターフェイス<br>
 */
public class SocialManagerListenerNative implements SocialManager.Listener {
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onLoginCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode, com.fenvimex.platform.social.SocialManager.UserInfo)
     */
    @Override
    public native void onLoginCompleted(SocialManager snsManager, SocialManager.ResultCode result, SocialManager.UserInfo userInfo);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onLogoutCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode)
     */
    @Override
    public native void onLogoutCompleted(SocialManager snsManager, SocialManager.ResultCode result);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onUserInfoCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode, com.fenvimex.platform.social.SocialManager.UserInfo)
     */
    @Override
    public native void onUserInfoCompleted(SocialManager snsManager, SocialManager.ResultCode result, SocialManager.UserInfo userInfo);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onFriendListCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode, java.util.List)
     */
    @Override
    public native void onFriendListCompleted(SocialManager snsManager, SocialManager.ResultCode result, List<SocialManager.UserInfo> userInfo);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onPublishFeedCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode)
     */
    @Override
    public native void onPublishFeedCompleted(SocialManager snsManager, SocialManager.ResultCode result);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onInviteUserCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode, com.fenvimex.platform.social.SocialManager.InviteInfo)
     */
    @Override
    public native void onInviteUserCompleted(SocialManager snsManager, SocialManager.ResultCode result, SocialManager.InviteInfo inviteInfo);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onInviteListCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode, java.util.List)
     */
    @Override
    public native void onInviteListCompleted(SocialManager snsManager, SocialManager.ResultCode result, List<SocialManager.InviteInfo> inviteList);
    
    /* (非 Javadoc)
     * @see com.fenvimex.platform.social.SocialManager.Listener#onRemoveInviteCompleted(com.fenvimex.platform.social.SocialManager, com.fenvimex.platform.social.SocialManager.ResultCode)
     */
    @Override
    public native void onRemoveInviteCompleted(SocialManager snsManager, SocialManager.ResultCode result);
    
}
