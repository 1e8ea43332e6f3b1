/*
 * Looks up one waybill number on the JSON endpoint and, when the reply has code 0, adds it to the
 * task lists before closing. The click handler rejects an empty number, shows the progress dialog
 * and posts the query. queryCallbackListener hides the dialog and appends a TaskData to
 * GlobalData's all list, and to the finished or unfinished list by its status. A nonzero code
 * shows the server's msg; a parse error or missing field shows a fixed failure hint.
 */
package com.chinaums.dhjt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 添加派送任务：按运单号查询，把运单加入任务列表
 */
public class TaskAddActivity extends BaseActivity {

	Button _back, _add;
	EditText _itemID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_add);
		_back = (Button) findViewById(R.id.button_back);
		_add = (Button) findViewById(R.id.button_add);
		_itemID = (EditText) findViewById(R.id.input_item_id);

		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes an input of only spaces count as empty.
				String itemid = _itemID.getText().toString().trim();
				if ("".equals(itemid)) {
					GlobalData.ShowHintDialog(TaskAddActivity.this, "请输入运单号");
					_itemID.requestFocus();
					return;
				}
				DHJTApplication.ShowProgress(TaskAddActivity.this, "正在查询中", "请稍候...");
				// The base parameters come from GlobalData.CreateParams for the query request; the
				// employee and the waybill are then appended.
				List<NameValuePair> params = GlobalData.CreateParams("query");
				params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", itemid));
				new HttpAsyncConnection().post(GlobalData.UrlBase, params, queryCallbackListener);
			}
		});
	}

	HttpAsyncConnection.CallbackListener queryCallbackListener = new HttpAsyncConnection.CallbackListener() {
		@Override
		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("TaskAddCallback", result);
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.getInt("code") == 0) {
					TaskData task = new TaskData();
					// orderno is read back from the input field when the reply arrives, not taken
					// from the reply.
					task.orderno = _itemID.getText().toString().trim();
					task.people = resultObj.getString("addressee");
					task.peopletel = resultObj.getString("mobile");
					task.address = resultObj.getString("address");
					// orderdate is the local time of adding, as 14 digits yyyyMMddHHmmss.
					// TaskActivity instead stores the server's tracetime.
					task.orderdate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					// Appends to the lists TaskActivity installed. A null list throws, and the
					// catch reports a failed query.
					GlobalData._taskData_all.add(task);
					if ("03".equals(resultObj.getString("status"))) {
						GlobalData._taskData_finished.add(task);
					} else {
						GlobalData._taskData_unfinished.add(task);
					}
					finish();
				} else {
					GlobalData.ShowHintDialog(TaskAddActivity.this, resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(TaskAddActivity.this, "查询失败:服务器繁忙,请稍后再试");
			}
		}
	};
}
