// Stand-in for the map SDK: base of the options that describe something added to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	OverlayOptions() {
	}
}
