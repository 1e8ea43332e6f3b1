/*
 * Builds a settings screen that shows the logged-in employee ID and offers back, user info, about,
 * mPOS device setup and logout entries. The user info and employee entries only show a toast.
 * Logout clears the login flag, the employee ID and the saved auto-login account and password,
 * then closes the screen. setupDevice passes the mPOS shop and terminal IDs and the environment
 * flag from GlobalData to the bound mPOS service.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.SharedPreferencesUtils;
import com.chinaums.util.MyLog;

public class ManageActivity extends BaseActivity {

	Button _back;
	View _userInfo;// 用户信息
	ImageView _userImage;
	TextView _userName;// 用户名字
	View _mposManage;// 终端管理
	View _employeeManage;// 员工管理
	View _about;// 关于
	Button _quit;// 退出登录按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage);
		findAndInitViews();
	}

	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_userInfo = findViewById(R.id.userinfo);
		_userImage = (ImageView) findViewById(R.id.userimage);
		_userName = (TextView) findViewById(R.id.username);
		_mposManage = findViewById(R.id.mpos_manage);
		_employeeManage = findViewById(R.id.employee_manage);
		// The employee entry is hidden, so its toast listener set below cannot be reached while
		// the view stays GONE.
		_employeeManage.setVisibility(View.GONE);// 隐藏员工管理
		_about = findViewById(R.id.about);
		_quit = (Button) findViewById(R.id.button_quit);
		// Shows the ID assigned at login from the server's "employeeid" field. It is empty after
		// logout.
		_userName.setText(GlobalData._employeeID);

		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		_userInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(ManageActivity.this, "用户管理功能正在开发中...",
						Toast.LENGTH_SHORT).show();
			}
		});

		_mposManage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setupDevice();
			}
		});

		_employeeManage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(ManageActivity.this, "员工管理功能正在开发中...",
						Toast.LENGTH_SHORT).show();
			}
		});

		_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any failure to start the about screen is logged and the user sees nothing.
				try {
					Intent intent = new Intent(ManageActivity.this,
							AboutActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Only the account and password preference keys are cleared here. The saved
					// auto-login shop name is left as is.
					GlobalData._isLogined = false;
					GlobalData._employeeID = "";
					SharedPreferencesUtils.SetStringValue(GlobalData.LocalDataName_AutoLoginAccount, "");
					SharedPreferencesUtils.SetStringValue(GlobalData.LocalDataName_AutoLoginPassword, "");
					finish();
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});
	}

	/**
	 * The shop and terminal IDs are set only when the login reply contained "shopid". Otherwise
	 * the bundle carries whatever GlobalData already held.
	 */
	public void setupDevice() {
		Bundle args = new Bundle();
		args.putString("billsMID", GlobalData._shopID_for_mpos);
		args.putString("billsTID", GlobalData._mobileID_for_mpos);
		args.putBoolean("isProd", GlobalData._isProd_for_mpos);

		try {
			// When the service is not bound yet, this starts binding and asks the user to try
			// again. Binding is not awaited, so that tap never reaches setDevice. The result
			// listener given to setDevice ignores the returned bundle.
			if (ServiceManager.getInstance().mUmsMposService == null) {
				ServiceManager.getInstance().bindMposService(
						getApplicationContext());
				MyLog.d("mpos",
						"ServiceManager.mUmsMposService is null");
				GlobalData.ShowHintDialog(this, "正在连接易POS，请稍后再试");
			} else {
				ServiceManager.getInstance().mUmsMposService.setDevice(args,
						new IUmsMposResultListener.Stub() {
							@Override
							public void umsServiceResult(Bundle result)
									throws RemoteException {

							}
						});
			}

		} catch (RemoteException e) {
			// A remote call failure is only logged, with no message to the user.
			MyLog.log(e);

		}

	}
}
