/*
 * Looks up a waybill by its number, which is either typed in or taken from GlobalData._scanResult.
 * The lookup posts a "query" request with the employee id and item id to GlobalData.UrlBase. The
 * query button and onResume build the same parameters and share queryCallbackListener. On code 0
 * the listener stores the reply and item id in GlobalData and opens QueryResultActivity; otherwise
 * it shows the server's msg. onResume also clears GlobalData._needReturn, so screens that finish
 * themselves on resume stop returning here.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.activity.CaptureActivity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class QueryActivity extends BaseActivity {

	Button _back;

	TextView _scan;

	EditText _itemID;

	Button _query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		findAndInitViews();
	}

	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_scan = (TextView) findViewById(R.id.button_scan);
		_itemID = (EditText) findViewById(R.id.input_item_id);
		_query = (Button) findViewById(R.id.button_query);

		// The clear icon empties the input, and the watcher below shows it only while the field
		// holds text.
		final View imgDel = findViewById(R.id.delete);

		imgDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_itemID.setText("");
			}
		});

		_itemID.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Reads the field rather than s; both hold the new text at this point, so "" hides
				// the icon and "A1" shows it.
				if (_itemID.getText().length() == 0) {
					imgDel.setVisibility(View.GONE);
				} else {
					imgDel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(QueryActivity.this,
							CaptureActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		_query.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The input is trimmed, so input of only spaces counts as empty and shows the
					// hint instead of sending a query.
					String itemid = _itemID.getText().toString().trim();
					if ("".equals(itemid)) {
						GlobalData.ShowHintDialog(QueryActivity.this, "请输入或扫描运单号");
						_itemID.requestFocus();
					} else {
						// The progress shown here is hidden at the start of queryCallbackListener,
						// on success and failure alike.
						DHJTApplication.ShowProgress(QueryActivity.this,
								"正在查询中", "请稍候...");

						List<NameValuePair> params = GlobalData
								.CreateParams("query");
						params.add(new BasicNameValuePair("employeeid",
								GlobalData._employeeID));
						params.add(new BasicNameValuePair("itemid", itemid));

						new HttpAsyncConnection().post(GlobalData.UrlBase,
								params, queryCallbackListener);
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});
	}

	/**
	 * Handles the reply for both query paths. A reply that is not JSON, or that lacks "code" or
	 * "msg", throws and falls to the catch, which shows a generic busy hint.
	 */
	HttpAsyncConnection.CallbackListener queryCallbackListener = new HttpAsyncConnection.CallbackListener() {
		@Override
		public void callBack(String resultString) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("queryCallback", resultString);

				JSONObject resultObj = new JSONObject(resultString);
				int code = resultObj.getInt("code");
				if (code == 0) {
					MyLog.d("queryCallback", "查询成功,resultObj=" + resultObj.toString());
					// The item id is read back from the input and added to the reply under
					// "itemid", so later screens get the number along with the record.
					GlobalData._currentItemID = _itemID.getText().toString().trim();
					GlobalData._currentMessage = resultObj;
					GlobalData._currentMessage.put("itemid",
							GlobalData._currentItemID);

					Intent intent = new Intent(QueryActivity.this,
							QueryResultActivity.class);
					startActivity(intent);
				} else {
					MyLog.d("queryCallback", "查询失败");
					GlobalData.ShowHintDialog(QueryActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(QueryActivity.this, "查询失败:服务器繁忙,请稍后再试");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// When the flag is set, screens finish on resume; clearing it here keeps this screen open
		// as the place where returning stops.
		if (GlobalData._needReturn) {
			MyLog.d("查询界面", "不再回退");
			GlobalData._needReturn = false;
		}

		_itemID.requestFocus();

		if (GlobalData._scanResult != null
				&& GlobalData._scanResult != "") {
			_itemID.setText(GlobalData._scanResult);

			// Cleared before querying, so a later resume does not send the same scanned number
			// again.
			GlobalData._scanResult = "";

			String itemid = _itemID.getText().toString().trim();
			if (!"".equals(itemid)) {
				DHJTApplication
						.ShowProgress(QueryActivity.this, "正在查询中", "请稍候...");

				List<NameValuePair> params = GlobalData.CreateParams("query");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", itemid));

				new HttpAsyncConnection().post(GlobalData.UrlBase, params,
						queryCallbackListener);
			}
		}
	}
}
