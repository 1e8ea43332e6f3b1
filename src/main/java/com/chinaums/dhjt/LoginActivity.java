/*
 * Collects a shop login name, an account and a password, and checks that each one is non-empty. It
 * then posts them, with the password replaced by its MD5 digest, to GlobalData.UrlBase through
 * HttpAsyncConnection. The reply goes to loginCallbackListener. On code 0 the listener copies the
 * server's user fields into GlobalData, may save auto-login values, loads the problem status data,
 * and then either checks that data or closes the screen. Otherwise it shows the server's message
 * or a generic failure hint.
 */
package com.chinaums.dhjt;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.SharedPreferencesUtils;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 这是一个登陆类
 */
public class LoginActivity extends BaseActivity {

	/**
	 * These fields are read twice: by the click handler and again by the callback when the reply
	 * arrives. So the values saved for auto-login are whatever the fields hold at that later
	 * moment.
	 */
	EditText _shopname, _account, _password;// 输入：登陆商户名、账号、密码
	Button _login;// 登陆按钮
	CheckBox _autoLogin;// 自动登陆复选框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findAndInitViews();
		// 显示版本号
		TextView txtVersion = (TextView) findViewById(R.id.txt_version);
		// Shows this package's own version name. If the lookup fails, the error is only printed
		// and the text view keeps its layout content.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			txtVersion.setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void findAndInitViews() {
		_shopname = (EditText) findViewById(R.id.input_shopname);
		_account = (EditText) findViewById(R.id.input_username);
		_password = (EditText) findViewById(R.id.input_password);
		_login = (Button) findViewById(R.id.button_login);
		_autoLogin = (CheckBox) findViewById(R.id.checkbox_autologin);

		_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shop name and account are trimmed but the password is not, so a password of
				// spaces passes the check. The checks run in order and show only the first hint:
				// with both shop name and account empty, only the shop name hint appears.
				String shopname = _shopname.getText().toString().trim();
				String account = _account.getText().toString().trim();
				String password = _password.getText().toString();
				if ("".equals(shopname)) {
					GlobalData.ShowHintDialog(LoginActivity.this, "请输入商户登录名");
					_shopname.requestFocus();
				} else if ("".equals(account)) {
					GlobalData.ShowHintDialog(LoginActivity.this, "请输入账号");
					_account.requestFocus();
				} else if ("".equals(password)) {
					GlobalData.ShowHintDialog(LoginActivity.this, "请输入密码");
					_password.requestFocus();
				} else {
					// The progress indicator stays up until the callback hides it as its first
					// step.
					DHJTApplication.ShowProgress(LoginActivity.this, "努力登录中",
							"请稍候...");// 显示进度图标
					List<NameValuePair> params = GlobalData
							.CreateParams("login");
					// The parameters use the raw field text rather than the trimmed locals. For
					// example, " shop " passes the check as "shop" but is sent with its spaces.
					params.add(new BasicNameValuePair("shopname",
							_shopname.getText().toString()));
					params.add(new BasicNameValuePair("account", _account
							.getText().toString()));
					params.add(new BasicNameValuePair("password", Tools
							.MD5(_password.getText().toString())));//md5加密
					// The post is asynchronous. The result string arrives later in
					// loginCallbackListener.callBack.
					new HttpAsyncConnection().post(
							GlobalData.UrlBase, params,
							loginCallbackListener);
				}
			}
		});
	}

	// 登陆回调接口
	HttpAsyncConnection.CallbackListener loginCallbackListener = new HttpAsyncConnection.CallbackListener() {
		@Override
		public void callBack(String result) {
			MyLog.e("van...Denglu",result);
			try {
				DHJTApplication.HideProgress();
				MyLog.d("LoginCallBack", result);
				// The literal "fail" means no network or no server. Any other text is parsed as
				// JSON, and a parse error or a missing key falls into the catch below.
				if ("fail".equals(result)) {
					GlobalData.ShowHintDialog(LoginActivity.this, "无网络或服务器不可用");
				} else {
					JSONObject resultObj = new JSONObject(result);
					int code = resultObj.getInt("code");
					if (code == 0) {
						MyLog.d("LoginCallBack", "登录成功");
						// The saved password is the same MD5 digest the login request sends, not
						// the typed text.
						if (_autoLogin != null && _autoLogin.isChecked()) {
							// 保存自动登录信息
							SharedPreferencesUtils.SetStringValue(GlobalData.LocalDataName_AutoLoginShopName, _shopname
									.getText().toString());
							SharedPreferencesUtils.SetStringValue(GlobalData.LocalDataName_AutoLoginAccount, _account
									.getText().toString());
							SharedPreferencesUtils.SetStringValue(GlobalData.LocalDataName_AutoLoginPassword,
									Tools.MD5(_password.getText().toString()));
						}
						// _isLogined is set before the getString calls. If a key such as "mobile"
						// is missing, the exception leaves the flag and any fields already
						// assigned in place.
						GlobalData._isLogined = true;
						GlobalData._employeeID = _account.getText().toString();
						GlobalData._name = resultObj.getString("name");
						GlobalData._employeeID = resultObj
								.getString("employeeid");
						GlobalData._mobile = resultObj.getString("mobile");
						GlobalData._siteID = resultObj.getString("siteid");
						GlobalData._siteName = resultObj.getString("sitename");
						
						//判断是否有shopid字段，如有则为mpos
						if(resultObj.has("shopid")){
							GlobalData._shopID_for_mpos = resultObj.getString("shopid");
							GlobalData._mobileID_for_mpos = resultObj.getString("termid");
						}
						
						ProblemStatusData.ReadData(LoginActivity.this);
						MyLog.d("登录", "dataversion = "
								+ resultObj.optString("dataversion"));
						// Data is checked when the local status list is empty, or when the server
						// dataversion is numerically greater. For example, "1.2" against a local
						// "1.1" triggers CheckData, but "1.10" against "1.9" compares 1.1 with 1.9
						// and finishes instead. If the key is absent and local data exists, the
						// screen finishes. This code does not finish the screen on the CheckData
						// path.
						if (ProblemStatusData.status.size() == 0
								|| (resultObj.has("dataversion") 
								  &&Float.parseFloat(resultObj.getString("dataversion")) 
								 > Float.parseFloat(ProblemStatusData.version))) {//本地无数据或服务器数据版本较新时检查数据
									ProblemStatusData.CheckData(LoginActivity.this);
						} else {
							finish();
						}
					} else {
						// Any non-zero code shows the server's "msg" text. If that key is missing,
						// the catch shows the busy hint instead.
						MyLog.d("LoginCallBack", "登录失败");
						GlobalData.ShowHintDialog(LoginActivity.this,
								resultObj.getString("msg"));// 提示错误信息
					}
				}
			} catch (Exception e) {
				MyLog.log(e);
				GlobalData.ShowHintDialog(LoginActivity.this, "登录失败:服务器繁忙,请稍后再试");
			}
		}
	};
}
