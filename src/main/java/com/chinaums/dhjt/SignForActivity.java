/*
 * Looks up waybills in three modes chosen by _signForType: normal, quick (with an amount) and
 * merge. Normal and quick send one query to GlobalData.UrlBase through HttpAsyncConnection and,
 * when the reply has code 0, store it in GlobalData and open a detail screen. Merge mode adds
 * waybills one at a time with query_and_add, keeping _items_id, _items_money, _data and
 * GlobalData._mergeMoney in step. On confirm, merge() and mergeNext() send one mergequery per
 * waybill in order, each sent from the previous reply's callback, and then open
 * PayTypeSelectActivity. When the auto box is checked, a Handler rewrites the waybill field once a
 * second.
 */
package com.chinaums.dhjt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.StateCheck;
import com.chinaums.util.activity.CaptureActivity;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignForActivity extends BaseActivity {
	/**
	 * Static so the nested static handler can reach it; each findAndInitViews call replaces it
	 * with a handler bound to the newest instance.
	 */
	private static ChangeTimePerSecond changeTimePerSecond;
	/**
	 * The only message code the handler uses; every start and stop of the auto-fill loop goes
	 * through this value.
	 */
	private static final int AUTO_WAYBILL = 0;
	Button _back;
	TextView _scan;
	LinearLayout _signforNormal, _signforQuick;
	LinearLayout _signforNormalLine, _signforQuickLine;
	LinearLayout _payMerge;
	View _payMergeControls;
	LinearLayout _payMergeLine;
	LinearLayout _linearMoney,_linearMoney_1;
	/**
	 * Static so ChangeTimePerSecond can write to it without an outer instance; it holds the field
	 * of whichever instance was created last.
	 */
	static EditText _itemID;
	EditText _money;
	Button _query;
	/**
	 * Backing rows for _adapter; the keys "order_id" and "money" must match the from-array given
	 * to the SimpleAdapter.
	 */
	ArrayList<Map<String, Object>> _data;
	ListView _listView;
	SimpleAdapter _adapter;
	TextView _total_money;
	// 合单查询
	Button query_and_add;
	/**
	 * Kept in step with _items_money, index by index: entry i is a waybill id and entry i of
	 * _items_money is its goods money plus carriage. It also serves for the duplicate check and
	 * sets the merge order.
	 */
	ArrayList<String> _items_id = new ArrayList<String>();
	ArrayList<Float> _items_money = new ArrayList<Float>();
	// 当前点击的按钮（搜索框前边）
	int _signForType = GlobalData.SignForType_Normal;

	/**
	 * Work queue for the merge chain: a copy of _items_id whose front entry is removed for each
	 * request.
	 */
	ArrayList<String> mergeItems = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_for);
		// Creates heDanSB before any view or callback can append to it.
		clearAllHeBing();
		findAndInitViews();
		
	}
	@Override
	protected void onStart() {
		// Runs on every return to the screen; if the box was checked, unchecking it fires the
		// listener, which cancels the pending tick before the field is cleared.
		clearAllHeBing();
		cb_auto_quick.setChecked(false);
		_itemID.setText("");
		_money.setText("");
		super.onStart();
	}
	private void findAndInitViews() {
		// Must be created before whenClickNormal() runs further down, because that method calls
		// removeMessages on it.
		changeTimePerSecond = new ChangeTimePerSecond(this);
		_back = (Button) findViewById(R.id.button_back);
		_scan = (TextView) findViewById(R.id.button_scan);

		_signforNormal = (LinearLayout) findViewById(R.id.signfor_normal);
		_signforQuick = (LinearLayout) findViewById(R.id.signfor_quick);
		_signforNormalLine = (LinearLayout) findViewById(R.id.signfor_normal_line);
		_signforQuickLine = (LinearLayout) findViewById(R.id.signfor_quick_line);

		// 合并快速
		_payMerge = (LinearLayout) findViewById(R.id.pay_merge);
		_payMergeControls = findViewById(R.id.pay_merge_controls);
		_payMergeLine = (LinearLayout) findViewById(R.id.pay_merge_line);

		// 容器
		rl_container_quicksign = (RelativeLayout) findViewById(R.id.rl_container_quicksign);
		// 自动扫描
		cb_auto_quick = (CheckBox) findViewById(R.id.cb_auto_quick);
		// Set before the change listener is attached, so no tick is started here.
		cb_auto_quick.setChecked(false);
		_itemID = (EditText) findViewById(R.id.input_item_id);
		// Clear icon for the waybill field; it also turns auto-fill off so the next tick doesn't
		// refill the field.
		final View imgDel = findViewById(R.id.delete);
		imgDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_itemID.setText("");
				cb_auto_quick.setChecked(false);
			}
		});
		_itemID.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// In merge mode the icon is left as the merge tab set it (hidden), whatever the
				// text length.
				if(_signForType != GlobalData.SignForType_Merge){
					if(_itemID.getText().length() == 0){
						imgDel.setVisibility(View.GONE);
					}else{
						imgDel.setVisibility(View.VISIBLE);
					}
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
		_linearMoney = (LinearLayout) findViewById(R.id.linear_money);
		_linearMoney_1 = (LinearLayout) findViewById(R.id.linear_money_1);
		_money = (EditText) findViewById(R.id.input_money);
		_query = (Button) findViewById(R.id.button_query);
		// Each new instance starts with empty shared merge totals.
		_linearMoney.setVisibility(View.GONE);
		GlobalData._mergeMoney = 0f;
		GlobalData._mergeMessages = new JSONArray();

		_total_money = (TextView) findViewById(R.id.total_money);
		query_and_add = (Button) findViewById(R.id.query_and_add);
		_listView = (ListView) findViewById(R.id.items);
		_data = new ArrayList<Map<String, Object>>();
		// Adding 0.00001 before formatting with "0.00" lifts a float sum that lands just under a
		// half-cent back to the intended cent; with the total at 0 it shows "0.00元".
		_total_money.setText(new DecimalFormat("0.00")
				.format(GlobalData._mergeMoney + 0.00001) + "元");

		_adapter = new SimpleAdapter(this, _data, R.layout.list_item_signfor,
				new String[] { "order_id", "money" }, new int[] {
						R.id.order_id, R.id.money });
		_listView.setAdapter(_adapter);
		// Resets every piece of merge state together: the local lists, the list rows, the shared
		// total and messages, and heDanSB.
		findViewById(R.id.btn_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearAllHeBing();
						_items_id.clear();
						_items_money.clear();
						_data.clear();
						_adapter.notifyDataSetChanged();
						GlobalData._mergeMoney = 0f;
						GlobalData._mergeMessages = new JSONArray();
						_total_money.setText(new DecimalFormat("0.00")
								.format(GlobalData._mergeMoney + 0.00001) + "元");
					}
				});
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the pending tick so the handler stops rescheduling itself after the
				// screen closes.
				changeTimePerSecond.removeMessages(AUTO_WAYBILL);
				finish();
			}
		});

		// 扫描
		_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(SignForActivity.this,
							CaptureActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		// 切换-->普通
		whenClickNormal();
		// 切换-->普通（点击）
		_signforNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// A visible underline means normal mode is already active; returning keeps the
					// typed waybill from being cleared.
					if(_signforNormalLine.isShown()) {
						return;
					}
					_signForType = GlobalData.SignForType_Normal;// 标记
					whenClickNormal();
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		// 包裹相应事件
		// 切换-->包裹
		// 切换-->包裹（点击）
		_signforQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if(_signforQuickLine.isShown()) {
						return;
					}
					// 收集标志1
					_itemID.setText("");
					// Quick mode shows the amount rows and the auto-fill container and hides the
					// merge controls and the add button.
					_signForType = GlobalData.SignForType_Quick;
					query_and_add.setVisibility(View.GONE);

					_signforQuickLine.setVisibility(View.VISIBLE);

					_signforNormalLine.setVisibility(View.GONE);

					_payMergeLine.setVisibility(View.GONE);
					_payMergeControls.setVisibility(View.GONE);

					_linearMoney.setVisibility(View.VISIBLE);
					_linearMoney_1.setVisibility(View.VISIBLE);
					_query.setText(R.string.query);
					rl_container_quicksign.setVisibility(View.VISIBLE);
					// Re-entering quick mode resumes auto-fill if the box was left checked, or
					// makes sure no tick is pending.
					if(cb_auto_quick.isChecked()) {
						changeTimePerSecond.sendEmptyMessage(AUTO_WAYBILL);
					}else {
						changeTimePerSecond.removeMessages(AUTO_WAYBILL);
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});
		// Checking the box starts an immediate tick, and the handler then repeats every second.
		// Unchecking cancels it and clears the generated id.
		cb_auto_quick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean flag) {
				if(flag) {
					changeTimePerSecond.sendEmptyMessage(AUTO_WAYBILL);
				} else {
					changeTimePerSecond.removeMessages(AUTO_WAYBILL);
					_itemID.setText("");
				}
			}
		});

		// 合并查询// 切换-->合并查询（点击）
		_payMerge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if(_payMergeLine.isShown()) {
						return;
					}
					// 收集标志2
					imgDel.setVisibility(View.GONE);
					// Merge mode hides the amount rows and turns the query button into the
					// next-step button, which acts on the collected list instead of the text
					// field.
					_signForType = GlobalData.SignForType_Merge;
					query_and_add.setVisibility(View.VISIBLE);
					_signforQuickLine.setVisibility(View.GONE);
					_payMergeLine.setVisibility(View.VISIBLE);

					_signforNormalLine.setVisibility(View.GONE);

					_linearMoney.setVisibility(View.GONE);
					_payMergeControls.setVisibility(View.VISIBLE);
					_linearMoney_1.setVisibility(View.GONE);
					_query.setText(R.string.next_step);
					rl_container_quicksign.setVisibility(View.GONE);
					
					// Generated ids are not used in merge mode, so the field is cleared and
					// auto-fill is stopped.
					_itemID.setText("");
					changeTimePerSecond.removeMessages(AUTO_WAYBILL);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		_query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Merge uses only the ids already added through query_and_add; the current
					// text in the field is ignored.
					if(_signForType == GlobalData.SignForType_Merge) // 合并查询
					{
						if(_items_id.isEmpty()) {
							GlobalData.ShowHintDialog(SignForActivity.this,
									"请输入或扫描运单号");
							_itemID.requestFocus();
							return;
						}
						int size = _items_id.size();
						// The chain in merge() removes one id and mergeNext() removes at least one
						// more, so fewer than two is rejected here.
						if(size < 2) {
							GlobalData.ShowHintDialog(SignForActivity.this,
									"合并需要至少2个运单号");
							_itemID.requestFocus();
							return;
						}
						AlertDialog.Builder ab = new AlertDialog.Builder(
								SignForActivity.this);
						// The confirmation shows the same running total as the list footer, with
						// the same 0.00001 lift.
						ab.setMessage(String.format("你需要支付总额%s 确定支付吗？",
								new DecimalFormat("0.00").format(GlobalData._mergeMoney + 0.00001)));
						ab.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										merge();
									}
								});
						ab.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						ab.create().show();
					} else {
						String itemID = _itemID.getText().toString();
						// The raw text is not trimmed here, so input made only of spaces passes
						// this check.
						if("".equals(itemID)) {
							GlobalData.ShowHintDialog(SignForActivity.this,
									"请输入或扫描运单号");
							_itemID.requestFocus();
							return;
						}

						// 包裹
						if(_signForType == GlobalData.SignForType_Quick) {
							// Auto-fill stops so the field keeps the id being queried;
							// quickQueryCallbackListener reads the field again when the reply
							// arrives.
							changeTimePerSecond.removeMessages(AUTO_WAYBILL);
							boolean isMoneyOK = true;
							// An empty or non-numeric amount makes parseFloat throw, which clears
							// isMoneyOK; GlobalData._currentMoney is written only after a
							// successful parse.
							float money = 0;
							try {
								money = Float.parseFloat(_money.getText()
										.toString());
								GlobalData._currentMoney = money;
							} catch (Exception ex) {
								isMoneyOK = false;
							}

							// The id length must be 6 to 25 inclusive: a 26-character id fails
							// here and a 5-character one fails on the next check.
							if(itemID.length() > 25) {
								GlobalData.ShowHintDialog(SignForActivity.this,
										"运单编号长度须在25位以下");
								_itemID.requestFocus();
								return;
							}

							if(itemID.length() < 6) {
								GlobalData.ShowHintDialog(SignForActivity.this,
										"运单编号长度须在6位以上");
								_itemID.requestFocus();
								return;
							}

							// Zero passes because only negative amounts are rejected.
							if(isMoneyOK && !(money < 0)) {
								MyLog.d("SignForActitity", "快速签收查询");
								DHJTApplication.ShowProgress(
										SignForActivity.this, "正在查询中",
										"请稍候...");
								// The "money" parameter sends the raw text of the amount field,
								// not the parsed float.
								List<NameValuePair> params = GlobalData
										.CreateParams("quickquery");
								params.add(new BasicNameValuePair(
										"employeeid", GlobalData._employeeID));
								params.add(new BasicNameValuePair("itemid",
										_itemID.getText().toString()));
								params.add(new BasicNameValuePair("money",
										_money.getText().toString()));
								new HttpAsyncConnection().post(
										GlobalData.UrlBase, params,
										quickQueryCallbackListener);
							} else {
								GlobalData.ShowHintDialog(SignForActivity.this,
										"请输入正确的金额");
								_money.requestFocus();
								return;
							}
						} else {
							// Normal mode sends an action "query" with only the employee and
							// waybill ids and no amount.
							MyLog.d("SignForActitity", "传统签收查询");
							// 传统签收
							DHJTApplication.ShowProgress(SignForActivity.this,
									"正在查询中", "请稍候...");
							List<NameValuePair> params = GlobalData
									.CreateParams("query");
							params.add(new BasicNameValuePair("employeeid",
									GlobalData._employeeID));
							params.add(new BasicNameValuePair("itemid",
									_itemID.getText().toString()));
							new HttpAsyncConnection().post(
									GlobalData.UrlBase, params,
									queryCallbackListener);
						}
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		// 合并查询
		query_and_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the same view as _itemID and trims it, so in this path surrounding spaces
				// are dropped before the empty and duplicate checks.
				final String itemid = ((TextView) findViewById(R.id.input_item_id)).getText()
						.toString().trim();
				if(TextUtils.isEmpty(itemid)) {
					Toast.makeText(SignForActivity.this, "空运单号不能查找哟~",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Stops the same waybill from being counted twice in the list and the total.
				if(_items_id.contains(itemid)) {
					Toast.makeText(SignForActivity.this, "该运单号已被查询并加入！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(itemid)) {
					GlobalData.ShowHintDialog(SignForActivity.this, "请输入或扫描运单号");
					_itemID.requestFocus();
				} else {
					DHJTApplication.ShowProgress(SignForActivity.this,
							"正在查询并合单", "请稍候...");
					List<NameValuePair> params = GlobalData
							.CreateParams("query");
					params.add(new BasicNameValuePair("employeeid",
							GlobalData._employeeID));
					params.add(new BasicNameValuePair("itemid", itemid));
					// This request uses its own inline callback, so the reply is applied to the
					// merge list instead of opening a detail screen.
					new HttpAsyncConnection().post(
							GlobalData.UrlBase,
							params,
							new HttpAsyncConnection.CallbackListener() {

								public void callBack(String result) {
									try {
										DHJTApplication.HideProgress();
										MyLog.d("queryCallback", result);
										JSONObject resultObj = new JSONObject(
												result);
										int code = resultObj.getInt("code");
										if(code == 0) {
											MyLog.d("queryCallback",
													"查询成功,resultObj="
															+ resultObj
																	.toString());
											// The id is recorded in heDanSB before the state
											// check, so it is recorded even when that check turns
											// the waybill down.
											heDanSB.append(itemid + ",");
											// When StateCheck.stateMergeSuccess returns false,
											// nothing is added to the lists or the total.
											if(!StateCheck.stateMergeSuccess(
													SignForActivity.this,
													resultObj))
												return;
											GlobalData._currentItemID = itemid;
											// A missing or non-numeric "money" or "carriage"
											// counts as 0: money "12.5" with no carriage gives a
											// row of "12.50元".
											float goodsMoney = 0, carriage = 0;
											try {
												goodsMoney = Float.parseFloat(resultObj
														.getString("money"));
											} catch (Exception ex) {
											}
											try {
												carriage = Float.parseFloat(resultObj
														.getString("carriage"));
											} catch (Exception ex) {
											}

											_items_id
													.add(GlobalData._currentItemID);

											_items_money.add(goodsMoney + carriage);
											Map<String, Object> item = new HashMap<String, Object>();
											item.put(
													"order_id",
													GlobalData._currentItemID);
											item.put(
													"money",
													new DecimalFormat("0.00")
															.format(goodsMoney + carriage
																	+ 0.00001)
															+ "元");
											// The first row of a new merge clears totals left over
											// from an earlier merge, including the total kept
											// after the last merge went to payment.
											if(_data.isEmpty()) {
												GlobalData._mergeMoney = 0f;
												GlobalData._mergeMessages = new JSONArray();
											}
											_data.add(item);
											_adapter.notifyDataSetChanged();

											// Running total; after rows of 12.5 and 8 it is 20.5,
											// shown as "20.50元".
											GlobalData._mergeMoney += (goodsMoney + carriage);

											_total_money
													.setText(new DecimalFormat(
															"0.00")
															.format(GlobalData._mergeMoney
																	+ 0.00001)
															+ "元");
										} else {
											MyLog.d("queryCallback", "查询失败");
											GlobalData.ShowHintDialog(
													SignForActivity.this,
													resultObj.getString("msg"));
										}
									} catch (Exception ex) {
										MyLog.log(ex);
										GlobalData.ShowHintDialog(
												SignForActivity.this,
												"查询失败:服务器繁忙,请稍后再试");
									}
								}

							});
				}
			}
		});
	}

	/**
	 * Starts the merge chain. The _query check guarantees at least two ids, so remove(0) succeeds
	 * and ids are left for mergeNext(). The first request carries an empty vitemid and flag "0".
	 * The progress dialog stays up until the last callback or a failure hides it.
	 */
	private void merge() {
		DHJTApplication.ShowProgress(SignForActivity.this, "正在查询并合单",
				"请稍候...");

		mergeItems.clear();
		mergeItems.addAll(_items_id);
		String itemId = mergeItems.remove(0);
		List<NameValuePair> params = GlobalData.CreateParams("mergequery");
		params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
		params.add(new BasicNameValuePair("itemid", itemId));
		params.add(new BasicNameValuePair("vitemid", ""));
		params.add(new BasicNameValuePair("flag", "0"));
		Log.e("request", params.toString());
		new HttpAsyncConnection().post(GlobalData.UrlBase, params,
				mergeNextCallbackListener);

	}

	/**
	 * Sends the next id with the vitemid returned by the previous reply: flag "1" with
	 * mergeNextCallbackListener while ids remain, flag "2" with mergeLastCallbackListener for the
	 * last one. For ids A, B and C the requests are A/0, B/1 and C/2, each carrying the vitemid
	 * from the reply before it.
	 */
	private void mergeNext() {
		String itemId = mergeItems.remove(0);
		List<NameValuePair> params = GlobalData.CreateParams("mergequery");
		params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
		params.add(new BasicNameValuePair("itemid", itemId));
		params.add(new BasicNameValuePair("vitemid", GlobalData._mergeItemID));
		if(mergeItems.isEmpty()) {
			params.add(new BasicNameValuePair("flag", "2")); // 最后一个
			Log.e("request", params.toString());
			new HttpAsyncConnection().post(GlobalData.UrlBase, params,
					mergeLastCallbackListener);
		} else {
			params.add(new BasicNameValuePair("flag", "1")); // 非最后一个
			Log.e("request", params.toString());
			new HttpAsyncConnection().post(GlobalData.UrlBase, params,
					mergeNextCallbackListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// heDanSB is reset on every resume, including when coming back from the scanner.
		clearAllHeBing();
		if(GlobalData._needReturn) {
			MyLog.d("派件签收界面", "不再回退");
			GlobalData._needReturn = false;
		}
		// A waybill scanned elsewhere arrives through GlobalData._scanResult. It is copied into
		// the field and cleared so it isn't read twice, then the current mode's button is clicked
		// by code.
		if(GlobalData._scanResult != null && !"".equals(GlobalData._scanResult)) {
			_itemID.setText(GlobalData._scanResult);
			GlobalData._scanResult = "";
			if(_signForType == GlobalData.SignForType_Merge)
				query_and_add.performClick();
			else
				_query.performClick();
		}
	}

	/**
	 * Only changes the views and stops auto-fill; callers set _signForType themselves, and at
	 * first launch it is already Normal.
	 */
	private void whenClickNormal() {
		query_and_add.setVisibility(View.GONE);
		_signforNormalLine.setVisibility(View.VISIBLE);
		_signforQuickLine.setVisibility(View.GONE);
		_linearMoney.setVisibility(View.GONE);
		_linearMoney_1.setVisibility(View.GONE);
		_payMergeLine.setVisibility(View.GONE);
		_payMergeControls.setVisibility(View.GONE);
		_query.setText(R.string.query);
		rl_container_quicksign.setVisibility(View.GONE);
		_itemID.setText("");
		changeTimePerSecond.removeMessages(AUTO_WAYBILL);
	}
	private CheckBox cb_auto_quick;
	private RelativeLayout rl_container_quicksign;

	/**
	 * Auto-fill loop: each message writes the employee id, a hyphen and a 14-digit yyyyMMddHHmmss
	 * timestamp into _itemID, then posts the same message again one second later. It runs until
	 * removeMessages(AUTO_WAYBILL) is called.
	 */
	static class ChangeTimePerSecond extends Handler
	{
		/**
		 * A weak reference, so a pending message does not keep the activity from being collected.
		 */
		WeakReference<Activity> mActivityReference;

		ChangeTimePerSecond(Activity activity)
		{
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final Activity activity = mActivityReference.get();
			// Once the activity has been collected nothing is written or rescheduled, so the loop
			// ends on its own.
			if(activity != null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());
				String currentDate = formatter.format(curDate);
				_itemID.setText(GlobalData._employeeID + "-" + currentDate);
				changeTimePerSecond.sendEmptyMessageDelayed(AUTO_WAYBILL, 1000);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Resets the merge record and stops auto-fill before the default back handling closes the
		// screen.
		clearAllHeBing();
		changeTimePerSecond.removeMessages(AUTO_WAYBILL);
		super.onBackPressed();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity on key-down, and the event is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Callback for each middle step of the chain. On code 0 the reply's vitemid is copied into its
	 * "itemid" and kept as GlobalData._mergeItemID for the next request. The reply is appended to
	 * _mergeMessages and mergeNext() sends the next id. On failure the chain stops, the progress
	 * dialog is hidden, and the remaining ids stay in mergeItems.
	 */
	HttpAsyncConnection.CallbackListener mergeNextCallbackListener = new HttpAsyncConnection.CallbackListener() {

		public void callBack(String result) {
			try {
				MyLog.d("merge0Callback", result);
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if(code == 0) {
					MyLog.d("merge0Callback",
							"合单成功,resultObj=" + resultObj.toString());
					// Copying vitemid into "itemid" makes each stored message carry the merged id
					// under the same key as the other replies.
					resultObj.put("itemid", resultObj.getString("vitemid"));
					GlobalData._mergeItemID = resultObj.getString("vitemid");
					GlobalData._mergeMessages.put(resultObj);
					mergeNext();
				} else {
					DHJTApplication.HideProgress();
					MyLog.d("merge0Callback", "合单失败");
					GlobalData.ShowHintDialog(SignForActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				DHJTApplication.HideProgress();
				MyLog.log(ex);
				GlobalData.ShowHintDialog(SignForActivity.this,
						"查询失败:服务器繁忙,请稍后再试");
			}
		}

	};
	/**
	 * Callback for the last step. On code 0 the final reply is appended and made the current
	 * message, the type is set to merge, and the payment screen opens. The local list is then
	 * emptied and the footer shows 0.00. GlobalData._mergeMoney keeps the total until the next
	 * merge starts.
	 */
	HttpAsyncConnection.CallbackListener mergeLastCallbackListener = new HttpAsyncConnection.CallbackListener() {

		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("merge1Callback", result);
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if(code == 0) {
					MyLog.d("merge1Callback",
							"合单成功,resultObj=" + resultObj.toString());

					GlobalData._mergeMessages.put(resultObj);
					GlobalData._currentMessage = resultObj;
					GlobalData._currentSignForType = GlobalData.SignForType_Merge;

					Intent intent = new Intent(SignForActivity.this,
							PayTypeSelectActivity.class);
					startActivity(intent);

					_data.clear();
					_items_id.clear();
					_items_money.clear();
					_adapter.notifyDataSetChanged();
					_total_money.setText(new DecimalFormat("0.00")
							.format(0f + 0.00001) + "元");
				} else {
					DHJTApplication.HideProgress();
					MyLog.d("merge1Callback", "合单失败");
					GlobalData.ShowHintDialog(SignForActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				DHJTApplication.HideProgress();
				MyLog.log(ex);
				GlobalData.ShowHintDialog(SignForActivity.this,
						"查询失败:服务器繁忙,请稍后再试");
			}
		}

	};
	/**
	 * Normal-mode reply: the waybill id is read from the field when the reply arrives, not when
	 * the request was sent. On success it opens SignForDetailActivity.
	 */
	HttpAsyncConnection.CallbackListener queryCallbackListener = new HttpAsyncConnection.CallbackListener() {

		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();

				MyLog.d("queryCallback", result);

				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if(code == 0) {
					MyLog.d("queryCallback",
							"查询成功,resultObj=" + resultObj.toString());

					GlobalData._currentItemID = _itemID.getText().toString();
					GlobalData._currentMessage = resultObj;
					GlobalData._currentSignForType = GlobalData.SignForType_Normal;

					Intent intent = new Intent(SignForActivity.this,
							SignForDetailActivity.class);
					startActivity(intent);

				} else {
					MyLog.d("queryCallback", "查询失败");
					GlobalData.ShowHintDialog(SignForActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				MyLog.log(ex);

				GlobalData.ShowHintDialog(SignForActivity.this,
						"查询失败:服务器繁忙,请稍后再试");
			}
		}

	};
	/**
	 * Quick-mode reply: the same flow as the normal reply, but it records the quick type and opens
	 * SignForQuickActivity.
	 */
	HttpAsyncConnection.CallbackListener quickQueryCallbackListener = new HttpAsyncConnection.CallbackListener() {

		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();

				MyLog.d("quickQueryCallback", result);

				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if(code == 0) {
					MyLog.d("queryCallback",
							"查询成功,resultObj=" + resultObj.toString());

					GlobalData._currentItemID = _itemID.getText().toString();
					GlobalData._currentMessage = resultObj;
					GlobalData._currentSignForType = GlobalData.SignForType_Quick;

					Intent intent = new Intent(SignForActivity.this,
							SignForQuickActivity.class);
					startActivity(intent);
				} else {
					MyLog.d("queryCallback", "查询失败");
					GlobalData.ShowHintDialog(SignForActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(SignForActivity.this,
						"查询失败:服务器繁忙,请稍后再试");
			}
		}

	};
	/**
	 * Each waybill queried in merge mode is added here followed by a comma; clearAllHeBing
	 * replaces it on create, start, resume, back and the clear button.
	 */
	private StringBuilder heDanSB;
	private void clearAllHeBing() {
		heDanSB = new StringBuilder();// 清空已经核对的单号
	}
}
