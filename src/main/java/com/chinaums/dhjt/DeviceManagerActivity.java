/*
 * Lets the user enter two bill identifiers, pick a test or production environment, and send them
 * to a remote payment-device service. onCreate inflates the layout, finds the views, registers the
 * listeners and asks the ServiceManager singleton to bind the service. A click on the connect
 * button runs setupDevice, which passes a Bundle and a callback to that service. The callback
 * posts the outcome to tv_callback on the UI thread.
 */
package com.chinaums.dhjt;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chinaums.dhjt.view.ClearEditText;
import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.Common;

public class DeviceManagerActivity extends BaseActivity {
	
	private ClearEditText mCETBillMID , mCETBillTID;
	private RadioGroup mRgEnvironment;
	private Button mBtnConnectDevice;
	private RadioButton rbtn_env_test;
	private TextView tv_callback;
	
	/**
	 * Mirrors the radio selection; false matches the test button that is checked at start.
	 */
	private boolean isProd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);
		initView();
		setOnListener();		
		ServiceManager.getInstance().bindMposService(getApplicationContext());
	}

	private void initView() {
		mCETBillMID = (ClearEditText) findViewById(R.id.billsMID);
		mCETBillTID = (ClearEditText) findViewById(R.id.billsTID);
		mRgEnvironment = (RadioGroup) findViewById(R.id.environment);
		mBtnConnectDevice = (Button) findViewById(R.id.btn_device_connection);
		tv_callback = (TextView) findViewById(R.id.tv_callback);
		rbtn_env_test = (RadioButton) findViewById(R.id.env_test);
		
		// This runs before setOnListener registers the change listener, so the default choice does
		// not go through onCheckedChanged; isProd already starts false to match it.
		rbtn_env_test.setChecked(true);
	}
	private void setOnListener(){
		mRgEnvironment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				switch(radioButtonId){
				case R.id.env_prod:
					isProd = true;
					break;
				case R.id.env_test:
					isProd = false;
					break;
				}
			}
		});
		
		mBtnConnectDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupDevice();
			}
		});
	}
	
	public void setupDevice(){
		Bundle info = new Bundle();
		info.putString("billsMID", mCETBillMID.getText().toString());
		info.putString("billsTID", mCETBillTID.getText().toString());
		info.putBoolean("isProd", this.isProd);// 设定环境
		try {
			// If the service is not bound yet, this click only starts binding and sends nothing; a
			// later click sends the settings if the field is set by then.
			if(ServiceManager.getInstance().mUmsMposService == null)
				ServiceManager.getInstance().bindMposService(getApplicationContext());
			else
				ServiceManager.getInstance().mUmsMposService.setDevice(info, new SetupDeviceResultListener());
			
		} catch (RemoteException e) {
			tv_callback.setText(getResources().getString(R.string.device_bind_fail) + " " + e);
		}
	}
	
	
	/**
	 * Binder callbacks do not arrive on the main thread, so the result is handed to runOnUiThread
	 * before the TextView is touched. Only a resultStatus of success is shown without the failure
	 * prefix.
	 */
	class SetupDeviceResultListener extends IUmsMposResultListener.Stub {
		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String receive = Common.printBundle(result);
					
					String resultStatus = result.getString("resultStatus");
					String resultInfo = result.getString("resultInfo");
					if("success".equals(resultStatus)){
						tv_callback.setText(receive);
					}else{
						tv_callback.setText(getResources().getString(R.string.device_bind_fail) + " " + receive);
					}
				}
			});
		}
	}
}
