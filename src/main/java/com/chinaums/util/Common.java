/*
 * Turns a Bundle into one key=value line per key, logs the text and returns it; a null bundle
 * yields and logs an empty string.
 */
package com.chinaums.util;

import android.os.Bundle;

public class Common {

	/**
	 * 把Bundle的内容转为 key=value 文本，并写入日志
	 */
	public static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				sb.append(key).append('=').append(bundle.get(key)).append('\n');
			}
		}
		MyLog.d("Bundle", sb.toString());
		return sb.toString();
	}
}
