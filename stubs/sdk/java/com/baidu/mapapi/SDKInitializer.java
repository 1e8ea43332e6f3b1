// Stand-in for the map SDK: there is no native engine to set up, so initialising does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private SDKInitializer() {
	}

	public static void initialize(Context context) {
	}
}
