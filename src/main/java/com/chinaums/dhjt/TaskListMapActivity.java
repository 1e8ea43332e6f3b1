/*
 * Shows the shared task lists on a Baidu map and in a list of order numbers, with each order's
 * distance from the device. onCreate initialises the map SDK and wires a map tap to toggle the
 * list. Then findAndInitViews fills _data, draws markers for orders that already have coordinates
 * and starts a chain of geocoding posts, one order at a time, through geoCallbackListener. That
 * callback stores the returned coordinates on the TaskData, adds a marker and fills in the row's
 * distance. Location fixes arrive in MyLocationListener, which updates the static device position
 * and recomputes distances through ResetData.
 */
package com.chinaums.dhjt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TaskListMapActivity extends BaseActivity {
	MapView _mapView = null;
	BaiduMap _map = null;
	Button _back;
	LinearLayout _task_all_line;
	LinearLayout _task_finished_line;
	LinearLayout _task_unfinished_line;
	TextView _task_all;
	TextView _task_finished;
	TextView _task_unfinished;
	ListView _listView;
	SimpleAdapter _adapter;
	LocationClient _locationClient = null;
	/**
	 * Last known device position, kept static so it outlives this activity. A value of 0 for both
	 * means no fix has arrived yet, and the distance code then shows a locating message.
	 */
	static double longitude = 0f;
	static double latitude = 0f;
	BDLocationListener _myListener = new MyLocationListener();

	ArrayList<HashMap<String, String>> _data = new ArrayList<HashMap<String, String>>();
	/**
	 * Mean Earth radius in kilometres, so getDistance returns kilometres.
	 */
	static final double Earth_R = 6371.229;
	/**
	 * Latest fix from MyLocationListener; showMyLocation reads its accuracy radius and
	 * coordinates.
	 */
	BDLocation _location = null;
	/**
	 * Index into GlobalData._taskData_all of the order whose geocoding request is in flight. The
	 * first request and each callback share it.
	 */
	int _currentIndex = 0;
    /**
     * Cleared after the map is first centred on the device, so later fixes move the location dot
     * without moving the view.
     */
    boolean firstLocation=true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK is initialised before the layout containing the MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		_locationClient = new LocationClient(getApplicationContext());
		_locationClient.registerLocationListener(_myListener); 
		setContentView(R.layout.activity_task_list_map);
		_mapView = (MapView) findViewById(R.id.bmapView);
		_map = _mapView.getMap();
		
		// Tapping the map shows or hides the order list. A tap on a point of interest is consumed
		// and does nothing else.
		BaiduMap.OnMapClickListener listener = new BaiduMap.OnMapClickListener() {  
            /**  
             * 地图单击事件回调函数  
             * @param point 点击的地理坐标  
             */  
            public void onMapClick(LatLng point) {  
            	int vv = _listView.getVisibility();
            	if(vv==View.VISIBLE)
            	{
            		_listView.setVisibility(View.GONE);
            	}
            	else
            	{
            		_listView.setVisibility(View.VISIBLE);
            	}
            }  
            /**  
             * 地图内 Poi 单击事件回调函数  
             * @param poi 点击的 poi 信息  
             */  
            public boolean onMapPoiClick(MapPoi poi) {  
                return true;  
            }  
        };   
        _map.setOnMapClickListener(listener);
		findAndInitViews();

	}

	/**
	 * Builds one row per order with its number, address and a distance text. The text is a
	 * locating message while the device position is 0,0, and a waiting message while the order has
	 * no coordinates. Otherwise it is the distance with three decimals plus a kilometre unit, so
	 * 0.8518 km becomes 0.852. Any exception is logged, and the rows built so far stay in the
	 * list.
	 */
	void setData(ArrayList<TaskData> data)
	{
		try {
			_data.clear();
			for (int i = 0; i < data.size(); i++) {
				HashMap<String, String> item = new HashMap<String, String>();
				TaskData taskData = data.get(i);
				item.put("order_id", taskData.orderno);
				if(longitude==0&&latitude==0)
				{
					item.put("distance", "定位中...");
				}
				else
				{
					if (taskData.longitude == 0 && taskData.latitude == 0) {
						item.put("distance", "运单位置获取中...");
					} else {
						double distance = getDistance(longitude, latitude, taskData.longitude, taskData.latitude);
						DecimalFormat df = new DecimalFormat("0.000");
						item.put("distance", df.format(distance) + "公里");
					}
				}
				item.put("address", data.get(i).address);
				_data.add(item);
			}
		} catch (Exception err) {
			MyLog.log(err);
		}
	}
	/**
	 * Requests GPS-enabled fixes in bd09ll coordinates every 1000 ms. The client delivers fixes
	 * only between start in onResume and stop in onPause.
	 */
	private void initMyLocation()
	{
		_locationClient = new LocationClient(this);  
		_myListener = new MyLocationListener();
		_locationClient.registerLocationListener(_myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		_locationClient.setLocOption(option);
	}
	/**
	 * Does nothing until a non-zero position exists. Each call pushes the latest fix to the map's
	 * location layer with a custom icon, and only the first call also centres the map on the
	 * device at zoom 18.
	 */
	private void showMyLocation()
	{
		try {
			if (longitude != 0 || latitude != 0) {
				_map.setMyLocationEnabled(true);
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(_location.getRadius())
						.direction(100).latitude(_location.getLatitude())
						.longitude(_location.getLongitude()).build();
				_map.setMyLocationData(locData);
				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
						.fromResource(R.drawable.navi_map_gps_locked);// 自定义定位图标
				MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
				MyLocationConfiguration config = new MyLocationConfiguration(
						mCurrentMode, true, mCurrentMarker);
				_map.setMyLocationConfigeration(config);
				if(firstLocation)
				{
					LatLng cenpt = new LatLng(latitude, longitude);
					MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(18).build();  
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);  
					//修改地图状态
					_map.setMapStatus(mMapStatusUpdate);
					firstLocation = false;
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
	}
	private void findAndInitViews()
	{
		_back = (Button) findViewById(R.id.button_back);
		_task_all = (TextView) findViewById(R.id.task_all);
		_task_finished= (TextView) findViewById(R.id.task_finished);
		_task_unfinished= (TextView) findViewById(R.id.task_unfinished);
		_task_all_line = (LinearLayout) findViewById(R.id.task_all_line);
		_task_finished_line = (LinearLayout) findViewById(R.id.task_finished_line);
		_task_unfinished_line = (LinearLayout) findViewById(R.id.task_unfinished_line);
		_listView = (ListView) findViewById(R.id.listview);
		_task_all.setText("全部(" + GlobalData._taskData_all.size() + ")");
		_task_finished.setText("已完成(" + GlobalData._taskData_finished.size() + ")");
		_task_unfinished.setText("未完成(" + GlobalData._taskData_unfinished.size() + ")");
		// _data is filled before the adapter is created. Later tab switches refill this same list
		// and then notify the adapter.
		setData(GlobalData._taskData_all);
		
		_adapter = new SimpleAdapter(this,_data,
				R.layout.list_item_taskmap,
				new String[]{"order_id","distance"},
				new int[]{R.id.item_id,R.id.distance});
		_listView.setAdapter(_adapter);
		// Markers are drawn from coordinates already stored on the orders, before any new
		// geocoding takes place.
		addInfosOverlay(GlobalData._taskData_all); // 之前已获取位置的运单
		_map.setMyLocationEnabled(true); 
		initMyLocation();
		
		// Geocoding starts only for a non-empty list. Each later order is requested from the
		// callback, so at most one request is in flight and orders are handled in list order.
		if(GlobalData._taskData_all.size()>0)
		{
			_currentIndex = 0;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("key", "1234"));
			nameValuePairs.add(new BasicNameValuePair("src.mid", GlobalData._shopID_for_mpos));
			nameValuePairs.add(new BasicNameValuePair("src.wid", GlobalData._taskData_all.get(_currentIndex).orderno));
	    	nameValuePairs.add(new BasicNameValuePair("src.systemName", "bd09"));
	    	nameValuePairs.add(new BasicNameValuePair("src.address", GlobalData._taskData_all.get(_currentIndex).address));
	    	new HttpAsyncConnection().post(GlobalData.GeoUrlBase,
	    			nameValuePairs,geoCallbackListener);
		}
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TaskListMapActivity.this.finish();
			}
		});
		// Same selection pattern as the list screen, but each switch also redraws the markers for
		// the chosen list, which first clears every current overlay.
		_task_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if (!_task_all_line.isShown()) {
						_task_all_line.setVisibility(View.VISIBLE);
						_task_finished_line.setVisibility(View.GONE);
						_task_unfinished_line.setVisibility(View.GONE);
						setData(GlobalData._taskData_all);
						_adapter.notifyDataSetChanged();
						addInfosOverlay(GlobalData._taskData_all);
					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_task_finished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if (!_task_finished_line.isShown()) {
						_task_all_line.setVisibility(View.GONE);
						_task_finished_line.setVisibility(View.VISIBLE);
						_task_unfinished_line.setVisibility(View.GONE);
						setData(GlobalData._taskData_finished);
						_adapter.notifyDataSetChanged();
						addInfosOverlay(GlobalData._taskData_finished);
					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_task_unfinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if (!_task_unfinished_line.isShown()) {
						_task_all_line.setVisibility(View.GONE);
						_task_finished_line.setVisibility(View.GONE);
						_task_unfinished_line.setVisibility(View.VISIBLE);
						setData(GlobalData._taskData_unfinished);
						_adapter.notifyDataSetChanged();
						addInfosOverlay(GlobalData._taskData_unfinished);
					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_mapView.onDestroy();
	}

	/**
	 * Location updates run only while the activity is in the foreground. The MapView is given the
	 * activity's resume, pause and destroy calls.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		_locationClient.start();
		_mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_locationClient.stop();
		_mapView.onPause();
	}
	
	/**
	 * Runs on every fix. It updates the location dot, then finds each displayed row's order in the
	 * full list and recomputes its distance text. Rows whose order lacks either coordinate keep
	 * their text, and the adapter is notified only if some row changed.
	 */
	private void ResetData()
	{
		showMyLocation();
		boolean needUpdate = false;
		for(int j=0;j<_data.size();j++)
		{
			HashMap<String, String> currentData = _data.get(j);
			for(int i=0;i<GlobalData._taskData_all.size();i++)
			{
				TaskData data = GlobalData._taskData_all.get(i);
				if(data.orderno!=currentData.get("order_id"))
				{
					continue;
				}
				else
				{
					if(data.latitude==0||data.longitude==0)
					{}
					else
					{
						// getDistance gives the same value whichever point comes first, so passing
						// the order first and the device second changes nothing.
						double distance = getDistance(data.longitude, data.latitude,
								longitude, latitude);
						DecimalFormat df = new DecimalFormat("0.000");
						currentData.put("distance", df.format(distance) + "公里");
						needUpdate=true;
					}
					break;
				}
			}
		}
		if(needUpdate)
		{
			_adapter.notifyDataSetChanged();
		}
	}
	// Geocodes one order's address per request, then chains the next order
	HttpAsyncConnection.CallbackListener geoCallbackListener = new HttpAsyncConnection.CallbackListener() {
		// Looks up the current order's row by order number; the row may be absent when another tab
		// is showing. A reply whose latitude or longitude string is empty counts as not found.
		// Otherwise the first order with that number whose latitude is still 0 gets the parsed
		// coordinates and a map marker that carries the TaskData in its extra info.
		public void callBack(String result) {
			HashMap<String, String> currentData = null;

			try {
				String orderNo = GlobalData._taskData_all.get(_currentIndex).orderno;
				for(int i=0;i<_data.size();i++)
				{
					HashMap<String, String> row = _data.get(i);
					if(row!=null && orderNo.equals(row.get("order_id")))
					{
						currentData=row;
						break;
					}
				}
				MyLog.d("geoCallback",result);
				JSONObject dataJo = new JSONObject(result);
				// These locals shadow the static device fields, which is why the distance code
				// below names TaskListMapActivity.longitude and latitude explicitly.
				String latitude = dataJo.getString("latitude");
				String longitude = dataJo.getString("longitude");
				if("".equals(latitude)||"".equals(longitude)){}
				else
				{
					for(int i=0;i<GlobalData._taskData_all.size();i++)
					{
						TaskData data = GlobalData._taskData_all.get(i);
						if(data.latitude!=0)
						{
							continue;
						}
						else
						{
							if(data.orderno.equals(orderNo))
							{
								data.latitude = Double.parseDouble(latitude);
								data.longitude = Double.parseDouble(longitude);
								MyLog.d("geoCallback","orderNo="+orderNo+",latitude="+data.latitude + ",longitude="+data.longitude);
								BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.maker);
								MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
								LatLng llB = new LatLng(data.latitude, data.longitude);
								OverlayOptions oooB = new MarkerOptions().position(llB).icon(mCurrentMarker).zIndex(5);  
								Marker mMarkerA = (Marker) (_map.addOverlay(oooB));  
								Bundle bundle = new Bundle();
					            bundle.putSerializable("info", data);
					            mMarkerA.setExtraInfo(bundle);
								break;
							}
						}
					}
				}
				if(currentData!=null)
				{
					if ("".equals(latitude) || "".equals(longitude)) {
						currentData.put("distance", "运单位置获取失败");
					} else {
						if(TaskListMapActivity.longitude==0&&TaskListMapActivity.latitude==0)
						{
							currentData.put("distance", "定位中...");
						}
						else
						{
							double distance = getDistance(TaskListMapActivity.longitude, TaskListMapActivity.latitude,
									Double.parseDouble(longitude), Double.parseDouble(latitude));
							DecimalFormat df = new DecimalFormat("0.000");
							currentData.put("distance", df.format(distance) + "公里");
							MyLog.d("geoCallback","distance="+distance+"公里");
						}
					}
					_adapter.notifyDataSetChanged();
				}
			} catch (Exception err) {
				// Any exception while handling the reply marks the row as an error. The index
				// still advances below, so one bad reply does not stop the chain.
				if(currentData!=null)
				{
					currentData.put("distance", "运单位置获取错误");
				}
				MyLog.log(err);
			}
			_currentIndex++;
			// The chain stops at the end of the full list, or once the activity is finishing.
			if (_currentIndex < GlobalData._taskData_all.size() && !isFinishing()) {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("key", "1234"));
				nameValuePairs.add(new BasicNameValuePair("src.mid", GlobalData._shopID_for_mpos));
				nameValuePairs.add(new BasicNameValuePair("src.wid", GlobalData._taskData_all.get(_currentIndex).orderno));
				nameValuePairs.add(new BasicNameValuePair("src.systemName", "bd09"));
				nameValuePairs.add(new BasicNameValuePair("src.address", GlobalData._taskData_all.get(_currentIndex).address));
				new HttpAsyncConnection().post(GlobalData.GeoUrlBase,
						nameValuePairs, geoCallbackListener);
			}
		}
	};
	/**
	 * Flat-surface approximation. The longitude difference is scaled by the cosine of the mean
	 * latitude, both differences are turned into kilometres through Earth_R, and hypot combines
	 * them. Example: from 116.00,40.00 to 116.01,40.00 gives x = 0.01 × 111.198 × cos 40° ≈ 0.852
	 * km and y = 0, so the result is about 0.852.
	 */
	public static double getDistance(double longt1, double lat1, double longt2,  
            double lat2) {  
        double x, y, out;  
        x = (longt2 - longt1) * Math.PI * Earth_R  
                * Math.cos(((lat1 + lat2) / 2) * Math.PI / 180) / 180;  
        y = (lat2 - lat1) * Math.PI * Earth_R / 180;  
        out = Math.hypot(x, y);  
        return out;  
    }  
	/**
	 * Ignores null fixes. Each fix overwrites the shared static position, keeps the BDLocation for
	 * showMyLocation and then refreshes the row distances.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {  
				longitude = location.getLongitude(); 
				latitude = location.getLatitude(); 
				_location = location;
				MyLog.d("定位成功", "longt=" + longitude + ",lat=" + latitude);
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				ResetData();
	        } 
		}	
	}
	/**
	 * Removes every overlay on the map, then adds one marker for each order with known coordinates
	 * and attaches its TaskData under the key info. The map then moves to the last marker added;
	 * with no located orders the view stays where it is.
	 */
	public void addInfosOverlay(List<TaskData> data){
		_map.clear();
		LatLng latLng = null;
		Marker marker = null;
		
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.maker);
		MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

		//定义Maker坐标点
		 for (TaskData info : data) {
			 if (info.latitude == 0 && info.longitude == 0) {
				 continue; // 位置尚未获取
			 }
			 latLng = new LatLng(info.latitude, info.longitude);
			 OverlayOptions overlayOptions = new MarkerOptions().position(latLng).icon(mCurrentMarker).zIndex(5);
			 marker = (Marker) (_map.addOverlay(overlayOptions));
			 Bundle bundle = new Bundle();
			 bundle.putSerializable("info", info);
			 marker.setExtraInfo(bundle);
		 }
		 if (latLng != null) {
			 MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
			 _map.setMapStatus(u);
		 }
		}

}
