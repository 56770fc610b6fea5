package com.fenvimex.platform.config;

/**
 * Platform result codes and store types.
 */
public final class NPConst {

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR_SERVER = 1;
	public static final int RESULT_ERROR_CLIENT_INTERNAL = 2;
	public static final int RESULT_ERROR_TIMEOUT = 3;

	/** The store the app is sold in; name() goes into the user agent. */
	public enum StoreType {
		google_play, softbank, amazon
	}

	private NPConst() {
	}
}
