package com.fenvimex.platform.api;

/**
 * Text helpers for API responses.
 */
public final class ApiUtilities {

	private ApiUtilities() {
	}

	/** The text without its line feeds (CR and LF). */
	public static String replaceLineFeed(String text) {
		return text.replaceAll("[\r\n]", "");
	}
}
