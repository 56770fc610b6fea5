package com.fenvimex.platform.api;

/**
 * The device's authentication as the platform server answered it on connect.
 */
public class DeviceAuth {

	public final String fenvimexId;

	DeviceAuth(String fenvimexId) {
		this.fenvimexId = fenvimexId;
	}
}
