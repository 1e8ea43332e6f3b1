/*
 * Shows one waybill's delivery point and the device's own position on a Baidu map, with the
 * straight-line distance between them. Two asynchronous sources feed it: location callbacks,
 * started in onResume and stopped in onPause, write the device coordinates, and a geocoding POST
 * of the current waybill's address writes the item coordinates and drops a marker. Each location
 * fix runs ResetData, which redraws the location layer and shows the distance once both points are
 * known. The coordinates are static fields, and (0,0) means "not known yet".
 */
package com.chinaums.dhjt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ItemMapActivity extends BaseActivity {
	MapView _mapView = null;
	BaiduMap _map = null;
	/**
	 * Static, so the last device fix remains after this activity is closed. A value of 0 together
	 * with latitude 0 is treated as "no fix".
	 */
	static double longitude = 0;// 经度
	static double latitude = 0;// 纬度
	/**
	 * Reset to 0 in onCreate, so a previous waybill's point is not used before the new geocode
	 * result arrives.
	 */
	static double longitudeItem = 0;// 运单点经度
	static double latitudeItem = 0;// 运单点纬度
	/**
	 * Mean Earth radius in kilometres, used by getDistance.
	 */
	static final double Earth_R = 6371.229;// 地球半径为km
	LocationClient _locationClient = null;
	BDLocationListener _myListener = new MyLocationListener();
	Button _back;
	TextView distance;// 距离
	BDLocation _location = null;
	/**
	 * Lets showMyLocation centre and zoom the map only on the first fix, so later fixes do not
	 * pull the view back while the user pans.
	 */
	boolean firstLocation = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK is initialized before setContentView inflates the layout that holds
		// the MapView.
		SDKInitializer.initialize(getApplicationContext());
		// 运单点位置随每次打开重新获取
		latitudeItem = 0;
		longitudeItem = 0;
		_locationClient = new LocationClient(getApplicationContext());
		_locationClient.registerLocationListener(_myListener);
		setContentView(R.layout.activity_item_map);
		_mapView = (MapView) findViewById(R.id.bmapView);
		findAndInitViews();
	}

	/**
	 * Sets up the client that onResume starts: GPS on, Baidu bd09ll coordinates, and a fix
	 * requested every 1000 ms, so ResetData runs about once a second while the screen is visible.
	 */
	private void initMyLocation() {
		_locationClient = new LocationClient(this);// 创建定位服务客户端
		_myListener = new MyLocationListener();// 注册监听定位
		_locationClient.registerLocationListener(_myListener);
		LocationClientOption option = new LocationClientOption();// 设置参数
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型为bd09ll
		option.setScanSpan(1000);// 每隔1s定位一次
		_locationClient.setLocOption(option);
	}

	private void showMyLocation() {
		// 显示定位
		try {
			// Until the first non-null fix sets both coordinates, nothing is drawn. _location is
			// assigned in the same callback that sets them.
			if (longitude == 0 && latitude == 0)
				return;
			_map.setMyLocationEnabled(true);// 开启定位图层
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder().accuracy(_location.getRadius()).direction(100).latitude(_location.getLatitude())
					.longitude(_location.getLongitude()).build(); // 设置定位数据
			_map.setMyLocationData(locData);
			// 设置定位图层的配置(定位模式，是否允许方向信息，用户自定义定位图标)
			BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked);
			MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
			MyLocationConfiguration config = new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker);
			_map.setMyLocationConfigeration(config);
			if (firstLocation) {
				// 设置地图中心点，缩放级别
				LatLng cenpt = new LatLng(latitude, longitude);
				MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(18).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
				_map.setMapStatus(mMapStatusUpdate);
				firstLocation = false;
			}

		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	// 地图上显示我的位置的监听者
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				_location = location;
				MyLog.d("定位成功", "longt=" + longitude + ",lat=" + latitude);
				ResetData();// 数据重置
			}
		}

	}

	/**
	 * The geocode request is sent once, when the screen is created. If reading the current
	 * message's "address" throws, the distance text shows an error, no request is sent, and the
	 * item point stays (0,0).
	 */
	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		distance = (TextView) findViewById(R.id.distance);
		distance.setText("定位中...");
		_map = _mapView.getMap();
		_map.setMyLocationEnabled(true);
		initMyLocation();
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("key", "1234"));
			params.add(new BasicNameValuePair("src.mid", GlobalData._shopID_for_mpos));
			params.add(new BasicNameValuePair("src.wid", GlobalData._currentItemID));
			params.add(new BasicNameValuePair("src.systemName", "bd09"));
			params.add(new BasicNameValuePair("src.address", GlobalData._currentMessage.getString("address"))); // 地址信息，不同的条目是不同的
			new HttpAsyncConnection().post(GlobalData.GeoUrlBase, params, geoCallbackListener);
		} catch (Exception e) {
			distance.setText("运单位置获取错误");
			MyLog.log(e);
		}
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ItemMapActivity.this.finish();
			}
		});
	}

	HttpAsyncConnection.CallbackListener geoCallbackListener = new HttpAsyncConnection.CallbackListener() {
		@Override
		public void callBack(String result) {
			// 距离显示已停用，由ResetData负责
			boolean showDistance = false;
			try {
				String orderNo = GlobalData._currentItemID;
				MyLog.d("geoCallback", result);
				JSONObject resultObj = new JSONObject(result);
				// Both fields must exist in the response, or getString throws and the catch shows
				// an error text. An empty string means no geocode result, so no marker is added.
				String latitude = resultObj.getString("latitude");
				String longitude = resultObj.getString("longitude");

				// 在地图上弹出点
				if (!"".equals(latitude) && !"".equals(longitude)) {
					// These coordinates feed the distance shown by the next location callback
					// through ResetData.
					latitudeItem = Double.parseDouble(latitude);
					longitudeItem = Double.parseDouble(longitude);
					MyLog.d("geoCallback", "orderNo=" + orderNo + ",latitude=" + latitudeItem + ",longitude=" + longitudeItem);
					BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.maker);
					MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

					LatLng latLng = new LatLng(latitudeItem, longitudeItem);
					OverlayOptions overlayOptions = new MarkerOptions().position(latLng).icon(mCurrentMarker).zIndex(5);
					Marker marker = (Marker) (_map.addOverlay(overlayOptions));
				}

				// 距离显示
				if (showDistance) {
					if (!"".equals(latitude) && !"".equals(longitude)) {
						if (TaskListMapActivity.longitude == 0 && TaskListMapActivity.latitude == 0) {
							distance.setText("定位中...");

						} else {
							double dis = getDistance(TaskListMapActivity.longitude, TaskListMapActivity.latitude, longitudeItem, latitudeItem);
							distance.setText(new DecimalFormat("0.000").format(dis) + "公里");
							MyLog.d("geoCallback", "distance=" + dis + "公里");
						}
					} else {
						distance.setText("运单位置获取失败");
					}
				}

			} catch (Exception e) {
				distance.setText("运单位置获取错误");
				MyLog.log(e);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The MapView lifecycle follows the activity's: resume, pause and destroy are each passed
		// on.
		_mapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only between onResume and onPause.
		_locationClient.start();
		_mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_locationClient.stop();
		_mapView.onPause();
	}

	// 本地更新了定位数据，进行处理
	private void ResetData() {
		// The "still loading" text replaces only the initial "定位中..." text, so a shown distance or
		// error is never overwritten by it.
		showMyLocation();
		if (latitudeItem == 0 && longitudeItem == 0) {
			if ("定位中...".equals(distance.getText().toString())) {
				distance.setText("运单位置获取中...");
			}
		} else {
			// For example, 1.23456 km is shown as "1.235公里".
			double dis = getDistance(longitude, latitude, longitudeItem, latitudeItem);
			distance.setText(new DecimalFormat("0.000").format(dis) + "公里");
			MyLog.d("geoCallback", "distance=" + dis + "公里");
		}
	}

	// 获取两点只见的距离
	public static double getDistance(double longt1, double lat1, double longt2, double lat2) {
		// Flat-earth approximation that treats the area between the points as a plane, which works
		// for short distances.
		double x, y, out;
		double PI = Math.PI;
		// East-west kilometres, scaled by the cosine of the mean latitude. For example, 0.01° of
		// longitude at 30° latitude gives about 111.2 × 0.866 × 0.01 ≈ 0.963 km.
		x = (longt2 - longt1) * PI * Earth_R * Math.cos(((lat1 + lat2) / 2) * PI / 180) / 180;
		y = (lat2 - lat1) * PI * Earth_R / 180;
		// The result is the straight-line length in kilometres. For example, 0.01° of latitude
		// alone gives about 1.112 km.
		out = Math.hypot(x, y);
		return out;
	}

	/**
	 * 向地图添加Marker点
	 * 
	 * @param data
	 */
	public void addInfosOverlay(List<TaskData> data) {
		// Clears every overlay, including any waybill marker, before drawing the list. Each marker
		// carries its TaskData in a Bundle under "info".
		_map.clear();
		LatLng latLng = null;
		Marker marker = null;
		OverlayOptions options;
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.maker);

		for (TaskData info : data) {
			if (info.latitude == 0 && info.longitude == 0) {
				continue; // 位置尚未获取
			}
			// 位置
			latLng = new LatLng(info.latitude, info.longitude);
			// 图标
			options = new MarkerOptions().position(latLng).icon(mCurrentMarker).zIndex(5);
			marker = (Marker) (_map.addOverlay(options));
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", info);
			marker.setExtraInfo(bundle);
		}
		// Moves the map to the last placed marker. If every entry was (0,0), the view stays where
		// it is.
		if (latLng != null) {
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
			_map.setMapStatus(u);
		}
	}
}
