/*
 * Shows the stored details of one paid item from GlobalData._currentMessage and lets the user void
 * its card payment. Tapping cancel, when the status allows it, sends a void request to the card
 * payment service through voidOrder. The result comes back on a binder thread to
 * VoidOrderResultListener, which moves to the UI thread. If the record has no id_ref, the listener
 * only updates the record locally. Otherwise it posts a cancel, quickcancel or mergecancel
 * request, chosen by type, and cancelCallbackListener then marks the record as status "02", saves
 * it and closes the screen.
 */
package com.chinaums.dhjt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 撤销或确认取消界面
 *
 */
@SuppressLint("SimpleDateFormat")
public class PayCancelOKActivity extends BaseActivity {
	/**
	 * Sign-for type read from the message's "type" key; it is compared with
	 * GlobalData.SignForType_Normal, _Quick and _Merge to pick which server request reports a
	 * successful void.
	 */
	private int type;
	TextView _cancelStatus;//撤销状态
	TextView _addressee;//收件人
	TextView _voucherID,_itemID,_orderID,_itemStatus,_tel,_address,_money,_sendDate;
	Button _back;
	Button _cancel;
	private LinearLayout dizhi; 
	/**
	 * 初始化视图
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findAndInitViews, or every findViewById call returns null.
		setContentView(R.layout.activity_pay_cancel_ok);
		
		findAndInitViews();
	}

	/**
	 * 找到各个所需要的视图，并设置对应的事件监听
	 */
	private void findAndInitViews() {
		// GlobalData._currentMessage must be set before this screen starts, or this toString call
		// throws.
		MyLog.e("hahahah", GlobalData._currentMessage.toString());
		_back = (Button)findViewById(R.id.button_back);
		_voucherID = (TextView)findViewById(R.id.voucher_id);
		_itemID = (TextView)findViewById(R.id.item_id);
		_orderID = (TextView)findViewById(R.id.order_id);
		_itemStatus = (TextView)findViewById(R.id.item_status);
		_addressee = (TextView)findViewById(R.id.addressee);
		_tel = (TextView)findViewById(R.id.tel);
		_address = (TextView)findViewById(R.id.address);
		_money = (TextView)findViewById(R.id.money);
		_cancelStatus = (TextView)findViewById(R.id.cancel_status);
		_cancel = (Button)findViewById(R.id.button_cancel);
		dizhi = (LinearLayout) findViewById(R.id.dizhi);
		
		//设置邮件信息
		JSONObject data = GlobalData._currentMessage;
			MyLog.e("van...撤销撤销",data.toString());
			try {
				// All fields are read in one try block, so the first missing required key (type,
				// voucherid, status, orderid, money) stops the rest; the error is only printed and
				// later views keep their layout text.
				type = data.getInt("type");
				_voucherID.setText(data.getString("voucherid"));
				_itemID.setText(GlobalData._currentItemID);
				// Only status "03" counts as cancellable, and the cancel button later checks the
				// label text set here instead of the status itself, so the two strings must stay
				// identical.
				boolean canCancel = "03".equals(data.getString("status"));
				_cancelStatus.setText(canCancel ? "可以撤销" : "不能撤销");
				_cancelStatus.setTextColor(canCancel ? 0xFF00B050 : Color.RED);
				_orderID.setText(data.getString("orderid"));
				_itemStatus.setText(DictionaryData.getItemStatus(data.getString("status")));
				// optString falls back to the placeholder text only when the key is absent.
				_addressee.setText(data.optString("addressee","收件人缺失！"));
				_tel.setText(data.optString("mobile","手机号码缺失！"));
				_address.setText(data.optString("address","收件人地址缺失！"));
				// Total is money plus carriage, where a missing or empty carriage counts as 0; the
				// 0.00001 nudge lifts float values stored just under a half cent, e.g. 1.005f is
				// about 1.0049999 but becomes about 1.00501, which formats as "1.01" rather than
				// "1.00".
				float money = Float.parseFloat(data.getString("money"));
				String carriage = data.optString("carriage","0");
    			float carriageFee = !TextUtils.isEmpty(carriage) ? Float.parseFloat(carriage) : 0;
				_money.setText(new DecimalFormat("0.00").format(money + carriageFee + 0.00001) + "元");
			} catch (Exception e) {
				e.printStackTrace();
			}

		_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back closes this screen without changing any stored data.
				finish();
			}
		});
		//点击收件人电话直接实现打电话功能
		_tel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		_tel.getPaint().setAntiAlias(true);  //抗锯齿
		_tel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Whatever text the view currently shows is passed on as the number to dial.
				String number = _tel.getText().toString();
		          Tools.telPhone(PayCancelOKActivity.this, number); 
			}
			
		});  
		
		_address.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		_address.getPaint().setAntiAlias(true);  //抗锯齿
		_address.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The map screen is started with no extras.
				Intent intent = new Intent(PayCancelOKActivity.this,
						ItemMapActivity.class);
				startActivity(intent);
			}
		});
		_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {
					
					// The decision rests on the displayed label, so it follows the "03" check made
					// when the views were filled.
					String status = _cancelStatus.getText().toString().trim();
					if (!"可以撤销".equals(status)){
						GlobalData.ShowHintDialog(PayCancelOKActivity.this, "该运单不可撤销");
					} else {
						voidOrder();
					}
				} catch (Exception e) {
					MyLog.log(e);
				} 
			}
		});
	}
	
	/**
	 * These fields keep their values between calls; if the first getString throws, the second is
	 * skipped and both keep what they held before.
	 */
	private String liquidate_tenantno;
	private String liquidate_posno;

	/**
	 * Builds the void request bundle from the current message and global settings, then hands it
	 * to the payment service; the outcome arrives later through VoidOrderResultListener, not as a
	 * return value.
	 */
	public void voidOrder() {
		try {

			Bundle params = new Bundle();
			try {
				liquidate_tenantno = GlobalData._currentMessage
						.getString("liquidate_tenantno");
				liquidate_posno = GlobalData._currentMessage
						.getString("liquidate_posno");
			} catch (JSONException e) {
				MyLog.log(e);
			}

			// 商户号
			params.putString("billsMID", TextUtils.isEmpty(liquidate_tenantno) ? GlobalData._shopID_for_mpos
					: liquidate_tenantno);
			// 终端号
			params.putString("billsTID", TextUtils.isEmpty(liquidate_posno) ? GlobalData._mobileID_for_mpos
					: liquidate_posno);
			// 区分生产测试环境
			params.putBoolean("isProd", GlobalData._isProd_for_mpos);
			// 交易订单号
			params.putString("orderId",
					GlobalData._currentMessage.getString("orderid"));
			// 操作员，最多取前6位
			params.putString(
					"operator",
					GlobalData._employeeID.length() > 6 ? GlobalData._employeeID
							.substring(0, 6) : GlobalData._employeeID);
			// The memo stays null when the message has no seqno.
			String memo = null;
			try {
				memo = GlobalData._currentMessage.getString("seqno");
				MyLog.d("撤销备注", memo);
			} catch (JSONException e) {
				MyLog.log(e);
			}
			params.putString("memo", memo);

			// 小票类型：消费单
			params.putString("salesSlipType", "0");
			// Any failure here, including an unset service, is only logged, so the user sees no
			// dialog.
			ServiceManager.getInstance()
					.mUmsMposService
					.cancelTransaction(params, new VoidOrderResultListener());

		} catch (Exception ex) {
			MyLog.log(ex);
		}
	}

	/**
	 * The payment service calls this Binder stub on a binder thread, so all view work is posted to
	 * the UI thread.
	 */
	class VoidOrderResultListener extends IUmsMposResultListener.Stub {

		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						String voidStatus = result.getString("cancelStatus");

						// Only the exact string "success" is treated as a completed void; anything
						// else shows the service's resultInfo.
						if ("success".equals(voidStatus)) {
							JSONObject data = GlobalData._currentMessage;
							MyLog.e("van。。。撤销流水号", data.optString("id_message"));
							MyLog.e("van...撤销数据", data.toString());
							// The progress dialog is hidden in the local-only branch, in
							// cancelCallbackListener, or in the catch below.
							DHJTApplication.ShowProgress(
									PayCancelOKActivity.this, "正在撤销中",
									"请稍候...");
							// The service's deal time, read with the pattern yyyy-MM-dd HH:mm:ss,
							// is rewritten as yyyyMMddHHmmss for the canceldatetime parameter; a
							// string in another shape makes parse throw and lands in the catch.
							String dealDate = result.getString("dealDate");
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat sdf2 = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							Date dealdate = sdf.parse(dealDate);
							String dealDateString = sdf2.format(dealdate);
							MyLog.d("dealDate", dealDate);
							MyLog.d("dealDateString", dealDateString);

							// isNull is true when id_ref is missing or JSON null, and then no
							// server request is made.
							if (data.isNull("id_ref")) {
								// 没有 id_ref 时不请求服务器，只在本地更新状态
								GlobalData._currentItemID = _itemID.getText()
										.toString();
								GlobalData._currentMessage
										.put("itemid", GlobalData._currentItemID);
								// Status "02" marks the record as cancelled, and SaveData stores
								// the changed message.
								GlobalData._currentMessage.put("status", "02");
								GlobalData.SaveData(
										PayCancelOKActivity.this,
										GlobalData._currentMessage);
								DHJTApplication.HideProgress();
								final Dialog dialog = GlobalData
										.ShowHintDialog(
												PayCancelOKActivity.this,
												"撤销成功,点击确定后将回到主菜单");
								// The hint dialog's OK button is given a new listener so that
								// confirming also sets _needReturn and closes this screen.
								View ok = dialog.findViewById(R.id.ok);
								ok.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
			
										GlobalData._needReturn = true;
										MyLog.d("确认取消界面", "准备开始回退");
										dialog.dismiss();
										finish();
									}
								});
							} else {

								// Each type maps to one request name: normal to "cancel", quick to
								// "quickcancel", merge to "mergecancel"; a type matching none
								// sends nothing.
								if (type == GlobalData.SignForType_Normal) {

									List<NameValuePair> params = GlobalData
											.CreateParams("cancel");
									params.add(new BasicNameValuePair(
											"employeeid",
											GlobalData._employeeID));
									params.add(new BasicNameValuePair("itemid",
											data.getString("itemid")));
									params.add(new BasicNameValuePair("money",
											data.getString("money")));
									params.add(new BasicNameValuePair(
											"carriage", data
													.optString("carriage", "0")));
									params.add(new BasicNameValuePair("cardno",
											result.getString("pAccount")));
									MyLog.d("PayCancelOK",
											"refId=" + result.getString("refId"));
									params.add(new BasicNameValuePair("refno",
											data.getString("id_ref")));
									params.add(new BasicNameValuePair("posno",
											data.getString("id_message")));
									params.add(new BasicNameValuePair(
											"paydatetime", data.getString("paydatetime")));
									params.add(new BasicNameValuePair(
											"cancelrefno", result
													.getString("refId")));
									// cancelposno copies the value at list index 2, which is one
									// of the entries CreateParams put there, since employeeid is
									// only appended after them; changing what CreateParams returns
									// changes this value.
									params.add(new BasicNameValuePair(
											"cancelposno", params.get(2)
													.getValue()));
									MyLog.d("UploadIDMessage",
											"新流水号："
													+ params.get(2).getName()
													+ "=" + params.get(2).getValue());
									MyLog.d("UploadIDMessage",
											"新参考号："
													+ result.getString("refId"));
									MyLog.d("UploadIDMessage",
											"旧流水号："
													+ data.getString("id_message"));
									MyLog.d("UploadIDMessage",
											"旧参考号："
													+ data.optString("refno"));
									MyLog.d("UploadIDMessage",
											"交易时间："
													+ data.optString("paydatetime"));
									params.add(new BasicNameValuePair(
											"canceldatetime", dealDateString));
									params.add(new BasicNameValuePair(
											"canceldate", data
													.getString("date")));
									params.add(new BasicNameValuePair("seqno",
											data.getString("seqno")));
									// The post runs asynchronously, and cancelCallbackListener
									// handles the reply.
									new HttpAsyncConnection().post(
											GlobalData.UrlBase, params,
											cancelCallbackListener);
								} else if (type == GlobalData.SignForType_Quick) {
									// The quick request matches the normal one but carries no
									// carriage parameter.
									List<NameValuePair> params = GlobalData
											.CreateParams("quickcancel");
									params.add(new BasicNameValuePair(
											"employeeid",
											GlobalData._employeeID));
									params.add(new BasicNameValuePair("itemid",
											data.getString("itemid")));
									params.add(new BasicNameValuePair("money",
											data.getString("money")));
									params.add(new BasicNameValuePair("cardno",
											result.getString("pAccount")));
									MyLog.d("PayCancelOK",
											"refId=" + result.getString("refId"));
									params.add(new BasicNameValuePair("refno",
											data.getString("id_ref")));
									params.add(new BasicNameValuePair("posno",
											data.getString("id_message")));
									params.add(new BasicNameValuePair(
											"paydatetime", data.getString("paydatetime")));
									params.add(new BasicNameValuePair(
											"cancelrefno", result
													.getString("refId")));
									params.add(new BasicNameValuePair(
											"cancelposno", params.get(2)
													.getValue()));
									MyLog.d("UploadIDMessage",
											"新流水号："
													+ params.get(2).getName()
													+ "=" + params.get(2).getValue());
									MyLog.d("UploadIDMessage",
											"新参考号："
													+ result.getString("refId"));
									MyLog.d("UploadIDMessage",
											"旧流水号："
													+ data.getString("id_message"));
									MyLog.d("UploadIDMessage",
											"旧参考号："
													+ data.optString("refno"));
									params.add(new BasicNameValuePair(
											"canceldatetime", dealDateString));
									params.add(new BasicNameValuePair(
											"canceldate", data
													.getString("date")));
									params.add(new BasicNameValuePair("seqno",
											data.getString("seqno")));
									new HttpAsyncConnection().post(
											GlobalData.UrlBase, params,
											cancelCallbackListener);
								} else if (type == GlobalData.SignForType_Merge) {

									// The merge request carries the same parameters as the normal
									// one under the name "mergecancel".
									List<NameValuePair> params = GlobalData
											.CreateParams("mergecancel");
									params.add(new BasicNameValuePair(
											"employeeid",
											GlobalData._employeeID));
									params.add(new BasicNameValuePair("itemid",
											data.getString("itemid")));
									params.add(new BasicNameValuePair("money",
											data.getString("money")));
									params.add(new BasicNameValuePair(
											"carriage", data
													.optString("carriage", "0")));
									params.add(new BasicNameValuePair("cardno",
											result.getString("pAccount")));															
									MyLog.d("PayCancelOK",
											"refId=" + result.getString("refId"));
									params.add(new BasicNameValuePair("refno",
											data.getString("id_ref")));
									params.add(new BasicNameValuePair("posno",
											data.getString("id_message")));
									params.add(new BasicNameValuePair(
											"paydatetime", data.getString("paydatetime")));
									params.add(new BasicNameValuePair(
											"cancelrefno", result
													.getString("refId")));
									params.add(new BasicNameValuePair(
											"cancelposno", params.get(2)
													.getValue()));
									MyLog.d("UploadIDMessage",
											"新流水号："
													+ params.get(2).getName()
													+ "=" + params.get(2).getValue());
									MyLog.d("UploadIDMessage",
											"新参考号："
													+ result.getString("refId"));
									MyLog.d("UploadIDMessage",
											"旧流水号："
													+ data.getString("id_message"));
									MyLog.d("UploadIDMessage",
											"旧参考号："
													+ data.optString("refno"));
									params.add(new BasicNameValuePair(
											"canceldatetime", dealDateString));
									params.add(new BasicNameValuePair(
											"canceldate", data
													.getString("date")));
									params.add(new BasicNameValuePair("seqno",
											data.getString("seqno")));
									new HttpAsyncConnection().post(
											GlobalData.UrlBase, params,
											cancelCallbackListener);
								}
							}
						} else {
							String resultInfo = result.getString("resultInfo");
							GlobalData.ShowHintDialog(
									PayCancelOKActivity.this, "撤单失败：" + resultInfo);
						}
					} catch (Exception e) {
						// Any exception, such as a missing key or a bad date, hides the progress
						// dialog and shows a generic retry message.
						MyLog.log(e);
						DHJTApplication.HideProgress();
						GlobalData.ShowHintDialog(PayCancelOKActivity.this, "程序异常，请退出后再重试");
					}
				}
			});

		}
		
	}
	/** 请求的回调函数 */
	HttpAsyncConnection.CallbackListener cancelCallbackListener = new HttpAsyncConnection.CallbackListener() {
		// Parses the server reply, where code 0 means the cancel was recorded; it then applies the
		// same local update and closing dialog as the no-id_ref branch.
		public void callBack(String result) {
			try {
				// Progress is hidden first so that it also closes when parsing fails.
				DHJTApplication.HideProgress();
				MyLog.d("cancelCallback", result);
				JSONObject resultObj = new JSONObject(result);
				int code = resultObj.getInt("code");
				if (code == 0) {
					MyLog.d("cancelCallback",
							"撤销成功,resultObj=" + resultObj.toString());
					GlobalData._currentItemID = _itemID.getText().toString();
					GlobalData._currentMessage.put("itemid",
							GlobalData._currentItemID);
					GlobalData._currentMessage.put("status", "02");
					GlobalData.SaveData(PayCancelOKActivity.this,
							GlobalData._currentMessage);
					final Dialog dialog = GlobalData.ShowHintDialog(
							PayCancelOKActivity.this, "撤销成功,点击确定后将回到主菜单");
					View ok = dialog.findViewById(R.id.ok);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							GlobalData._needReturn = true;
							MyLog.d("确认取消界面", "准备开始回退");
							dialog.dismiss();
							finish();
						}
					});
				} else {
					MyLog.d("cancelCallback", "撤销失败");
					// For a non-zero code, the server's msg text is shown and the record is left
					// unchanged.
					GlobalData.ShowHintDialog(PayCancelOKActivity.this,
							resultObj.getString("msg"));
				}
			} catch (Exception e) {
				// Unparsable replies or missing fields end here with a busy-server message.
				MyLog.log(e);
				GlobalData.ShowHintDialog(PayCancelOKActivity.this,
						"撤销失败:服务器繁忙,请稍后再试");
			}
		};
	};
	
}
