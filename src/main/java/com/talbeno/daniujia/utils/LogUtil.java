/*
 * Passes messages to android.util.Log only while Config.DEBUG is true. The Throwable form logs the
 * message with its stack trace.
 */
package com.talbeno.daniujia.utils;

import android.util.Log;

import com.talbeno.daniujia.Config;

/**
 * 日志, printed only when Config.DEBUG is set.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (Config.DEBUG) Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Config.DEBUG) Log.e(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		if (Config.DEBUG) Log.e(tag, tr.getMessage(), tr);
	}
}
