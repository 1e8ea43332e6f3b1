// Stand-in for the map SDK: a point of interest on the map; nothing is needed inside.
package com.baidu.mapapi.map;

public class MapPoi {
}
