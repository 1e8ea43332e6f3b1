package com.chinaums.util;

import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences. sp must be assigned before any getter or setter is
 * called.
 */
public class ManualReplacement {

	public static SharedPreferences sp = null;

	public static SharedPreferences getReplacementContent() {
		// Returns null while sp is unset, so every accessor below then throws
		// NullPointerException.
		if (sp == null) {
			return null;
		}
		return sp;
	}
	
	public static String GetStringValue(String key) {
		// A missing key yields "".
		return getReplacementContent().getString(key,"");
	}

	public static void SetStringValue(String key, String value) {
		SharedPreferences.Editor sp = getReplacementContent().edit();
		sp.putString(key, value);
		// commit writes synchronously on the calling thread.
		sp.commit();
	}
	
	public static int GetIntValue(String key) {
		// A missing key yields 0.
		return getReplacementContent().getInt(key,0);
	}
	
	public static void SetIntValue(String key, int value) {
		SharedPreferences.Editor sp = getReplacementContent().edit();
		sp.putInt(key,value);
		sp.commit();
	}

}
