package com.normetix.utils;

/**
 * Logging entry point of the app's shared code.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
