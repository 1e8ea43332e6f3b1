/*
 * Home screen of a delivery app: it links each function tile to its screen, keeps a badge with the
 * count of records still waiting for upload, and logs the user in automatically on resume.
 * onCreate stores the preferences file in SharedPreferencesUtils and builds the NeedUploadDao
 * before onResume first runs, because both showNumPrompt and autoLogin depend on them. Login
 * state, staff details and mpos shop and terminal IDs live in static GlobalData fields. The login
 * callback fills those fields, and the info dialog and badge count read them later. A failed or
 * skipped auto-login sends the user to LoginActivity.
 */
package com.chinaums.dhjt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.database.NeedUploadDao;
import com.chinaums.dhjt.statistics.StatTodayActivity;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.SharedPreferencesUtils;
import com.chinaums.util.MyLog;
import com.chinaums.util.badge.BadgeView;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

	private ImageView problem_image;
	/**
	 * Source of the pending-upload records whose count showNumPrompt shows on the badge.
	 */
	private NeedUploadDao needUploadDao;
	/**
	 * Badge attached to problem_image. It is created in findAndInitViews before the first
	 * onResume, which calls toggle and then sets its final state in showNumPrompt.
	 */
	private BadgeView badgeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Assigned on every onCreate, before onResume calls autoLogin, which reads the stored
		// auto-login values through SharedPreferencesUtils.
		SharedPreferencesUtils.sp = getSharedPreferences("com.chinaums", Context.MODE_PRIVATE);
		needUploadDao = new NeedUploadDao(this); // 初始化数据库
		findAndInitViews();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Each tile gets a listener that starts its own activity inside its own try block, so a failed
	 * start is only logged. The outer try covers the wiring itself: a layout missing one of these
	 * IDs gives a null view, and the exception stops wiring the tiles that follow.
	 */
	private void findAndInitViews()  {
		problem_image = (ImageView) findViewById(R.id.problem_image);
		badgeView = new BadgeView(this, problem_image);
		
		try
		{
			{ // 点击查看基本信息
				View info = findViewById(R.id.home_info);
				info.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Built on every click, so the dialog reads GlobalData as it stands at
						// that moment, including values written later by the auto-login callback.
						final Dialog dialog = new Dialog(HomeActivity.this, R.style.dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_home);

						TextView titleText = (TextView) dialog.findViewById(R.id.text0);
						titleText.setText("物流商户");
						
						TextView siteNameText = (TextView) dialog.findViewById(R.id.text1);
						siteNameText.setText("站点名称:" + GlobalData._siteName);
						
						TextView siteIDText = (TextView) dialog.findViewById(R.id.text2);
						siteIDText.setText("站点编号:" + GlobalData._siteID);
						
						TextView nameText = (TextView) dialog.findViewById(R.id.text3);
						nameText.setText("员工姓名:" + GlobalData._name);
						
						TextView employeeIDText = (TextView) dialog.findViewById(R.id.text4);
						employeeIDText.setText("员工编号:" + GlobalData._employeeID);
						
						TextView employeeTypeText = (TextView) dialog.findViewById(R.id.text5);
						employeeTypeText.setText("员工类型:" + "员工");
						
						View button = dialog.findViewById(R.id.ok);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				});
			}
			
			{ // 点击进入派件签收界面
				LinearLayout signfor = (LinearLayout) findViewById(R.id.home_signfor);
				signfor.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Log.i("lg", "-----------派件签收");
						try {
							Intent intent = new Intent(HomeActivity.this,SignForActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}
	
			{ // 点击进入运单查询界面
				LinearLayout query = (LinearLayout) findViewById(R.id.home_query);
				query.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View arg0) {
						Log.i("lg", "-----------运单查询");
						try {
							Intent intent = new Intent(HomeActivity.this,QueryActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}
	
			{ // 点击进入消费撤销界面
				LinearLayout cancel = (LinearLayout) findViewById(R.id.home_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Log.i("lg", "-----------消费撤销");
						try {
							Intent intent = new Intent(HomeActivity.this,PayCancelActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			{ // 点击进派送任务界面(将数据显示到地图上的界面)
				LinearLayout task = (LinearLayout) findViewById(R.id.home_task);
				task.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent intent = new Intent(HomeActivity.this,TaskActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			{ // 点击进入本机统计界面
				LinearLayout stat = (LinearLayout) findViewById(R.id.home_stat);
				stat.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent intent = new Intent(HomeActivity.this,StatTodayActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			{ // 当天代补查询、人工补送补送
				LinearLayout upload = (LinearLayout) findViewById(R.id.home_resend);
				upload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Log.i("lg", "-----------人工补送");
						try {
							Intent intent = new Intent(HomeActivity.this,UploadActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}
			
			
			{ // 点击进入问题件界面
				LinearLayout problem = (LinearLayout) findViewById(R.id.home_problem);
				problem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Log.i("lg", "-----------问题件");
						try {
							Intent intent = new Intent(HomeActivity.this,ProblemItemActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			{ // 点击进入手机充值界面
				LinearLayout recharge = (LinearLayout) findViewById(R.id.home_recharge);
				recharge.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							// This tile opens no screen and only shows a toast.
							Toast.makeText(HomeActivity.this, "手机充值功能正在开发中...", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			{ // 点击进入设置界面
				LinearLayout manage = (LinearLayout) findViewById(R.id.home_manage);
				manage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							Intent intent = new Intent(HomeActivity.this, ManageActivity.class);
							startActivity(intent);
						} catch (Exception e) {
							MyLog.log(e);
						}
					}
				});
			}

			// 连接mpos服务
			if (ServiceManager.getInstance().mUmsMposService == null) {
				// Binds only when ServiceManager holds no service yet, so recreating this activity
				// does not bind again.
				ServiceManager.getInstance().bindMposService(getApplicationContext());
			}
		}
		catch (Exception ex)
		{
			MyLog.log(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are only logged. No request code is handled here.
		Log.i("lg", "requestCode=====" + requestCode + "\n resultCode=======" + resultCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to this screen, so the badge count and login check are refreshed
		// each time.
		badgeView.toggle();
	    autoLogin();
	    showNumPrompt();
	}

	private void showNumPrompt() {
		// Counts the pending records for the current mpos shop ID. If that ID is not yet set by a
		// login, the count uses whatever value GlobalData holds.
		int num = needUploadDao.getNeedUploadData(GlobalData._shopID_for_mpos).length();
		
		Log.i("lg", "数据库补送条数===" + num);
		
		badgeView.setBadgePosition(2);
		
		// Zero hides the badge. For example, 7 shows "7" and 150 is capped to "99". For a negative
		// count the text is left as it was, but the badge is still shown.
		if(num == 0){
			badgeView.setVisibility(View.GONE);
		}else{
			if(num > 0 && num <= 99){
				badgeView.setText(num + "");
			}
			if(num > 99){
				badgeView.setText("99");
			}
			badgeView.show();
		}
	}
	
	/**
	 * Clears the return-to-home flag once this screen is reached. Unless already logged in, it
	 * posts a login request with the three stored values, or opens LoginActivity when any of them
	 * is null or empty.
	 */
	private void autoLogin() {

		try {
			if (GlobalData._needReturn) {
				MyLog.d("Home界面", "已经到达，不再回退");
				GlobalData._needReturn = false;
			}

			if (!GlobalData._isLogined) // 如果已登录，就不再登
			{
				String autoLoginShopName = SharedPreferencesUtils.GetStringValue(GlobalData.LocalDataName_AutoLoginShopName);
				String autoLoginAccount = SharedPreferencesUtils.GetStringValue(GlobalData.LocalDataName_AutoLoginAccount);
				String autoLoginPasswordMD5 = SharedPreferencesUtils.GetStringValue(GlobalData.LocalDataName_AutoLoginPassword);
				
				// All three stored values must be non-empty. A partly saved set goes to the manual
				// login screen and sends no request.
				if(autoLoginShopName != null && !"".equals(autoLoginShopName) && autoLoginAccount != null && !"".equals(autoLoginAccount) && autoLoginPasswordMD5 != null && !"".equals(autoLoginPasswordMD5))
				{
					DHJTApplication.ShowProgress(this, "自动登录中", "请稍候...");
					
					List<NameValuePair> params = GlobalData.CreateParams("login");
					params.add(new BasicNameValuePair("shopname", autoLoginShopName));
					params.add(new BasicNameValuePair("account", autoLoginAccount));
					params.add(new BasicNameValuePair("password", autoLoginPasswordMD5));
				
					// Asynchronous. The progress dialog stays up until loginCallbackListener hides
					// it.
					new HttpAsyncConnection().post(GlobalData.UrlBase, params, loginCallbackListener);
				}
				else {
					// Reached when no complete set of stored credentials exists.
					Intent intent = new Intent(this, LoginActivity.class);
	                startActivity(intent);
				}
			}			
		} catch (Exception ex) {
			MyLog.log(ex);
		}

	};
	
	// 自动登录的回调
	HttpAsyncConnection.CallbackListener loginCallbackListener = new HttpAsyncConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("LoginCallBack", result);
				// A body that is not JSON, or has no integer "code", throws and is handled in the
				// catch below like a failed login.
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if (code == 0) // 登陆成功
				{
					MyLog.d("LoginCallBack", "登录成功");
					Toast.makeText(HomeActivity.this, "已经自动登录", Toast.LENGTH_SHORT).show();
					GlobalData._isLogined = true;
					// The employee ID comes from the stored account, not from the response. name,
					// mobile, siteid and sitename must all be present, or getString throws and the
					// catch reports failure, even though _isLogined is already true.
					GlobalData._employeeID = SharedPreferencesUtils.GetStringValue(GlobalData.LocalDataName_AutoLoginAccount);
					GlobalData._name = resultObj.getString("name");
					GlobalData._mobile = resultObj.getString("mobile");
					GlobalData._siteID = resultObj.getString("siteid");
					GlobalData._siteName = resultObj.getString("sitename");
					
					// shopid is optional, but when it is present termid is also required.
					if (resultObj.has("shopid")) // mpos相关信息
					{
						GlobalData._shopID_for_mpos = resultObj.getString("shopid");
						GlobalData._mobileID_for_mpos = resultObj.getString("termid");
					}
					
					// Local problem-status data is loaded first, and the server is asked only when
					// it is empty or older than the server's version.
					ProblemStatusData.ReadData(HomeActivity.this); //  先读取本地
					
					if(ProblemStatusData.status.size() == 0)
					{
						ProblemStatusData.CheckData(HomeActivity.this); // 如果本地是空的，则请求服务器
					}
					else if (resultObj.has("dataversion")) // 如果本地有数据，但是有更新的版本，则获取新的版本并覆盖掉本地的
					{
						// Versions are compared as floats. For example, server "1.2" against local
						// "1.1" triggers CheckData, and equal values do not. A non-numeric value
						// throws and goes to the catch.
						if (Float.parseFloat(resultObj.getString("dataversion")) > Float.parseFloat(ProblemStatusData.version))
						{
							ProblemStatusData.CheckData(HomeActivity.this);
						}
					}
				} else // 登陆失败
				{
					// A non-zero code shows the server's "msg" and opens the manual login screen.
					MyLog.d("LoginCallBack", "登录失败");
					GlobalData.ShowHintDialog(HomeActivity.this, "自动登录失败：" + resultObj.getString("msg"));
					Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			} catch (Exception ex) {
				// Shows the raw response in the dialog so that a transport or format error is
				// visible to the user.
				MyLog.log(ex);
				MyLog.d("LoginCallBack", "登录失败");
				GlobalData.ShowHintDialog(HomeActivity.this, "自动登录失败：http result " + result);
				Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}
	};
}
