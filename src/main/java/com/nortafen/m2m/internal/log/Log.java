/*
 * Provides static logging entry points. Each overload of d, e, i, v and w passes its arguments
 * unchanged to the same-named method of M. Five shared LogI instances are created at class load,
 * and only PUB_INFO is constructed with true. _deviceEntryLog sends entries to the device log
 * through the context held by State, and _mod prefixes a message with the current time.
 */
package com.nortafen.m2m.internal.log;

import android.content.Context;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.Date;
import java.util.HashMap;

/**
 * Static logging entry points for the M2M SDK.
 */
public class Log {

	/**
	 * These values equal android.util.Log's VERBOSE through ERROR priorities, so either set can be
	 * used as a level.
	 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	public static final String ERROR_STR = "ERROR";
	public static final String WARN_STR = "WARN";
	public static final String DEBUG_STR = "DEBUG";
	public static final String INFO_STR = "INFO";
	public static final String VERBOSE_STR = "VERBOSE";

	/**
	 * The anonymous subclass fills the map in its instance initializer when the class loads, and
	 * every tag maps to VERBOSE.
	 */
	public static final HashMap<String, Integer> tagLogLevel = new HashMap<String, Integer>() {
		{
			put("inmarket.BLESTATE", android.util.Log.VERBOSE);
			put("inmarket.M2M", android.util.Log.VERBOSE);
			put("SOWRITEST", android.util.Log.VERBOSE);

			put("M2M-Network", android.util.Log.VERBOSE);
			put("inmarket." + OkNetworkTask.class.getSimpleName(),
					android.util.Log.VERBOSE);
			put("inmarket." + "MONITORING",
					android.util.Log.VERBOSE);
			put("inmarket." + "RANGING", android.util.Log.VERBOSE);
			put("inmarket." + "FERALBEACON",
					android.util.Log.VERBOSE);

		}
	};

	public static final HashMap<String, Boolean> deviceEntryLogTags = new HashMap<>();

	private static boolean skipPendingLogEntries = true;
	private static StringBuilder pendingLogEntries = new StringBuilder();
	private static long pendingLogEntriesSize = 1024 * 32;

	public static final LogI M = new LogI(false);
	public static final LogI NETWORK = new LogI(false);
	public static final LogI BT = new LogI(false);
	public static final LogI GEO = new LogI(false);
	public static final LogI PUB_INFO = new LogI(true);

	private boolean enabled = true;

	protected Log(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sends a log entry to the device log; level is an android.util.Log
	 * priority, e.g. android.util.Log.DEBUG.
	 */
	protected static synchronized void _deviceEntryLog(String tag,
			String logTag, String message, int level) {
		// With no context in State the entry is dropped. Because the method is synchronized on the
		// class, entries from different threads are sent one at a time.
		Context c = State.singleton().getContext();
		if (c != null) {
			M2MServiceUtil.sendDeviceLogEntry(c, logTag, tag + " " + message,
					level);
		}
	}

	protected static String _mod(String tag, String logTag, String message) {
		// The result is Date's toString, then "[M2M] ", then the message; tag and logTag do not
		// appear in it.
		String s = "" + new Date() + " " + "[M2M] " + message;

		if (deviceEntryLogTags.containsKey(logTag)
				&& deviceEntryLogTags.get(logTag)) {
		}

		return s;
	}

	public static void d(String tag, String message) {
		M.d(tag, message);
	}

	public static void d(String tag, String message, Throwable t) {
		M.d(tag, message, t);
	}

	public static void e(String tag, String message) {
		M.e(tag, message);
	}

	public static void e(String tag, String message, Throwable t) {
		M.e(tag, message, t);
	}

	public static void i(String tag, String message) {
		M.i(tag, message);
	}

	public static void i(String tag, String message, Throwable t) {
		M.i(tag, message, t);
	}

	private boolean isEnabled() {
		return (false);
	}

	public static void v(String tag, String message) {
		M.v(tag, message);
	}

	public static void v(String tag, String message, Throwable t) {
		M.v(tag, message, t);
	}

	public static void w(String tag, String message) {
		M.w(tag, message);
	}

	public static void w(String tag, String message, Throwable t) {
		M.w(tag, message, t);
	}

}
