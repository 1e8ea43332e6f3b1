/*
 * Shows the shared task lists from GlobalData in a ListView with three tabs for all, finished and
 * unfinished tasks, and each tab label carries its list's size. findAndInitViews runs once from
 * onCreate: it binds the views, fills _data from the full list and attaches a SimpleAdapter over
 * _data. Tab clicks move the visible underline, refill _data in place from the chosen list and
 * notify the adapter. The other buttons close the screen, open the add or map screen, or show a
 * toast.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskListActivity extends BaseActivity {
	Button _back;
	TextView _add;
	TextView _task_all;
	TextView _task_finished;
	TextView _task_unfinished;
	LinearLayout _task_all_line;
	LinearLayout _task_finished_line;
	LinearLayout _task_unfinished_line;
	View _refresh;
	View _map;
	View _push;
	ListView _listView;
	SimpleAdapter _adapter;
	/**
	 * Row maps backing the adapter. The list is cleared and refilled but never replaced, because
	 * the SimpleAdapter keeps a reference to this exact list.
	 */
	ArrayList<HashMap<String, String>> _data = new ArrayList<HashMap<String, String>>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);
		findAndInitViews();

	}

	/**
	 * Turns each TaskData into a row map keyed by the names the adapter binds. The datetime key is
	 * stored but is not bound to any view, and an empty input leaves the list empty.
	 */
	void setData(ArrayList<TaskData> data)
	{
		_data.clear();
		for(int i=0;i<data.size();i++)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("order_id", data.get(i).orderno);
			item.put("address", data.get(i).address);
			item.put("mobile", data.get(i).peopletel);
			item.put("addressee", data.get(i).people);
			item.put("datetime", data.get(i).orderdate);
			_data.add(item);
		}
	}
	private void findAndInitViews()
	{
		_back = (Button) findViewById(R.id.button_back);
		_add = (TextView) findViewById(R.id.button_add);
		_task_all = (TextView) findViewById(R.id.task_all);
		_task_finished= (TextView) findViewById(R.id.task_finished);
		_task_unfinished= (TextView) findViewById(R.id.task_unfinished);
		_task_all_line = (LinearLayout) findViewById(R.id.task_all_line);
		_task_finished_line = (LinearLayout) findViewById(R.id.task_finished_line);
		_task_unfinished_line = (LinearLayout) findViewById(R.id.task_unfinished_line);
		_refresh = (View) findViewById(R.id.refresh);
		_map = (View) findViewById(R.id.map);
		_push = (View) findViewById(R.id.push);
		_listView = (ListView) findViewById(R.id.listview);
		// The counts are read only once here, so the labels show the list sizes from when the
		// screen was created.
		_task_all.setText("全部(" + GlobalData._taskData_all.size() + ")");
		_task_finished.setText("已完成(" + GlobalData._taskData_finished.size() + ")");
		_task_unfinished.setText("未完成(" + GlobalData._taskData_unfinished.size() + ")");
		setData(GlobalData._taskData_all);

		// The from-keys and to-ids pair up by array position: order_id goes to item_id, addressee
		// to addressee, mobile to mobile1 and address to address.
		_adapter = new SimpleAdapter(this,_data,
				R.layout.list_item_task,
				new String[]{"order_id","addressee","mobile","address"},
				new int[]{R.id.item_id,R.id.addressee,R.id.mobile1,R.id.address});
		_listView.setAdapter(_adapter);
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TaskListActivity.this.finish();
			}
		});

		_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(TaskListActivity.this, TaskAddActivity.class);
					TaskListActivity.this.startActivity(intent);
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_task_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// isShown is true only while this tab's underline is displayed, so clicking
					// the tab that is already selected does nothing. The three tab handlers differ
					// only in which underline becomes visible and which list is loaded.
					if (!_task_all_line.isShown()) {
						_task_all_line.setVisibility(View.VISIBLE);
						_task_finished_line.setVisibility(View.GONE);
						_task_unfinished_line.setVisibility(View.GONE);
						setData(GlobalData._taskData_all);
						_adapter.notifyDataSetChanged();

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

					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(TaskListActivity.this, TaskListMapActivity.class);
					TaskListActivity.this.startActivity(intent);
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// This button only shows a short toast and starts nothing else.
					Toast.makeText(TaskListActivity.this, "任务推送功能正在开发中...", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});
	}

	void UploadItem(int position)
	{
		MyLog.e("", "_position=" + position);
	}

	HttpAsyncConnection.CallbackListener queryCallbackListener = new HttpAsyncConnection.CallbackListener() {

		@Override
		public void callBack(String result) {

		}
	};
}
