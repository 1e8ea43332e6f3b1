// Stand-in for the map SDK: a change to the map status, either a whole new MapStatus or a new target.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final MapStatus mapStatus;
	final LatLng target;

	MapStatusUpdate(MapStatus mapStatus, LatLng target) {
		this.mapStatus = mapStatus;
		this.target = target;
	}
}
