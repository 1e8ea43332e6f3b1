/*
 * Looks up a payment record for cancellation, either by waybill (item) number or by voucher
 * number. The queryMode field selects which input row and query area are visible. A successful
 * lookup stores the record and both IDs in GlobalData's current fields and opens
 * PayCancelOKActivity. The scan button opens CaptureActivity, and onResume copies the scan result
 * from GlobalData._scanResult into the waybill field. When GlobalData._needReturn is true on
 * resume, this screen closes so that a completed flow can unwind back through it.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chinaums.util.MyLog;
import com.chinaums.util.activity.CaptureActivity;

import org.json.JSONObject;

public class PayCancelActivity extends BaseActivity {

	Button _scan, _back, _query;// 扫描按钮，返回按钮， 查询按钮
	EditText _voucherID, _itemID;// 输入：凭证号、运单号
	private LinearLayout queryByVoucher, queryByItemID, item_line, voucher_line,item_query, voucher_query;
	/**
	 * queryMode starts as QUERY_BY_ITEM and changes only through the two tab clicks. The query
	 * button treats any value other than QUERY_BY_ITEM as voucher mode.
	 */
	private final static int QUERY_BY_ITEM = 1;
	private final static int QUERY_BY_VOUCHER = 2;
	private int queryMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_cancel);
		findAndInitViews();
	}

	private void findAndInitViews() {
		_scan = (Button) findViewById(R.id.button_scan);
		queryByVoucher = (LinearLayout) findViewById(R.id.queryByVoucher);
		queryByItemID = (LinearLayout) findViewById(R.id.queryByItemID);
		voucher_line = (LinearLayout) findViewById(R.id.voucher_line);
		item_line = (LinearLayout) findViewById(R.id.item_line);
		item_query = (LinearLayout) findViewById(R.id.item_query);
		voucher_query = (LinearLayout) findViewById(R.id.voucher_query);
		// The initial query areas match item mode. item_line and voucher_line are not set here, so
		// their starting visibility comes from the layout.
		item_query.setVisibility(View.VISIBLE);
		voucher_query.setVisibility(View.GONE);
		queryMode = QUERY_BY_ITEM;
		// The scanner is started without requesting a result. Its output reaches this screen only
		// through GlobalData._scanResult, which is read in onResume.
		_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PayCancelActivity.this,
						CaptureActivity.class);
				startActivity(intent);
			}
		});

		queryByVoucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switching modes leaves both fields' text untouched, so returning to a tab shows
				// its earlier input.
				queryMode = QUERY_BY_VOUCHER;
				item_line.setVisibility(View.GONE);
				voucher_line.setVisibility(View.VISIBLE);
				voucher_query.setVisibility(View.VISIBLE);
				item_query.setVisibility(View.GONE);
			}
		});

		queryByItemID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				queryMode = QUERY_BY_ITEM;
				voucher_line.setVisibility(View.GONE);
				item_line.setVisibility(View.VISIBLE);
				item_query.setVisibility(View.VISIBLE);
				voucher_query.setVisibility(View.GONE);
			}
		});

		_back = (Button) findViewById(R.id.button_back);
		_voucherID = (EditText) findViewById(R.id.input_voucher_id);
		_itemID = (EditText) findViewById(R.id.input_item_id);
		_query = (Button) findViewById(R.id.button_query);
		// Each delete icon clears its own field. Its visibility follows the field's length only
		// after the first text change, and before that it comes from the layout.
		final View imgDel_item = findViewById(R.id.delete_item);
		final View imgDel_voucher = findViewById(R.id.delete_voucher);
		imgDel_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_itemID.setText("");

			}
		});
		imgDel_voucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_voucherID.setText("");

			}
		});

		_itemID.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// onTextChanged also fires for setText, so clearing the field through the delete
				// icon or filling it with a scan result updates the icon's visibility too.
				if (_itemID.getText().length() == 0) {
					imgDel_item.setVisibility(View.GONE);
				} else {
					imgDel_item.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		_voucherID.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This mirrors the waybill watcher: the voucher delete icon shows only while the
				// voucher field has text.
				if (_voucherID.getText().length() == 0) {
					imgDel_voucher.setVisibility(View.GONE);
				} else {
					imgDel_voucher.setVisibility(View.VISIBLE);
				}
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

		_query.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dispatches on the mode chosen by the tabs: waybill lookup for QUERY_BY_ITEM,
				// voucher lookup otherwise.
				if (queryMode == QUERY_BY_ITEM) {
					queryByItem();
				} else {
					queryByVoucher();

				}
			}
		});
	}

	// 根据运单号查询
	private void queryByItem() {
		try {
			// The lookup uses the trimmed waybill number, and a null return means no record was
			// found. The record must contain "voucherid", otherwise the exception is only logged
			// and no dialog is shown.
			String itemId = _itemID.getText().toString().trim();
			if ("".equals(itemId)) {
				GlobalData.ShowHintDialog(PayCancelActivity.this, "请输入运单号");
				_itemID.requestFocus();
			} else {
				JSONObject data = GlobalData.queryDataByItemID(
						PayCancelActivity.this, itemId);		
				if (data != null) {
					// The voucher ID comes from the found record, while the waybill ID is the
					// trimmed text the user entered.
					GlobalData._currentVoucherID = data.getString("voucherid");
					GlobalData._currentItemID = itemId;
					GlobalData._currentMessage = data;
					MyLog.e("van..VoucherID",GlobalData._currentVoucherID);
					MyLog.e("van..currentItemID",GlobalData._currentItemID);
					MyLog.e("van.._currentMessage",GlobalData._currentMessage.toString());
					Intent intent = new Intent(PayCancelActivity.this,
							PayCancelOKActivity.class);
					startActivity(intent);
				} else {
					GlobalData.ShowHintDialog(PayCancelActivity.this, "没有查询到相应记录");
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}

	}

	// 根据凭证号查询
	private void queryByVoucher() {
		try {
			// This mirrors the waybill lookup: the trimmed voucher number is kept as entered, and
			// the record must supply "itemid".
			String voucherID = _voucherID.getText().toString().trim();
			if ("".equals(voucherID)) {
				GlobalData.ShowHintDialog(PayCancelActivity.this, "请输入凭证号");
				_voucherID.requestFocus();
			} else {
				JSONObject data = GlobalData.QueryDataByVoucherID(
						PayCancelActivity.this, voucherID);
				if (data  != null) {
					// All three current fields are set before PayCancelOKActivity starts, so that
					// screen finds them already filled.
					GlobalData._currentVoucherID = voucherID;
					GlobalData._currentItemID = data.getString("itemid");
					GlobalData._currentMessage = data;
					MyLog.e("van..VoucherID",GlobalData._currentVoucherID);
					MyLog.e("van..currentItemID",GlobalData._currentItemID);
					MyLog.e("van.._currentMessage",GlobalData._currentMessage.toString());
					Intent intent = new Intent(PayCancelActivity.this,
							PayCancelOKActivity.class);
					startActivity(intent);					
				} else {
					GlobalData.ShowHintDialog(PayCancelActivity.this, "没有查询到相应记录");
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A scan result always goes into the waybill field, whichever mode is active. It is then
		// reset to "" so it is applied only once.
		if (GlobalData._scanResult != null && GlobalData._scanResult != "") {// 扫码结果不为空
			_itemID.setText(GlobalData._scanResult);
			GlobalData._scanResult = "";
		}

		// This screen does not reset _needReturn, so the flag stays set after this screen closes.
		if (GlobalData._needReturn) {
			MyLog.d("消费撤销界面", "准备再回退一层");
			finish();
		}

	}

	//按下返回键关闭当前界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the back key the screen finishes, and the event is still passed on to the superclass,
		// whose return value is used.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
