/*
 * Shows today's statistics. onCreate builds a yyyyMMdd date string, then sends two signed XML
 * requests to the same server URL: T027 for the totals and T028 for the order list. Each request
 * is signed by taking the MD5 of the filled MAC template and putting that digest into the request
 * template. The asynchronous callbacks parse each XML reply with DOM. Only on response code 00 do
 * they fill the six total TextViews or build StatisticsBean rows for StatAdapter, and any
 * exception shows a busy-server hint dialog instead.
 */
package com.chinaums.dhjt.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.BaseActivity;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.mode.StatisticsBean;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 今日统计页面
 */
public class StatTodayActivity extends BaseActivity implements
				View.OnClickListener {
	/**
	 * Text that is hashed to make the MAC: the header and body without the XML declaration or a
	 * mac element. Its placeholders run transtype, employno, termid, request_time, signdate, then
	 * extra body XML, and they are filled with the same values as the request so that the digest
	 * covers exactly the fields that are sent.
	 */
	public final static String xmlDataForMac = "<transaction>"
			+ "<transaction_header>"
			+ "<version>1.0</version>"
			+ "<transtype>%s</transtype>"
			+ "<employno>%s</employno>"
			+ "<termid>%s</termid>"
			+ "<request_time>%s</request_time>"
			+ "</transaction_header>"
			+ "<transaction_body>"
			+ "<signdate>%s</signdate>"
			+ "%s"
			+ "</transaction_body>" + "</transaction>";// 用于计算MAC的报文
	/**
	 * Sent request, with the same layout as the MAC template plus an XML declaration and a mac
	 * element, so its placeholders run transtype, employno, termid, request_time, mac, signdate,
	 * then extra body XML.
	 */
	public final static String xmlDataForRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<transaction>"
			+ "<transaction_header>"
			+ "<version>1.0</version>"
			+ "<transtype>%s</transtype>"
			+ "<employno>%s</employno>"
			+ "<termid>%s</termid>"
			+ "<request_time>%s</request_time>"
			+ "<mac>%s</mac>"
			+ "</transaction_header>"
			+ "<transaction_body>"
			+ "<signdate>%s</signdate>"
			+ "%s"
			+ "</transaction_body>" + "</transaction>";// 带MAC的请求报文
	/**
	 * Rows for the order list; each history callback clears and refills it, and StatAdapter reads
	 * it by position.
	 */
	ArrayList<StatisticsBean> statisticsBeans = new ArrayList<StatisticsBean>();
	ListView listView1;
	TextView tv_signamt, tv_signnum, tv_cardpayamt, tv_cardpaynum,
					tv_cashpayamt, tv_cashpaynum;
	private TextView stat_history;
	/**
	 * Extra body fields placed after signdate in the T028 request, in both the hashed text and the
	 * sent text.
	 */
	private String historyTxt = "<status>-1</status>" + "<page>1</page>"
					+ "<record>999</record>";
	
	Calendar calendar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat_today);
		//获取当前日期
		calendar = Calendar.getInstance();
		// Builds time as yyyyMMdd; Calendar.MONTH is zero-based, hence the +1, and a month or day
		// below 10 gets a leading zero, so month 3 and day 7 give the year followed by "03" and
		// "07".
		int m= calendar.get(Calendar.MONTH)+1;
		int d=calendar.get(Calendar.DATE);
		if(m<10){
			time=calendar.get(Calendar.YEAR)+"0" +(calendar.get(Calendar.MONTH)+1)+calendar.get(Calendar.DATE);
			if(d<10){
				time=calendar.get(Calendar.YEAR)+"0" +(calendar.get(Calendar.MONTH)+1)+"0"+calendar.get(Calendar.DATE);
			}
		}else{
			time=calendar.get(Calendar.YEAR)+""+(calendar.get(Calendar.MONTH)+1)+calendar.get(Calendar.DATE);
			if(d<10){
				time=calendar.get(Calendar.YEAR)+""+(calendar.get(Calendar.MONTH)+1)+"0"+calendar.get(Calendar.DATE);
			}
		}

		listView1 = (ListView) findViewById(R.id.listView1);
		tv_signamt = (TextView) findViewById(R.id.tv_signamt);
		tv_signnum = (TextView) findViewById(R.id.tv_signnum);
		tv_cardpayamt = (TextView) findViewById(R.id.tv_cardpayamt);
		tv_cardpaynum = (TextView) findViewById(R.id.tv_cardpaynum);
		tv_cashpayamt = (TextView) findViewById(R.id.tv_cashpayamt);
		tv_cashpaynum = (TextView) findViewById(R.id.tv_cashpaynum);
		stat_history = (TextView) findViewById(R.id.stat_history);

		// Both requests depend on time, so it must be set before these calls. Only loadHistoryData
		// shows the progress dialog, but either callback hides it.
		loadData();
		loadHistoryData();
		stat_history.setOnClickListener(this);
	}
	/**
	 * Signing date as yyyyMMdd; it stays empty until onCreate fills it.
	 */
	String time="";
	void loadData() {
		System.out.println("time----"+time);
		// Request time is the current clock as yyyyMMddHHmmss, and the same string goes into both
		// the hashed text and the sent text so the two agree.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String requestTime = formatter.format(new Date());
		// The totals request has an empty extra body.
		String mac = String.format(xmlDataForMac, "T027",
						GlobalData._employeeID,
						GlobalData._mobileID_for_mpos, requestTime, time, "");
		MyLog.d("TaskActivity", mac);
		// The MD5 digest replaces the plain text and becomes the mac field of the request.
		mac = Tools.MD5(mac);

		String txt = String.format(xmlDataForRequest, "T027", GlobalData._employeeID,
						GlobalData._mobileID_for_mpos, requestTime, mac,time,"");
		MyLog.d("TaskActivity", txt);
		// Shop and terminal ids are sent both as form parameters and as header pairs, while the
		// signed XML travels in the context parameter.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merid",
						GlobalData._shopID_for_mpos));
		params.add(new BasicNameValuePair("termid",
						GlobalData._mobileID_for_mpos));
		params.add(new BasicNameValuePair("context", txt));
		ArrayList<NameValuePair> params_header = new ArrayList<NameValuePair>();
		params_header.add(new BasicNameValuePair("merid",
						GlobalData._shopID_for_mpos));
		params_header.add(new BasicNameValuePair("termid",
						GlobalData._mobileID_for_mpos));
		new HttpAsyncConnection().post(GlobalData.XmlUrlBase, params,
						totalsCallbackListener, params_header);
	}

	/**
	 * Handles the totals reply; any code other than 00 leaves the six TextViews as they were.
	 */
	HttpAsyncConnection.CallbackListener totalsCallbackListener = new HttpAsyncConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("TaskCallBack", result);
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
								.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
				Document doc = documentBuilder
								.parse(new ByteArrayInputStream(result
												.getBytes("UTF-8")));
				Element rootElement = doc.getDocumentElement();
				String response_code = getString(rootElement,
								"response_code");
				getString(rootElement, "response_msg");

				MyLog.d("TaskActivity", response_code);

				if ("00".equals(response_code)) {
					String signnum = getString(rootElement, "signnum");
					String signamt = getString(rootElement, "signamt");
					String cardpaynum = getString(rootElement,
									"cardpaynum");
					String cardpayamt = getString(rootElement,
									"cardpayamt");
					String cashpaynum = getString(rootElement,
									"cashpaynum");
					String cashpayamt = getString(rootElement,
									"cashpayamt");
					// getString returns an empty string for a missing tag, so an absent total
					// shows blank.
					tv_cardpayamt.setText(cardpayamt + "");
					tv_cardpaynum.setText(cardpaynum + "");
					tv_cashpayamt.setText(cashpayamt + "");
					tv_cashpaynum.setText(cashpaynum + "");
					tv_signamt.setText(signamt + "");
					tv_signnum.setText(signnum + "");
					
				}

			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(StatTodayActivity.this,
								"服务器繁忙，请稍后再试");

			}
		}
	};

	void loadHistoryData() {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Unlike loadData, this request time comes from the calendar captured in onCreate, not
		// from the current clock.
		String requestTime = formatter.format(calendar.getTime());
		String mac = String.format(xmlDataForMac, "T028",
						GlobalData._employeeID,
						GlobalData._mobileID_for_mpos, requestTime, time,
						historyTxt);
		MyLog.d("TaskActivity", mac);
		mac = Tools.MD5(mac);

		String txt = String.format(xmlDataForRequest, "T028", GlobalData._employeeID,
						GlobalData._mobileID_for_mpos, requestTime, mac,
						time, historyTxt);
		MyLog.d("TaskActivity", txt);

		DHJTApplication.ShowProgress(StatTodayActivity.this, "正在努力查询中",
						"请稍候...");
		// Replaces the shared task lists in GlobalData with new empty lists before the query is
		// sent.
		GlobalData._taskData_all = new ArrayList<>();
		GlobalData._taskData_finished = new ArrayList<>();
		GlobalData._taskData_unfinished = new ArrayList<>();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merid",
						GlobalData._shopID_for_mpos));
		params.add(new BasicNameValuePair("termid",
						GlobalData._mobileID_for_mpos));
		params.add(new BasicNameValuePair("context", txt));

		ArrayList<NameValuePair> params_header = new ArrayList<NameValuePair>();
		params_header.add(new BasicNameValuePair("merid",
						GlobalData._shopID_for_mpos));
		params_header.add(new BasicNameValuePair("termid",
						GlobalData._mobileID_for_mpos));
		new HttpAsyncConnection().post(GlobalData.XmlUrlBase, params,
						historyCallbackListener, params_header);
		

	}

	HttpAsyncConnection.CallbackListener historyCallbackListener = new HttpAsyncConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			try {
				
				// Clearing first means each callback replaces the rows instead of appending to
				// them.
				statisticsBeans.clear();
				DHJTApplication.HideProgress();
				System.out.println("HistoryCallBack---" + result);
				MyLog.d("HistoryCallBack", result);
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
								.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
				Document doc = documentBuilder
								.parse(new ByteArrayInputStream(result
												.getBytes("UTF-8")));
				Element rootElement = doc.getDocumentElement();
				String response_code = getString(rootElement,
								"response_code");
				getString(rootElement, "response_msg");
				MyLog.d("HistoryCallBack", rootElement.toString());

				if ("00".equals(response_code)) {
					getString(rootElement, "ordernum");
					String recordStr = getString(rootElement, "record");
					// A missing or non-numeric record tag makes Integer.valueOf throw, and the
					// catch turns that into the busy-server dialog.
					int record = Integer.valueOf(recordStr);
					if (record > 0) {
						// Each field holds one value per order, separated by semicolons, so entry
						// i of every array belongs to the same order; for example, orderno A;B
						// with payway 01;02 gives two rows.
						String[] orderno = getString(rootElement, "orderno")
										.trim().split(";");
						String[] status = getString(rootElement, "status")
										.trim().split(";");
						String[] tracetime = getString(rootElement,
										"tracetime").trim().split(";");
						String[] payway = getString(rootElement, "payway")
										.trim().split(";");
						String[] coddtl = getString(rootElement, "coddtl")
										.trim().split(";");
						getString(rootElement, "cardid")
										.trim().split(";");

						// record drives the loop, so an array shorter than record throws
						// ArrayIndexOutOfBoundsException, which reaches the catch before any
						// adapter is set.
						for (int i = 0; i < record; i++) {
							StatisticsBean bean = new StatisticsBean();
							bean.orderno = orderno[i];
							bean.status = status[i];
							bean.tracetime = tracetime[i];
							bean.payway = payway[i];
							bean.coddtl = coddtl[i];
							statisticsBeans.add(bean);
						}
						// A new adapter is set on each reply, so the list redraws from
						// statisticsBeans.
						listView1.setAdapter(new StatAdapter());
						
					}else{
						Toast.makeText(StatTodayActivity.this, "暂无数据!", Toast.LENGTH_LONG).show();
					}
				}

			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(StatTodayActivity.this,
								"服务器繁忙，请稍后再试");

			}
		}
	};

	/**
	 * Returns the trimmed text of the first element with this tag anywhere under the root, or an
	 * empty string when there is none. An element with no child node makes getFirstChild return
	 * null and the call throw, and both callbacks catch that.
	 */
	public static String getString(Element rootElement, String itemName) {
		NodeList nl = rootElement.getElementsByTagName(itemName);
		if (nl.getLength() > 0) {
			return nl.item(0).getFirstChild().getNodeValue().trim();
		}
		return "";
	}

	/**
	 * Closes this screen.
	 */
	public void backClick(View view) {
		finish();
	}

	class StatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return statisticsBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: only when convertView is null is a row inflated and its four
			// TextViews cached in its tag; recycled rows reuse the cached views.
			ViewHodler hodler;
			if (convertView == null) {
				hodler = new ViewHodler();
				convertView = LayoutInflater.from(StatTodayActivity.this)
								.inflate(R.layout.statistical_item, null);
				hodler.tv_orderno = (TextView) convertView
								.findViewById(R.id.tv_orderno);
				hodler.tv_tracetime = (TextView) convertView
								.findViewById(R.id.tv_tracetime);
				hodler.tv_coddtl = (TextView) convertView
								.findViewById(R.id.tv_coddtl);
				hodler.tv_payway = (TextView) convertView
								.findViewById(R.id.tv_payway);
				convertView.setTag(hodler);
			} else {
				hodler = (ViewHodler) convertView.getTag();
			}
			hodler.tv_orderno
							.setText(statisticsBeans.get(position).orderno);
			hodler.tv_tracetime
							.setText(statisticsBeans.get(position).tracetime);
			// The amount is shown with the yuan suffix.
			hodler.tv_coddtl.setText(statisticsBeans.get(position).coddtl
							+ "元");
			// Payway code 01 shows cash, 02 shows bank card, and any other code is shown as
			// received.
			if (statisticsBeans.get(position).payway.equals("01")) {
				hodler.tv_payway.setText("现金");
			} else if (statisticsBeans.get(position).payway.equals("02")) {
				hodler.tv_payway.setText("银行卡");
			} else {
				hodler.tv_payway.setText(statisticsBeans.get(position).payway);
			}

			return convertView;
		}

		class ViewHodler {
			TextView tv_orderno;
			TextView tv_tracetime;
			TextView tv_coddtl;
			TextView tv_payway;
		}
	}

	/**
	 * Only the history link is handled; it opens StatHistoryActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stat_history:
			Intent intent_history = new Intent(this,
							StatHistoryActivity.class);
			startActivity(intent_history);
			break;
		default:
			break;
		}
	}

}
