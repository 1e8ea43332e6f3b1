// Stand-in for the map SDK: makes icons from drawable resource ids without loading any bitmap.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
