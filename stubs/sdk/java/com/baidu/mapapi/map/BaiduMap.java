// Stand-in for the map SDK: keeps the map's state, draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	// Zoom used when the map is moved to a LatLng before any MapStatus was set.
	static final float DEFAULT_ZOOM = 12f;

	private final List<Marker> markers = new ArrayList<Marker>();
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;
	private MapStatus mapStatus;
	private OnMapClickListener onMapClickListener;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	BaiduMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	// A new MapStatus replaces the current one; a new LatLng moves the target and keeps the zoom.
	// An update with a null LatLng (nothing to move to) leaves the status as it is.
	public void setMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		if (update.mapStatus != null) {
			mapStatus = update.mapStatus;
		} else if (update.target != null) {
			float zoom = mapStatus != null ? mapStatus.zoom : DEFAULT_ZOOM;
			mapStatus = new MapStatus(update.target, zoom);
		}
	}

	public Marker addOverlay(OverlayOptions options) {
		// The real SDK also accepts other overlay kinds; this stub throws on them.
		if (!(options instanceof MarkerOptions)) {
			throw new IllegalArgumentException("only MarkerOptions are supported");
		}
		MarkerOptions markerOptions = (MarkerOptions) options;
		Marker marker = new Marker(markerOptions.getPosition(), markerOptions.getIcon(), markerOptions.getZIndex());
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}
}
