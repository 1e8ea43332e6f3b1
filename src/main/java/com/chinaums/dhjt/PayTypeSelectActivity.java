/*
 * Lets the user choose card, cash or prepaid payment for the current item and, for card, runs the
 * payment through a bound mPOS service. The OK button either hands GlobalData._currentMessage to
 * pay() or opens PayForCashActivity. pay() builds a Bundle with the amount in cents, order id,
 * operator, phone and merchant and terminal ids, then calls the service with PayResultListener.
 * Each listener is called off the UI thread and posts its work to runOnUiThread. On success,
 * PayResultListener writes the payment fields into the shared message, saves it and opens
 * UploadPictureActivity. BookOrderResultListener leads to payOrder(), which reports through
 * PayOrderResultListener, and onResume closes this screen once GlobalData._needReturn is set.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.Common;
import com.chinaums.util.MyLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTypeSelectActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_type_select);
		findAndInitViews();
	}
	/**
	 * Parallel arrays indexed 0 for card, 1 for cash and 2 for prepaid; the shared click listener
	 * matches a tapped view to its checkbox by this index.
	 */
	View[] _payType=new View[3];
	CheckBox[] _payTypeSelect = new CheckBox[3];
	Button _back;
	Button _ok;
	private void findAndInitViews() {
		_back=(Button)findViewById(R.id.button_back);
		_ok=(Button)findViewById(R.id.button_ok);
		_payType[0]=findViewById(R.id.pay_card);
		_payType[1]=findViewById(R.id.pay_cash);
		_payType[2]=findViewById(R.id.pay_prepay);
		_payTypeSelect[0]=(CheckBox)findViewById(R.id.pay_card_checkbox);
		_payTypeSelect[1]=(CheckBox)findViewById(R.id.pay_cash_checkbox);
		_payTypeSelect[2]=(CheckBox)findViewById(R.id.pay_prepay_checkbox);
		// Card starts checked, so pressing OK without any tap takes the card path.
		_payTypeSelect[0].setChecked(true);
		_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
		_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Only the card and cash choices act; if neither is checked, OK does nothing.
				if(_payTypeSelect[0].isChecked()){
					// The card path needs the plugin package installed; otherwise only a toast is
					// shown and no service call is made.
					boolean testresult=GlobalData.isAvailable(PayTypeSelectActivity.this, "com.chinaums.mposplugin");
					if(testresult){
						pay();
					}else{
						Toast.makeText(PayTypeSelectActivity.this, "请先安装全民付收银apk", Toast.LENGTH_LONG).show();
					}
				}
				else if(_payTypeSelect[1].isChecked()){
					Intent intent=new Intent(PayTypeSelectActivity.this,PayForCashActivity.class);
					startActivity(intent);
				}
			}});
		OnClickListener onClickListener=new OnClickListener(){
			@Override
			public void onClick(View sender) {
				// Makes the three boxes act as a radio group: it clears all of them, then checks
				// the tapped index. For example, tapping the cash row gives index 1, so all boxes
				// are cleared and box 1 is checked. The clear-then-set order matters because a
				// CheckBox toggles itself before onClick, and tapping an already checked box would
				// otherwise leave it unchecked. An unmatched sender leaves index at -1, and all
				// boxes end up cleared.
				int index=-1;
				for(int i=0;i<3;i++){
					if(sender==_payType[i]||sender==_payTypeSelect[i])
						index=i;
					_payTypeSelect[i].setChecked(false);
				}
				if(index>=0)
					_payTypeSelect[index].setChecked(true);
			}
		};
		_payType[0].setOnClickListener(onClickListener);
		_payType[1].setOnClickListener(onClickListener);
		_payTypeSelect[0].setOnClickListener(onClickListener);
		_payTypeSelect[1].setOnClickListener(onClickListener);
		// The prepaid row and its box get their own listeners, so they never reach the shared one.
		// The box unchecks itself after toggling, which leaves the earlier choice still checked.
		_payType[2].setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Toast.makeText(PayTypeSelectActivity.this, "预付卡支付正在开发中...", Toast.LENGTH_SHORT).show();
			}});
		_payTypeSelect[2].setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Toast.makeText(PayTypeSelectActivity.this, "预付卡支付正在开发中...", Toast.LENGTH_SHORT).show();
				CheckBox temp=(CheckBox)v;
				if(temp!=null){
					temp.setChecked(false);
				}
			}});
	}

	/**
	 * Builds the request from the shared current message and starts a card payment; the result
	 * arrives later in PayResultListener.
	 */
	public void pay(){
		Bundle input=new Bundle();

		JSONObject obj=GlobalData._currentMessage;
		float amount=0.0f;
		float carriageAmount=0.0f;
		// Money and carriage are parsed separately; a missing or non-numeric value leaves that
		// part at 0 without any message.
		try{
			String money=obj.getString("money");
			amount=Float.parseFloat(money);
		}catch(Exception ex){
		}
		try{
			String carriage=obj.getString("carriage");
			carriageAmount=Float.parseFloat(carriage);
		}catch(Exception ex){
		}
		// For a merged sign-for, _mergeMoney alone is charged and the parsed money and carriage
		// are ignored.
		if(GlobalData._currentSignForType==GlobalData.SignForType_Merge){
			amount=GlobalData._mergeMoney;
		}else{
			amount=amount+carriageAmount;
		}
		// amount in cents
		int money=(int)((amount+0.0001)*100.0);
		// Before truncating, the amount was nudged by 0.0001 so float error cannot drop a cent:
		// 12.34f is slightly below 12.34, so plain truncation of 1233.99… would give 1233, while
		// the nudge gives 1234.
		MyLog.d("", "下单金额："+money);
		input.putString("amount", money+"");
		
		// The same order id is stored in the current message under merorderid, so later steps and
		// the saved record can see it.
		String orderid=getOutTradeNo();
		try {
			GlobalData._currentMessage.put("merorderid", orderid);
		} catch (Exception e1) {
			MyLog.log(e1);
		}
		input.putString("merOrderId", orderid);
		input.putString("merOrderDesc", "sadsadsfafasfs");
		String operator=GlobalData._employeeID;
		// The operator is cut to its first six characters, for example "12345678" becomes
		// "123456".
		if(operator.length()>6){
			operator=operator.substring(0, 6);
		}
		input.putString("operator",operator);
		// If mobile is missing, consumerPhone stays unset; if seqno is missing, memo is put as
		// null.
		try{
			input.putString("consumerPhone", GlobalData._currentMessage.getString("mobile"));
		}catch(JSONException ex){
			MyLog.log(ex);
		}
		input.putString("salesSlipType", "1");
		input.putString("payType", "epos");
		String memo=null;
		try {
			memo=GlobalData._currentMessage.getString("seqno");
		} catch (JSONException e) {
			MyLog.log(e);
		}
		input.putString("memo", memo);
		// Both liquidation ids are read in one try. If tenantno is missing, posno is not read
		// either, and both fields keep whatever an earlier call stored.
		try {
			liquidate_tenantno=GlobalData._currentMessage.getString("liquidate_tenantno");
			liquidate_posno=GlobalData._currentMessage.getString("liquidate_posno");
		} catch (JSONException e) {
			MyLog.log(e);
		}
		
		// An empty or null liquidation id falls back to the configured mPOS merchant or terminal
		// id.
		if(!TextUtils.isEmpty(liquidate_tenantno))
			input.putString("billsMID", liquidate_tenantno);
		else
			input.putString("billsMID",GlobalData._shopID_for_mpos);
		
		if(!TextUtils.isEmpty(liquidate_posno))
			input.putString("billsTID", liquidate_posno);
		else
			input.putString("billsTID", GlobalData._mobileID_for_mpos);
		
		Set<String> set=input.keySet();
		Iterator<String> iterator=set.iterator();
		while(iterator.hasNext()){
			String key=iterator.next();
			MyLog.d(key, input.getString(key));
		}
		// Binding is asynchronous: while the service is not bound yet, this tap only starts the
		// binding and asks the user to try again.
		if(ServiceManager.getInstance().mUmsMposService==null){
			// Binding is started with the application context rather than this activity.
			ServiceManager.getInstance().bindMposService(getApplicationContext());
			GlobalData.ShowHintDialog(this, "正在连接易POS，请稍后再试");
			return;
		}
		
		try {
			ServiceManager.getInstance().mUmsMposService.pay(input, new PayResultListener());
		} catch (RemoteException e) {
			e.printStackTrace();
			GlobalData.ShowHintDialog(this, "易POS调用失败，建议重连易POS再试");
		}
	}
	
	/**
	 * Concatenates the mPOS shop id, today's eight-digit yyyyMMdd and a hyphen plus the item id,
	 * using the merged item id for a merged sign-for. The same item on the same day therefore
	 * yields the same id.
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);
		System.out.println(key);
		StringBuffer outTradeNo = new StringBuffer(GlobalData._shopID_for_mpos);
		outTradeNo.append(key);
		if(GlobalData._currentSignForType==GlobalData.SignForType_Merge){
			outTradeNo.append("-"+GlobalData._mergeItemID);
		}else{
			outTradeNo.append("-"+GlobalData._currentItemID);
		}
		return outTradeNo.toString().trim();
	}
	
	/**
	 * Filled by BookOrderResultListener before it calls payOrder(), which sends this value.
	 */
	String orderId;
	/**
	 * Pays an order that was already placed. If the service is not bound, this only starts
	 * binding, with no hint, and the payment request is not sent.
	 */
	public void payOrder(){
		MyLog.d("payOrder", "enter payOrder,billsMID="+GlobalData._shopID_for_mpos+",billsTID="+GlobalData._mobileID_for_mpos
				+",orderId="+orderId);
		Bundle input=new Bundle();
		input.putString("billsMID", GlobalData._shopID_for_mpos);
		input.putString("billsTID", GlobalData._mobileID_for_mpos);
		input.putBoolean("isProd",GlobalData._isProd_for_mpos);
		input.putString("orderId", orderId);
		input.putString("salesSlipType", salesSlipType);
		input.putString("payType", "epos");
		
		try {
			if(ServiceManager.getInstance().mUmsMposService==null){
				ServiceManager.getInstance().bindMposService(getApplicationContext());
			}else{
				ServiceManager.getInstance().mUmsMposService.payOrder(input, new PayOrderResultListener());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread. On success it stores the returned order id in this activity, in
	 * ServiceManager and in the current message, then calls payOrder() only when the id is
	 * non-null. On failure it shows the returned resultInfo.
	 */
	class BookOrderResultListener extends IUmsMposResultListener.Stub{
		@Override
		public void umsServiceResult(final Bundle result)
				throws RemoteException {
			PayTypeSelectActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MyLog.d("BookOrderCallBack", "enter callback");
					DHJTApplication.HideProgress();
					Common.printBundle(result);
					String resultStatus=result.getString("resultStatus");
					MyLog.d("BookOrderCallBack", "resultStatus="+resultStatus);
					if("success".equals(resultStatus)){
						orderId=result.getString("orderId");
						ServiceManager.getInstance().setOrderID(orderId);
						try {
							GlobalData._currentMessage.put("orderid", orderId);
						} catch (JSONException e) {
							MyLog.log(e);
						}
						Toast.makeText(PayTypeSelectActivity.this, "下单成功，订单号为："+orderId, Toast.LENGTH_SHORT).show();
						if(orderId!=null)
							payOrder();
					}else{
						String reason=result.getString("resultInfo");
						GlobalData.ShowHintDialog(PayTypeSelectActivity.this,"易POS下单失败，建议重连易POS再试："+reason);
					}
				}});
		}
	}
	/**
	 * This callback is used by payOrder(). On success it records the voucher, reference and card
	 * number, then opens the picture upload screen. Unlike PayResultListener, it does not
	 * save the message.
	 */
	class PayOrderResultListener extends IUmsMposResultListener.Stub{
		@Override
		public void umsServiceResult(final Bundle result)
				throws RemoteException {
			PayTypeSelectActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Common.printBundle(result);
					String resultStatus=result.getString("resultStatus");
					String resultInfo=result.getString("resultInfo");
					String payStatus=result.getString("payStatus");
					MyLog.d("PayForCard", "resultStatus="+resultStatus+",resultInfo="+resultInfo+",payStatus="+payStatus);
					if("success".equals(payStatus)){
						try {
							GlobalData._currentMessage.put("voucherid", result.getString("voucherNo"));
							// The item id here is always _currentItemID, even for a merged
							// sign-for, unlike PayResultListener.
							GlobalData._currentMessage.put("itemid", GlobalData._currentItemID);
							GlobalData._currentMessage.put("refno", result.getString("refId"));
							GlobalData._currentMessage.put("cardno", result.getString("pAccount"));
							MyLog.d("PayForCard", "voucherid="+result.getString("voucherNo")+",itemid="+GlobalData._currentItemID+",refno="+result.getString("refId")+",cardno="+result.getString("pAccount"));
							MyLog.d("PayForCard", "currentMessage="+GlobalData._currentMessage);
						} catch (JSONException e) {
							MyLog.log(e);
						}
						Toast.makeText(PayTypeSelectActivity.this, "恭喜您，支付成功！！", Toast.LENGTH_LONG).show();
						Intent intent=new Intent(PayTypeSelectActivity.this, UploadPictureActivity.class);
						startActivity(intent);
					}else if("fail".equals(payStatus) || "timeout".equals(payStatus)){
						GlobalData.ShowHintDialog(PayTypeSelectActivity.this,"支付失败:"+resultInfo);
					}else if("cancel".equals(payStatus)){
						GlobalData.ShowHintDialog(PayTypeSelectActivity.this,"对不起，您取消了交易！");
					}
				}});
		}
	}
	/**
	 * Written by pay() from the current message and reused as billsMID and billsTID when they are
	 * not empty.
	 */
	private String liquidate_tenantno;
	private String liquidate_posno;
	class PayResultListener extends IUmsMposResultListener.Stub{
		@Override
		public void umsServiceResult(final Bundle result)
				throws RemoteException {
			PayTypeSelectActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try{
						// now packs today's date as a yyyyMMdd number, year*10000+month*100+day.
						// nowTime packs the clock the same way, and the "000000" format pads it,
						// so 9:05:07 gives 90507 and then "090507".
						Date date=new Date();
						int year=date.getYear()+1900;
						int month=date.getMonth()+1;
						int day=date.getDate();
						int now=year*10000+month*100+day;
						int h=date.getHours();
						int m=date.getMinutes();
						int s=date.getSeconds();
						int nowTime=h*10000+m*100+s;
						DecimalFormat df=new DecimalFormat("000000");
						String sTime=df.format(nowTime);
						Common.printBundle(result);
						String resultStatus=result.getString("resultStatus");
						String resultInfo=result.getString("resultInfo");
						String payStatus=result.getString("payStatus");
						MyLog.d("PayForCard", "resultStatus="+resultStatus+",resultInfo="+resultInfo+",payStatus="+payStatus);
						// Only a success payStatus records the payment; resultStatus is only
						// logged.
						if("success".equals(payStatus)){
							String dealDate = result.getString("dealDate");
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
							// dealDate is expected as "yyyy-MM-dd HH:mm:ss" and is reformatted to
							// "yyyyMMddHHmmss"; when it is missing or unreadable the phone's time
							// stands in, so that the paid transaction is still saved.
							Date d = date;
							try {
								d = format.parse(dealDate);
							} catch (Exception e) {
								MyLog.log(e);
							}
							String dealDateString = format1.format(d);
							MyLog.d("dealDateString", dealDateString);
							// The date field holds the phone's date, while paydatetime holds the
							// service's deal time.
							GlobalData._currentMessage.put("date", now+"");	
							GlobalData._currentMessage.put("paydatetime", dealDateString);
							GlobalData._currentMessage.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Card));
							GlobalData._currentMessage.put("voucherid", result.getString("voucherNo"));
							GlobalData._currentMessage.put("refno", result.getString("refId"));
							GlobalData._currentMessage.put("cardno", result.getString("pAccount"));
							GlobalData._currentMessage.put("orderid", result.getString("orderId"));
							
							MyLog.d("PayForCard", "voucherid="+result.getString("voucherNo")+",itemid="+GlobalData._currentItemID+",refno="+result.getString("refId")+",cardno="+result.getString("pAccount"));
							MyLog.d("PayForCard", "currentMessage="+GlobalData._currentMessage);
							
							GlobalData._currentMessage.put("status","03");
							// For a merged sign-for, the record gets the merged item id, and money
							// is replaced by _mergeMoney formatted to two decimals, for example
							// 25.5 becomes "25.50".
							if(GlobalData._currentSignForType==GlobalData.SignForType_Merge){
								GlobalData._currentMessage.put("itemid", GlobalData._mergeItemID);
								DecimalFormat decimalFormat = new DecimalFormat("0.00");
								GlobalData._currentMessage.put("money", decimalFormat.format(GlobalData._mergeMoney+0.00001));
							}else{
								GlobalData._currentMessage.put("itemid", GlobalData._currentItemID);
							}
							GlobalData._currentMessage.put("type", GlobalData._currentSignForType);
							
							// The record is saved before the upload screen opens, so it exists
							// whatever happens on that screen.
							GlobalData.SaveData(PayTypeSelectActivity.this, GlobalData._currentMessage);
							
							Toast.makeText(PayTypeSelectActivity.this, "恭喜您，支付成功！！", Toast.LENGTH_LONG).show();
							Intent intent=new Intent(PayTypeSelectActivity.this, UploadPictureActivity.class);
							startActivity(intent);
						}else if("fail".equals(payStatus) || "timeout".equals(payStatus)){
							GlobalData.ShowHintDialog(PayTypeSelectActivity.this,"支付失败:"+resultInfo);
						}else if("cancel".equals(payStatus)){
							GlobalData.ShowHintDialog(PayTypeSelectActivity.this,"对不起，您取消了交易！！");
						}
					}catch(Exception ex){
						MyLog.log(ex);
						if(result == null)
							GlobalData.ShowHintDialog(PayTypeSelectActivity.this, "没有回调值");
						
					}
				}});
		}
	}
	static class Myhandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Expects msg.obj to be a Boolean; a null or other type throws on unboxing or casting.
			boolean connected=(Boolean)msg.obj;
		}		
	}
	private Myhandler myhandler=new Myhandler();
	
	/**
	 * payOrder() sends this value, while pay() sends its own fixed "1".
	 */
	String salesSlipType="2";
	String payType="epos";
	
	@Override
	protected void onResume() {
		super.onResume();
		// A later screen sets _needReturn once the work is done; finishing here lets the whole
		// chain of screens close back in turn.
		if(GlobalData._needReturn){
			MyLog.d("支付选择界面", "完成操作，继续回退");
			this.finish();
		}
	}
}
