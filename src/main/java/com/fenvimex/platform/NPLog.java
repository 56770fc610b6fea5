package com.fenvimex.platform;

import android.util.Log;

import com.fenvimex.platform.config.NPConfig;

/**
 * Platform log. Writes through android.util.Log under the config's log tag, at or above the
 * config's logging level; nothing is written while there is no config.
 */
public final class NPLog {

	private NPLog() {
	}

	public static void d(String tag, String message) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_DEBUG, Log.DEBUG, tag, message, null);
	}

	public static void d(String tag, String message, Throwable tr) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_DEBUG, Log.DEBUG, tag, message, tr);
	}

	public static void i(String tag, String message) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_INFO, Log.INFO, tag, message, null);
	}

	public static void w(String tag, String message) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_WARN, Log.WARN, tag, message, null);
	}

	public static void e(String tag, String message) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_ERROR, Log.ERROR, tag, message, null);
	}

	public static void e(String tag, String message, Throwable tr) {
		log(NPConfig.ELOGGING_LEVEL.ELOGGING_ERROR, Log.ERROR, tag, message, tr);
	}

	/** " (at class.method:line)" of the caller, for error messages. */
	public static String getMetaInfo() {
		return getMetaInfo(new Throwable());
	}

	/** " (at class.method:line)" of the place where the Throwable was made. */
	public static String getMetaInfo(Throwable tr) {
		StackTraceElement[] trace = tr.getStackTrace();
		// A Throwable made by getMetaInfo() itself has it on top: the caller is one frame below.
		int i = (trace.length > 1 && NPLog.class.getName().equals(trace[0].getClassName())) ? 1 : 0;
		if (trace.length <= i) {
			return "";
		}
		return " (at " + trace[i].getClassName() + "." + trace[i].getMethodName() + ":" + trace[i].getLineNumber() + ")";
	}

	private static void log(NPConfig.ELOGGING_LEVEL level, int priority, String tag, String message, Throwable tr) {
		NPConfig config = FenvimexPlatform.getConfig();
		if (config == null || level.ordinal() < config.getLoggingLevel().ordinal()) {
			return;
		}
		String text = "[" + tag + "] " + message;
		if (tr != null) {
			text += '\n' + Log.getStackTraceString(tr);
		}
		Log.println(priority, config.getLogTag(), text);
	}
}
