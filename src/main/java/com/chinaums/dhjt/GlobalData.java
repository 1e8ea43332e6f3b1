/*
 * Holds process-wide static state shared by the app's screens, plus helpers for a per-day local
 * record store, request parameters and a hint dialog. Records live in one JSON file keyed by date
 * as yyyyMMdd. ReadData loads the whole file into _sucessData and returns today's array, which is
 * the same object held inside _sucessData. SaveData edits that array and then writes all of
 * _sucessData back. The two query methods also go through ReadData, so each call rereads the file.
 */
package com.chinaums.dhjt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.chinaums.util.SharedPreferencesUtils;
import com.chinaums.util.MyLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class GlobalData {

	// 服务器地址，可由系统属性 dhjt.agent.url、dhjt.xml.url、dhjt.geo.url 替换
	public static final String UrlBase = System.getProperty("dhjt.agent.url", "http://203.0.113.10:4121/expy_mobile_agent/agent");

	/**
	 * Like UrlBase, this is resolved once when the class is initialized, so a property set
	 * afterwards is not picked up.
	 */
	public static final String XmlUrlBase = System.getProperty("dhjt.xml.url", "http://203.0.113.10:4116/bizerp/mobileAPI");
	public static final String GeoUrlBase = System.getProperty("dhjt.geo.url", "http://lbs.example:17005/LbsWebService/addressToCoorAction");
	/**
	 * Unlike the three above, this endpoint has no system-property override.
	 */
	public static final String UrlBase111 = "http://203.0.113.20:8088/DHJT/agent";

	// 原有数据的保存文件名
	public static final String SucessDataFileName = "sucessData.json";
	/**
	 * The whole store as last loaded by ReadData, with one JSONArray of records per date key; it
	 * stays null until the first read.
	 */
	public static JSONObject _sucessData = null;

	/**
	 * Reads the full file into one buffer sized by available() and parses it as a JSONObject; a
	 * missing file starts an empty store instead. Today's key is created with an empty array if
	 * absent, but that exists only in memory until SaveData writes. Any other failure, such as
	 * malformed JSON, is logged and yields null.
	 */
	public static JSONArray ReadData(Context context) throws FileNotFoundException {
		try {
			FileInputStream fis = null;
			try {
				fis = context.getApplicationContext().openFileInput(SucessDataFileName);
				int length = fis.available();
				byte[] buffer = new byte[length];
				fis.read(buffer);
				fis.close();
				String str = new String(buffer, "UTF-8");
				_sucessData = new JSONObject(str);
				MyLog.d("ReadData", "打开并读取到原有数据");
			} catch (FileNotFoundException e) {
				_sucessData = new JSONObject();
				MyLog.d("ReadData", "原有数据文件未发现");
			}
			if (_sucessData != null) {
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String today_str = sdf.format(date);
				if (_sucessData.isNull(today_str))
					_sucessData.put(today_str, new JSONArray());
				JSONArray jsonArray = _sucessData.getJSONArray(today_str);
				MyLog.d("ReadData", "今日数据共有" + jsonArray.length() + "条记录");
				MyLog.d("ReadData", "今日数据" + jsonArray.toString());
				return jsonArray;
			} else {
				MyLog.d("ReadData", "原有数据为空");
			}
		} catch (Exception ee) {
			MyLog.d("ReadData", "读取数据异常");
			MyLog.log(ee);
		}
		return null;
	}

	/**
	 * Each record in today's array whose itemid equals the new record's itemid is replaced in
	 * place; if none matches, the record is appended. The whole store, every date, is then
	 * rewritten to the private file. A record without itemid makes getString throw, which is
	 * caught and returns false; a null result from ReadData also returns false.
	 */
	public static boolean SaveData(Context context, JSONObject record) {
		try {
			JSONArray today = ReadData(context);
			if (today != null) {
				boolean handled = false;
				for (int i = 0; i < today.length(); i++) {
					if (record.getString("itemid")
							.equals(today.getJSONObject(i).getString("itemid"))) {
						today.put(i, record);
						handled = true;
					}
				}
				if (!handled) {
					today.put(record);
				}
				String str = _sucessData.toString();
				FileOutputStream fos = context.getApplicationContext()
						.openFileOutput(SucessDataFileName, Context.MODE_PRIVATE);
				fos.write(str.getBytes("UTF-8"));
				fos.flush();
				fos.close();
				return true;
			} else {
				MyLog.d("SaveData", "今日数据为空");
			}
		} catch (Exception ee) {
			MyLog.d("SaveData", "保存数据异常");
			MyLog.log(ee);
		}
		MyLog.d("SaveData", "保存数据步骤0");
		return false;
	}

	// 查找指定的签收数据
	public static JSONObject queryDataByItemID(Context context, String itemID) {
		// Returns the first record in today's array whose trimmed itemid equals itemID. The
		// argument itself is not trimmed, and records lacking the key are skipped. A null itemID
		// or any read failure gives null.
		try {
			JSONArray today = ReadData(context);
			if (today != null) {
				JSONObject record = null;
				for (int i = 0; i < today.length(); i++) {
					record = today.getJSONObject(i);
					if (itemID != null  && record.has("itemid") && itemID.equals(record.getString("itemid").trim())) {
							return record;
					}
				}
			}
		} catch (Exception ee) {
			MyLog.log(ee);
		}
		return null;
	}

	/**
	 * Same search as queryDataByItemID but on the voucherid key; for example, a stored voucherid
	 * with a trailing space still matches the same id passed without one.
	 */
	public static JSONObject QueryDataByVoucherID(Context context, String voucherID) {
		try {
			JSONArray today = ReadData(context);
			if (today != null) {
				JSONObject record = null;
				for (int i = 0; i < today.length(); i++) {
					record = today.getJSONObject(i);
					if (voucherID != null  && record.has("voucherid") && voucherID.equals(record.getString("voucherid").trim())) {
							return record;
					}
				}
			}
		} catch (Exception ee) {
			MyLog.log(ee);
		}
		return null;
	}

	/**
	 * Increments the stored counter and wraps it to 0 past 999999, so 41 becomes 42 and 999999
	 * becomes 0. The method is synchronized on the class, so two threads here cannot read the same
	 * value before either one writes.
	 */
	private static synchronized int GetMessageID() {
		int ret = SharedPreferencesUtils.GetIntValue("MessageID");
		if (++ret > 999999) {
			ret = 0;
		}
		SharedPreferencesUtils.SetIntValue("MessageID", ret);
		return ret;
	}

	public static final int PictureWidth = 768;
	public static final int PictureHeight = 1024;

	// 报文字段：
	// "id_shop": 网点ID
	// "id_mobile": 员工账号
	// "id_message": 报文序列号(6位)
	// "id_ref": 关联报文号(前六位与报文序列号相同，后六位为当前时分秒)
	// "action": 报文命令

	public static String _shopID_for_mpos = "";
	public static boolean _isProd_for_mpos = true;
	public static String _mobileID_for_mpos = "";

	public static List<NameValuePair> CreateParams(String action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id_shop", _shopID_for_mpos));
		params.add(new BasicNameValuePair("id_mobile", _mobileID_for_mpos));
		// The sequence number is padded to six digits; for example 42 becomes 000042.
		String id_message = new DecimalFormat("000000").format(GlobalData.GetMessageID());

		Date date = new Date();
		// Local time is packed as HHmmss digits: 9:05:07 gives 90507, padded to 090507, so id_ref
		// becomes 000042090507 for the example above.
		int tm = date.getHours() * 10000 + date.getMinutes() * 100 + date.getSeconds();
		params.add(new BasicNameValuePair("id_message", id_message));
		params.add(new BasicNameValuePair("id_ref",
				id_message + new DecimalFormat("000000").format(tm)));
		params.add(new BasicNameValuePair("action", action));
		return params;
	}

	public static JSONArray _mergeMessages = new JSONArray();
	public static final String SHAREDPREFERENCES = "SharedPreferences";

	/**
	 * Builds an untitled dialog with a fixed header label and the given hint, and its ok view
	 * dismisses it. The dialog is already shown when it is returned, so the caller may dismiss it
	 * early.
	 */
	static public Dialog ShowHintDialog(Context context, String hint) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_hint);
		TextView text = (TextView) dialog.findViewById(R.id.text0);
		text.setText("提示");
		text = (TextView) dialog.findViewById(R.id.text1);
		text.setText(hint);
		View view = dialog.findViewById(R.id.ok);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	public static HttpClient _httpAsyncClient = null;

	public static String _mobile;
	public static int _screenWidth = 0;
	public static JSONObject _currentMessage = null;
	public static String _siteID;
	public static String _siteName;
	public static String _name;
	public static String _version;
	public static String _currentVoucherID;
	public static String _currentItemID;
	public static long _currentThreadId = 0;
	public static int _currentPayType = 0;
	public static float _currentMoney = 0;

	/**
	 * These share names with DictionaryData's pay-type flags but hold different values; they apply
	 * to _currentSignForType.
	 */
	public static final int SignForType_Normal = 0;
	public static final int SignForType_Quick = 1;
	public static final int SignForType_Merge = 2;
	public static final int SignForType_Split = 3;

	public static int _currentSignForType = SignForType_Normal;

	public static String _scanResult = "";
	
	public static String _mergeItemID;
	public static float _mergeMoney = 0;

	// 自动登录信息的本地数据键名
	public static final String LocalDataName_AutoLoginAccount = "AutoLoginUser";
	public static final String LocalDataName_AutoLoginPassword = "AutoLoginPasswordMD5";
	public static final String LocalDataName_AutoLoginShopName = "AutoLoginShop";
	public static boolean _isLogined = false;
	public static String _employeeID = "";
	
	public static boolean hasSaved = false;

	public static boolean _needReturn = false;

	/**
	 * Scans every installed package and compares names ignoring case, returning true on the first
	 * match.
	 */
	public static boolean isAvailable(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
				return true;
		}
		return false;
	}
	
	public static JSONArray _problemItems = new JSONArray();

	/**
	 * Three shared task lists, all empty when the class is initialized.
	 */
	public static ArrayList<TaskData> _taskData_all = new ArrayList<TaskData>();
	public static ArrayList<TaskData> _taskData_finished = new ArrayList<TaskData>();
	public static ArrayList<TaskData> _taskData_unfinished = new ArrayList<TaskData>();

	public static final String NEED_UPLOAD_TABLE_NAME = "bills_need_upload_table";
	public static final String NEED_UPLOADDATA_DB = "needUploadDb.db";
	public static final int NEED_UPLOADDATA_DB_VERSION = 1;
}
