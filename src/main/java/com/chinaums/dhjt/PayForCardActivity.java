/*
 * Card payment screen for a sign-for: it shows the amount due from GlobalData, then the pay button
 * books an order with the bound mPOS service and, once the booking callback returns an orderId,
 * pays that order. Control runs bookOrder, then BookOrderResultListener, then payOrder, then
 * PayOrderResultListener, and the orderId field carries the id between the last three steps. The
 * money field is set once when the views are set up and is read by bookOrder. When payment
 * succeeds, the payment details are written into GlobalData._currentMessage and the upload screen
 * opens. If the service is not bound when either call is made, binding is started again and that
 * step is dropped until the user retries.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.MyLog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayForCardActivity extends BaseActivity {
	Button _back;
	TextView _orderID;
	TextView _account;
	TextView _accountName;
	TextView _money;
	Button _pay;
	/**
	 * Amount due in yuan; bookOrder converts it to fen.
	 */
	float money;
	
	// 易pos参数
	String billsMID; // 易pos商户号
	String billsTID;	// 易pos终端号
	/**
	 * Set by the booking callback and read by payOrder, so payOrder must run only after a
	 * successful booking.
	 */
	String orderId; // 下单后回执中有orderid
	String payType = "epos";
	String salesSlipType = "2";
	boolean isProd = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_for_card);
      	// Binding starts as the screen opens; bookOrder and payOrder both check mUmsMposService
      	// and bind again when it is still null.
      	ServiceManager.getInstance().bindMposService(getApplicationContext());

		findAndInitViews();
    }

	private void findAndInitViews() {
		_back = (Button)findViewById(R.id.button_back);
		_orderID = (TextView)findViewById(R.id.order_id);
		_account = (TextView)findViewById(R.id.account);
		_accountName = (TextView)findViewById(R.id.account_name);
		_money = (TextView)findViewById(R.id.money);
		_pay = (Button)findViewById(R.id.button_pay);
		
		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PayForCardActivity.this.finish();
			}
		});
		
		try {
			_account.setText(GlobalData._shopID_for_mpos);
			_accountName.setText("");

			// A merged sign-for pays the merged amount and item id; otherwise goods money plus carriage, and
			// a field that is missing or fails to parse counts as 0.
			if(GlobalData._currentSignForType != GlobalData.SignForType_Merge){
				JSONObject json = GlobalData._currentMessage;
				float goodsMoney = 0.0f;
				float carriage = 0.0f;
				try {
					goodsMoney = Float.parseFloat(json.getString("money"));
				} catch (Exception e1) {
				}
				try {
					carriage = Float.parseFloat(json.getString("carriage"));
				} catch (Exception e1) {
				}
				
				money = goodsMoney + carriage;
				// The tiny offset lifts a float held just under a half-cent boundary before
				// two-decimal rounding. For example, 10.5 plus 2.3 shows as "12.80元".
				_money.setText(new DecimalFormat("0.00").format(goodsMoney + carriage + 0.00001)+"元");
				_orderID.setText(GlobalData._currentItemID);
			} else {
				money = GlobalData._mergeMoney;
				_money.setText(new DecimalFormat("0.00").format(GlobalData._mergeMoney + 0.00001)+"元");
				_orderID.setText(GlobalData._mergeItemID);
			}
		} catch(Exception e){
			MyLog.log(e);
		}
		
		_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder();
			}
		});
	}
	
	// 返回当前月日时分秒拼接随机数后截取的前12位字符串
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()); 
		Date date = new Date(); 
		String key = format.format(date); 
		Random r = new Random(); 
		key = key + r.nextInt(); 
		key = key.substring(0, 12); 
		return key; 
	}
	
	public void bookOrder() {
		try {
			Bundle bundle = new Bundle();
			// 基本订单信息
			bundle.putString("billsMID", GlobalData._shopID_for_mpos); // 易pos商户号
			bundle.putString("billsTID", GlobalData._mobileID_for_mpos); // 易pos终端号
			bundle.putBoolean("isProd", GlobalData._isProd_for_mpos); // true：生产环境，false：测试环境
			bundle.putString("merOrderId", getOutTradeNo()); // 订单号
			bundle.putString("merOrderDesc", "card pay from android app"); // 订单描述
			// The offset covers float shortfall before truncation. For example, 12.8f is stored as
			// 12.79999..., which gives 1279 without the offset and 1280 with it.
			bundle.putString("amount", ((int)((money+0.0001)*100))+""); // 订单金额，以分为单位
			// For example, an employee id of "12345678" is sent as "123456", while "1234" is sent
			// unchanged.
			bundle.putString("operator", GlobalData._employeeID.length()>6 ? GlobalData._employeeID.substring(0, 6) : GlobalData._employeeID); // 操作员工号，最多取前6位
			
			// When the service is not bound, this tap only restarts binding and places no order,
			// so the user must tap pay again.
			if(ServiceManager.getInstance().mUmsMposService == null) {
				ServiceManager.getInstance().bindMposService(getApplicationContext());
			} else {
				ServiceManager.getInstance().mUmsMposService.bookOrder(bundle, new BookOrderResultListener());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			MyLog.log(exception);
		}
	}

	class BookOrderResultListener extends IUmsMposResultListener.Stub {
		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			// Binder callbacks arrive off the UI thread, so the Toast, dialog and activity work is
			// posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyLog.d("BookOrderCallBack", "enter callback");
					DHJTApplication.HideProgress();
					String resultStatus = result.getString("resultStatus");
					MyLog.d("BookOrderCallBack", "resultStatus=" + resultStatus);
					if ("success".equals(resultStatus)) {
						// 下单成功
						orderId = result.getString("orderId");
						ServiceManager.getInstance().setOrderID(orderId);
						try {
							// The booked id is stored both on ServiceManager and in the current
							// message, alongside this activity's field.
							GlobalData._currentMessage.put("orderid", orderId);
						} catch (JSONException e) {
							MyLog.log(e);
						}
						Toast.makeText(PayForCardActivity.this, "下单成功，订单号为：" + orderId,
								Toast.LENGTH_SHORT).show();

						// payOrder sends orderId as-is, so it runs only when the service actually
						// returned an id.
						if (orderId != null) {
							payOrder();
						}

					} else {
						// 下单失败
						String resultInfo = result.getString("resultInfo");
						GlobalData.ShowHintDialog(PayForCardActivity.this, "易POS下单失败，建议重连易POS再试：" + resultInfo);
					}
				}
			});
		}
	}

	public void payOrder() {
		Bundle bundle = new Bundle();
		bundle.putString("billsMID", GlobalData._shopID_for_mpos); // 易pos商户号
		bundle.putString("billsTID", GlobalData._mobileID_for_mpos); // 易pos终端号
		bundle.putBoolean("isProd", GlobalData._isProd_for_mpos); // true为生产，false为测试
		bundle.putString("orderId", orderId); // 订单号，下单后返回
		bundle.putString("salesSlipType", salesSlipType);
		bundle.putString("payType", "epos"); // 支付类型

		try {
			// If the service dropped between booking and paying, the booked order stays unpaid and
			// the user is told to retry.
			if (ServiceManager.getInstance().mUmsMposService == null) {
				ServiceManager.getInstance().bindMposService(
						getApplicationContext());
				GlobalData.ShowHintDialog(this, "正在连接易POS，请稍后再试");
			} else {
				ServiceManager.getInstance().mUmsMposService.payOrder(bundle,
						new PayOrderResultListener());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			GlobalData.ShowHintDialog(this, "易POS调用失败，建议重连易POS再试");
		}
	}

	class PayOrderResultListener extends IUmsMposResultListener.Stub {
		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					// 支付状态：success、fail、timeout、cancel
					String resultStatus = result
							.getString("resultStatus");
					String resultInfo = result.getString("resultInfo");
					String payStatus = result.getString("payStatus");
					MyLog.d("PayForCard", "resultStatus=" + resultStatus + ",resultInfo=" + resultInfo + ",payStatus=" + payStatus);

					// Only payStatus decides the outcome; resultStatus and resultInfo are just
					// logged. A null or unlisted payStatus shows nothing.
					if ("success".equals(payStatus)) {
						try {
							// Date, pay time, pay type, voucher, item, reference and card number are
							// recorded before moving on, as the upload screen reads them. A
							// JSONException or an unreadable dealDate leaves a partial record, but
							// the upload screen still opens.
							GlobalData._currentMessage.put("date", new SimpleDateFormat("yyyyMMdd").format(new Date()));
							// The date field uses the device's current date. paydatetime is the
							// service's dealDate converted from "yyyy-MM-dd HH:mm:ss" to
							// "yyyyMMddHHmmss".
							GlobalData._currentMessage.put("paydatetime", new SimpleDateFormat("yyyyMMddHHmmss")
									.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(result.getString("dealDate"))));
							GlobalData._currentMessage.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Card));
							GlobalData._currentMessage.put(
									"voucherid",
									result.getString("voucherNo"));
							// This picks the same id that was shown in _orderID: the merged id for
							// a merged sign-for, otherwise the current item id.
							GlobalData._currentMessage.put("itemid", GlobalData._currentSignForType == GlobalData.SignForType_Merge
									? GlobalData._mergeItemID : GlobalData._currentItemID);
							GlobalData._currentMessage
									.put("refno",
											result.getString("refId"));
							GlobalData._currentMessage.put("cardno", result.getString("pAccount"));

							MyLog.d("PayForCard", "voucherid=" + result.getString("voucherNo")
									+ ",itemid=" + GlobalData._currentItemID
									+ ",refno=" + result.getString("refId")
									+ ",cardno=" + result.getString("pAccount"));
							MyLog.d("PayForCard", "currentMessage=" + GlobalData._currentMessage);
						} catch (JSONException | ParseException e) {
							MyLog.log(e);
						}
						Toast.makeText(PayForCardActivity.this,
								"恭喜您，支付成功！！", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(PayForCardActivity.this, UploadPictureActivity.class);
						// This screen stays on the stack; onResume closes it on return when
						// GlobalData._needReturn is set.
						PayForCardActivity.this.startActivity(intent);

					} else if ("fail".equals(payStatus) || "timeout".equals(payStatus)) {
						GlobalData.ShowHintDialog(PayForCardActivity.this, "对不起，您支付失败！！");

					} else if ("cancel".equals(payStatus)) {
						GlobalData.ShowHintDialog(PayForCardActivity.this, "对不起，您取消了交易！！");

					}

				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Finishing on resume lets a chain of back-navigation pass through this screen instead of
		// stopping on it.
		if(GlobalData._needReturn){
			MyLog.d("刷卡支付界面", "继续回退");
			finish();
		}
	}
}
