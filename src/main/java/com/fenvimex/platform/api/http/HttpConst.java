package com.fenvimex.platform.api.http;

/**
 * HTTP constants.
 */
public final class HttpConst {

	/** How a request's parameters are sent in a POST body. */
	public enum ParameterEncoding {
		FORM_URL_PARAMETER, JSON_PARAMETER
	}

	private HttpConst() {
	}
}
