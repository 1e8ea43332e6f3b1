/*
 * Lists the records a DAO reports as still needing upload for the current shop, lets the user tick
 * rows singly or all at once, and re-sends the ticked rows one by one. The upload button starts at
 * the first ticked row. Upload builds a sign-for request from that record and posts it
 * asynchronously. On a zero result code, MyCallBack saves the record, deletes it locally, drops it
 * from both in-memory lists and starts the next ticked row. Each step reuses the shared msg field,
 * and each later post is issued only from the previous callback.
 */
package com.chinaums.dhjt;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.chinaums.dhjt.database.NeedUploadDao;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报补录的那个页面
 */
@SuppressWarnings("deprecation")
public class UploadActivity extends BaseActivity {
	/**
	 * 后退按钮
	 */
	Button _back;
	/**
	 * 全选框
	 */
	CheckBox _selectAll;
	/**
	 * listview
	 */
	ListView _listView;
	/**
	 * 补录按钮
	 */
	Button _upload;
	/**
	 * 数据
	 */
	ArrayList<Map<String, Object>> _data;
	/**
	 * 用于显示的东西
	 */
	ArrayList<Map<String, Object>> _forShow;
	/**
	 * listview 的 adapter
	 */
	SimpleAdapter _adapter;
	/**
	 * 当前上传的索引
	 */
	int _currentIndex;
	/**
	 * 上传的数组
	 */
	private JSONArray _needForUpload;
	private String type;
	/**
	 * 要发送过去的运单数据
	 */
	private JSONObject msg;
	/**
	 * Created before the pending records are loaded, and used again by the callback to delete each
	 * record the server accepted.
	 */
	private NeedUploadDao needUploadDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		findAndInitViews();
	}

	/**
	 * 找到Views并初始
	 */
	private void findAndInitViews() {
		needUploadDao=new NeedUploadDao(this);
		_data = new ArrayList<Map<String, Object>>();
		_forShow = new ArrayList<Map<String, Object>>();

		// Records are filtered by the current shop id, and the callback deletes with the same id,
		// so both calls must use the same value.
		_needForUpload = needUploadDao.getNeedUploadData(GlobalData._shopID_for_mpos);
		MyLog.e("dev...上送数据组成",_needForUpload.toString());

		_back = (Button) findViewById(R.id.button_back);
		_selectAll = (CheckBox) findViewById(R.id.checkbox_select_all);

		_listView = (ListView) findViewById(R.id.listview);
		_upload = (Button) findViewById(R.id.button_upload);
		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		// Builds one display row per record, showing its itemid and starting unticked; a record
		// that throws here, such as one without itemid, is logged and gets no row.
		for (int i = 0; i < _needForUpload.length(); i++) {
			try {
				JSONObject data = (JSONObject) _needForUpload.get(i);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("order_id", data.getString("itemid"));
				item.put("select", false);

				_forShow.add(item);
			} catch (Exception e) {
				MyLog.log(e);
			}

		}

		// 构建adapter
		_adapter = new SimpleAdapter(UploadActivity.this, _forShow,
				R.layout.list_item_upload, new String[] { "order_id", "select" },
				new int[] { R.id.order_id, R.id.select });
		_listView.setAdapter(_adapter);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Flips the row's flag in place; notifyDataSetChanged is needed because
				// SimpleAdapter only reads the maps when it redraws, so the checkbox would
				// otherwise keep its old state.
				_forShow.get(position).put("select",
						!(Boolean) _forShow.get(position).get("select"));
				_adapter.notifyDataSetChanged();

			}
		});

		// 全选
		_selectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						// Sets every row to the box's new state, so unticking the box also clears
						// rows that were ticked one by one.
						for (int i = 0; i < _forShow.size(); i++)
							_forShow.get(i).put("select", isChecked);

						_adapter.notifyDataSetChanged();

					}

				});

		_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scan always starts at the first row, and only the first ticked row is sent
				// here; the callback sends the remaining ones.
				_currentIndex = 0;

				boolean hasUpload = false;
				for (; _currentIndex < _forShow.size(); _currentIndex++) {

					boolean need = (Boolean) _forShow.get(_currentIndex)
							.get("select");
					if (need) {
						hasUpload = true;
						Upload(_currentIndex);
						break;
					}

				}

				// Reached when no row is ticked, which includes an empty list.
				if (!hasUpload) {

					GlobalData.ShowHintDialog(UploadActivity.this, "目前没有需要人工补送的数据");

				}

			}
		});
	}

	/**
	 * 上传指定的数据
	 */
	void Upload(int index) {
		try {

			// The index is a _forShow position and is used directly on _needForUpload. msg is kept
			// in a field because the callback needs the same record once the response arrives.
			msg = (JSONObject) _needForUpload.get(index);
			type = msg.getString("paytype");
			MyLog.e("dev...msg", msg.toString());
			// The dialog stays up until MyCallBack or the catch block below hides it.
			DHJTApplication
					.ShowProgress(this, "正在补送" + msg.getString("itemid"), "请稍候...");

			List<NameValuePair> params = null;
			// The record's numeric type picks the server action and field set. Quick sends no
			// carriage or tenant fields and a fixed recipient name. Normal and merge send the same
			// fields and differ only in the action name.
			if (msg.getInt("type") == GlobalData.SignForType_Quick) {
				params = GlobalData.CreateParams("quicksignfor");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", msg
						.getString("itemid")));
				params.add(new BasicNameValuePair("money", msg
						.getString("money")));
				params.add(new BasicNameValuePair("paytype", msg
						.getString("paytype")));
				// In every branch, actualmoney is filled from money.
				params.add(new BasicNameValuePair("actualmoney", msg
						.getString("money")));
				// refno and cardno may be absent and are then sent as empty strings; every field
				// read with getString must be present, or the catch below ends the send.
				params.add(new BasicNameValuePair("refno", msg.optString(
						"refno", "")));
				params.add(new BasicNameValuePair("posno", msg
						.getString("posno")));
				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));
				params.add(new BasicNameValuePair("paydatetime", msg
						.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg.optString(
						"cardno", "")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				String addressee = "收件人";
				params.add(new BasicNameValuePair("signfor", addressee));
			} else if (msg.getInt("type") == GlobalData.SignForType_Normal) {
				params = GlobalData.CreateParams("signfor");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", msg
						.getString("itemid")));
				params.add(new BasicNameValuePair("money", msg
						.getString("money")));
				params.add(new BasicNameValuePair("paytype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("carriage", msg
						.getString("carriage")));
				params.add(new BasicNameValuePair("carriagetype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("actualmoney", msg
						.getString("money")));
				params.add(new BasicNameValuePair("refno", msg.optString(
						"refno", "")));
				params.add(new BasicNameValuePair("posno", msg
						.getString("posno")));
				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));
				// Copies the values at list positions 2 and 3 into the record, which is the same
				// object held in _needForUpload. Which parameters sit at those positions depends
				// on how many entries CreateParams added first.
				msg.put("id_message", params.get(2).getValue());
				msg.put("id_ref", params.get(3).getValue());
				params.add(new BasicNameValuePair("paydatetime", msg
						.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg.optString(
						"cardno", "")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				params.add(new BasicNameValuePair("signfor", msg.getString("addressee")));
					params.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
					params.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
					params.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));

			}else if (msg.getInt("type") == GlobalData.SignForType_Merge) {
				params = GlobalData.CreateParams("mergesignfor");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", msg
						.getString("itemid")));
				params.add(new BasicNameValuePair("money", msg
						.getString("money")));
				params.add(new BasicNameValuePair("paytype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("carriage", msg
						.getString("carriage")));
				params.add(new BasicNameValuePair("carriagetype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("actualmoney", msg
						.getString("money")));
				params.add(new BasicNameValuePair("refno", msg.optString(
						"refno", "")));
				params.add(new BasicNameValuePair("posno", msg
						.getString("posno")));
				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));
				msg.put("id_message", params.get(2).getValue());
				msg.put("id_ref", params.get(3).getValue());
				params.add(new BasicNameValuePair("paydatetime", msg
						.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg.optString(
						"cardno", "")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				params.add(new BasicNameValuePair("signfor", msg.getString("addressee")));

				params.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				params.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				params.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
			}


			// The post returns before the response; MyCallBack carries the index so the callback
			// can remove the matching row.
			HttpAsyncConnection conn = new HttpAsyncConnection();
			conn.post(GlobalData.UrlBase, params, new MyCallBack(index));

		} catch (Exception e) {
			// A missing field or failed cast lands here; the progress dialog is hidden and no
			// further request is made.
			MyLog.log(e);
			DHJTApplication.HideProgress();
			GlobalData.ShowHintDialog(this, "程序异常，请退出后再重试");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; false is returned for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return false;
	}

	/**
	 * Remembers which row a request was made for, since the response arrives after Upload has
	 * returned.
	 */
	class MyCallBack implements HttpAsyncConnection.CallbackListener {
		private int index;

		public MyCallBack(int index) {
			this.index = index;
		}

		@Override
		public void callBack(String result) {
			try {
				// Hidden first so the dialog closes on success, on failure and on parse errors
				// alike.
				DHJTApplication.HideProgress();
				MyLog.d("uploadCallback", result);
				// 返回结果解析
				JSONObject resultObj = new JSONObject(result);

				int code = resultObj
						.getInt("code");
				// Zero means the server accepted the record. Any other code stops the chain and
				// leaves the record both listed and stored locally.
				if (code == 0) {
					MyLog.d("uploadCallback", "补送成功,resultObj="
							+ resultObj.toString());
					Toast.makeText(UploadActivity.this, "补送成功",
							Toast.LENGTH_SHORT).show();
					//补送成功，保存数据
					GlobalData.SaveData(UploadActivity.this, msg);

					//删除本地数据库中的记录
					try {
						// The record is deleted locally only after the server accepted it and
						// SaveData ran; a JSONException here is only printed, and the list is
						// still updated.
						boolean b=needUploadDao.deleteBilldata(GlobalData._shopID_for_mpos, msg.getString("itemid"));
						MyLog.e("dev...删除的运单号", msg.getString("itemid"));
						Log.i("lg","删除数据库 ==="+b);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// 刷新界面
					_forShow.remove(index);
					_adapter.notifyDataSetChanged();
					// 如果上传成功则删除
					JSONArray temp = new JSONArray();
					// Copies every element except the one at index and shifts the later ones down:
					// with 4 records and index 1, temp gets elements 0, 2 and 3.
					for (int i = 0; i < _needForUpload.length() - 1; i++) {
						if (i < index)
							temp.put(_needForUpload.get(i));
						else if (i >= index)
							temp.put(_needForUpload.get(i + 1));

					}

					_needForUpload = temp;
					// 继续上传下面的
					for (int j = 0; j < _forShow.size(); j++) {

						// The scan restarts at row 0, because rows after the sent one have moved
						// down by one. The first row still ticked is sent next, and the chain ends
						// when none remain.
						boolean need = (Boolean) _forShow.get(j).get(
								"select");
						if (need) {
							Upload(j);
							break;
						}

					}
				} else {
					// 补送失败
					MyLog.d("uploadCallback", "补送失败");
					// Shows the server's msg text if present; otherwise an empty string follows
					// the prefix.
					GlobalData.ShowHintDialog(UploadActivity.this, "补送失败:" + resultObj.optString("msg"));
				}
				MyLog.d("uploadCallback", "。。。对话框之后的内容。。。");
			} catch (Exception e) {
				MyLog.log(e);
				// Reached when the response is not JSON or has no integer code, or when the
				// success handling throws.
				GlobalData.ShowHintDialog(UploadActivity.this, "补送失败:服务器繁忙,请稍后再试");
			}
		}
	}

}
