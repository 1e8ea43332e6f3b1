// Stand-in for the location SDK: hands on Android's last known GPS location to the listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	// Rule for the period: the option's scan span in milliseconds, but never less than 1000
	// (no option, or a span under 1000, gives one tick a second).
	static final int MIN_SCAN_SPAN = 1000;

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			// Schedule the next tick first, so a listener that calls stop() cancels it.
			handler.postDelayed(this, scanSpan());
			BDLocation location = lastKnownLocation();
			if (location == null) {
				return;
			}
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(tick);
		started = true;
		handler.post(tick);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	private int scanSpan() {
		// The real SDK locates only once when the span is under 1000.
		if (option == null || option.getScanSpan() < MIN_SCAN_SPAN) {
			return MIN_SCAN_SPAN;
		}
		return option.getScanSpan();
	}

	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location location;
		try {
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
		if (location == null) {
			return null;
		}
		// The coordinate type in the option is ignored; the real SDK converts to it, but this
		// returns Android's raw coordinates.
		return new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
	}
}
