/*
 * Wraps android.util.Log and checks CacheConsts.isCacheDebug on every call, so nothing is written
 * while it is false; the Throwable form logs the full stack trace as error text.
 */
package com.fentenex.imageload;

import android.util.Log;

/**
 * Log output of the library, written only while CacheConsts.isCacheDebug is true.
 */
class ImageLog {

	static void d(String tag, String msg) {
		if (CacheConsts.isCacheDebug) {
			Log.d(tag, msg);
		}
	}

	static void e(String tag, String msg) {
		if (CacheConsts.isCacheDebug) {
			Log.e(tag, msg);
		}
	}

	static void e(String tag, Throwable t) {
		if (CacheConsts.isCacheDebug) {
			Log.e(tag, Log.getStackTraceString(t));
		}
	}
}
