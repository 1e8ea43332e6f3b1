/*
 * Lazily created singleton that binds to the mPOS plugin's service by its AIDL interface name and
 * publishes the bound interface in the public mUmsMposService field. That field is null until
 * onServiceConnected runs and goes back to null on disconnect, so every caller has to check it
 * before use.
 */
package com.chinaums.dhjt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.chinaums.mpos.service.IUmsMposService;
import com.chinaums.util.MyLog;

/**
 * 连接mpos插件（com.chinaums.mposplugin）的服务
 */
public class ServiceManager {

	private static final String MPOS_PLUGIN_PACKAGE = "com.chinaums.mposplugin";

	private static ServiceManager _instance = null;

	public IUmsMposService mUmsMposService = null;

	private String _orderID;

	private final ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUmsMposService = IUmsMposService.Stub.asInterface(service);
			MyLog.d("mpos", "服务已连接:" + name);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUmsMposService = null;
			MyLog.d("mpos", "服务已断开:" + name);
		}
	};

	public static synchronized ServiceManager getInstance() {
		if (_instance == null) {
			_instance = new ServiceManager();
		}
		return _instance;
	}

	public void bindMposService(Context context) {
		// The action is the interface's fully qualified class name. setPackage pins the intent to
		// the plugin package, which makes it explicit as bindService requires.
		Intent intent = new Intent(IUmsMposService.class.getName());
		intent.setPackage(MPOS_PLUGIN_PACKAGE);
		// BIND_AUTO_CREATE starts the plugin service if it is not running. The returned flag only
		// says whether binding began; the interface arrives later through the callback.
		boolean bound = context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
		MyLog.d("mpos", "绑定mpos服务:" + bound);
	}

	public void setOrderID(String orderID) {
		_orderID = orderID;
	}
}
