package com.renvinor.log;

/**
 * Library logging through android.util.Log under one tag.
 */
public class Log {
	public static final String TAG = "renvinor";

	/**
	 * No instances; only static methods.
	 */
	private Log() {
	}

	public static void debug(String message) {
		// Every message goes at debug level under TAG.
		android.util.Log.d(TAG, message);
	}
}
