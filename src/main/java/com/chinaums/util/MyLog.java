/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text "null",
 * and exceptions are logged under the fixed DHJT tag together with their stack trace.
 */
package com.chinaums.util;

import android.util.Log;

/**
 * 日志输出
 */
public class MyLog {

	private static final String TAG = "DHJT";

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 输出异常及其调用栈
	 */
	public static void log(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
