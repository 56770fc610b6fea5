package com.fenvimex.platform;

import com.fenvimex.platform.api.DeviceAuth;

/**
 * Forwards every `FenvimexPlatform.Listener` callback straight to native code; when `initialize`
 * was given a GL view, these calls arrive on the GL thread.
 */
public class FenvimexPlatformListenerNative implements FenvimexPlatform.Listener 
{
	@Override
	public native void onDashboardClosed();
	
	@Override
	public native void onDashboardOpened(int result);

	@Override
	public native void onLoggedOut();

	@Override
	public native void onConnect(int result, DeviceAuth auth);
}
