/*
 * Static helpers that read and write string and int values through the shared sp field. sp must be
 * assigned before any call, or every call throws a NullPointerException. A missing string reads as
 * "" and a missing int as 0, and each write is committed synchronously.
 */
package com.chinaums.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	public static SharedPreferences sp = null;

	public static SharedPreferences getSharedPreferences() {
		return sp;
	}
	
	public static String GetStringValue(String key) {
		return getSharedPreferences().getString(key,"");
	}

	public static void SetStringValue(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static int GetIntValue(String key) {
		return getSharedPreferences().getInt(key,0);
	}
	
	public static void SetIntValue(String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(key,value);
		editor.commit();
	}

}
