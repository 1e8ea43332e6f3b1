/*
 * On creation, posts a request for the courier's waybills to the XML endpoint. When the reply
 * parses, fills GlobalData's all, finished and unfinished task lists and replaces itself with
 * TaskListActivity. The request text and its MD5 MAC come from templates on StatTodayActivity, and
 * the callback reads reply fields through StatTodayActivity.getString. A progress dialog covers
 * the request and is hidden first in the callback. A response code other than "00", or any
 * exception, leaves the lists unchanged and shows a hint instead.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;

import com.chinaums.dhjt.statistics.StatTodayActivity;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

/**
 * 派送任务：从服务器取今日的运单填入任务列表，然后进入任务列表界面
 */
public class TaskActivity extends BaseActivity {

	/**
	 * Fixed query fields (status, page and record) passed as the last template argument to both
	 * the MAC text and the request, so both carry identical content.
	 */
	private static final String historyTxt = "<status>-1</status>" + "<page>1</page>"
			+ "<record>999</record>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadTaskData();
	}

	void loadTaskData() {
		Date now = new Date();
		// Both stamps come from the same Date, so the day and the request time cannot fall on
		// different days.
		String time = new SimpleDateFormat("yyyyMMdd").format(now);
		String requestTime = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		// The MAC is the MD5 of the MAC template filled with the same values as the request, minus
		// the MAC itself. The request template then takes the MAC as its fifth argument, so the
		// argument order here must match both templates.
		String mac = Tools.MD5(String.format(StatTodayActivity.xmlDataForMac, "T028",
				GlobalData._employeeID, GlobalData._mobileID_for_mpos, requestTime, time, historyTxt));
		String txt = String.format(StatTodayActivity.xmlDataForRequest, "T028", GlobalData._employeeID,
				GlobalData._mobileID_for_mpos, requestTime, mac, time, historyTxt);
		MyLog.d("TaskActivity", txt);

		DHJTApplication.ShowProgress(this, "正在获取派送任务", "请稍候...");
		// merid and termid go out both as form parameters and as headers.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merid", GlobalData._shopID_for_mpos));
		params.add(new BasicNameValuePair("termid", GlobalData._mobileID_for_mpos));
		params.add(new BasicNameValuePair("context", txt));
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("merid", GlobalData._shopID_for_mpos));
		headers.add(new BasicNameValuePair("termid", GlobalData._mobileID_for_mpos));
		// post returns at once; the reply body is handed to taskCallbackListener.
		new HttpAsyncConnection().post(GlobalData.XmlUrlBase, params, taskCallbackListener, headers);
	}

	HttpAsyncConnection.CallbackListener taskCallbackListener = new HttpAsyncConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("TaskCallBack", result);
				// The reply is parsed as UTF-8 XML, and every field is read from its root element.
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(result.getBytes("UTF-8"))).getDocumentElement();
				if (!"00".equals(StatTodayActivity.getString(root, "response_code"))) {
					GlobalData.ShowHintDialog(TaskActivity.this, "服务器繁忙，请稍后再试");
					return;
				}
				ArrayList<TaskData> all = new ArrayList<TaskData>();
				ArrayList<TaskData> finished = new ArrayList<TaskData>();
				ArrayList<TaskData> unfinished = new ArrayList<TaskData>();
				// A record value that is not a number throws NumberFormatException, which the
				// catch below turns into the busy hint.
				int record = Integer.parseInt(StatTodayActivity.getString(root, "record"));
				if (record > 0) {
					// Each field is a semicolon-joined list whose i-th entry belongs to the i-th
					// waybill. Example: orderno "A;B" with status "03;01" gives A finished and B
					// unfinished. If any list has fewer than record entries, the index throws and
					// the hint is shown.
					String[] orderno = StatTodayActivity.getString(root, "orderno").split(";");
					String[] status = StatTodayActivity.getString(root, "status").split(";");
					String[] tracetime = StatTodayActivity.getString(root, "tracetime").split(";");
					String[] address = StatTodayActivity.getString(root, "address").split(";");
					String[] people = StatTodayActivity.getString(root, "people").split(";");
					String[] peopletel = StatTodayActivity.getString(root, "peopletel").split(";");
					for (int i = 0; i < record; i++) {
						TaskData task = new TaskData();
						task.orderno = orderno[i];
						// The server's tracetime is stored as the task's orderdate.
						task.orderdate = tracetime[i];
						task.address = address[i];
						task.people = people[i];
						task.peopletel = peopletel[i];
						all.add(task);
						// Only status "03" counts as finished; every other value, including an
						// empty one, goes to unfinished.
						if ("03".equals(status[i])) {
							finished.add(task);
						} else {
							unfinished.add(task);
						}
					}
				}
				// The lists are swapped in only after every row has parsed, so a failure midway
				// leaves the previous lists in place.
				GlobalData._taskData_all = all;
				GlobalData._taskData_finished = finished;
				GlobalData._taskData_unfinished = unfinished;
				// This screen sets no layout of its own. It finishes after starting the list, so
				// Back from the list skips it.
				startActivity(new Intent(TaskActivity.this, TaskListActivity.class));
				finish();
			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(TaskActivity.this, "服务器繁忙，请稍后再试");
			}
		}
	};
}
