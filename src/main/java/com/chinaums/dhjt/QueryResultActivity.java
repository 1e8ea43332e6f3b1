/*
 * Shows the waybill record that QueryActivity left in GlobalData._currentMessage and
 * _currentItemID, filling the fields once in findAndInitViews. Tapping the phone number dials
 * through Tools.telPhone, and tapping the address opens ItemMapActivity. Sign-for opens
 * SignForDetailActivity only for status "02". The problem button appends the record to
 * GlobalData._problemItems, then opens ProblemItemActivity. On resume the screen finishes itself
 * while GlobalData._needReturn is set, passing the return back toward QueryActivity.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class QueryResultActivity extends BaseActivity {

	Button _back;

	TextView _itemID;

	TextView _orderID;

	TextView _itemStatus;

	TextView _addressee;

	TextView _tel;

	TextView _address;

	TextView _money;

	Button _signfor;

	Button _problem;

    private TextView _remark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_result);
		findAndInitViews();
	}

	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_itemID = (TextView) findViewById(R.id.item_id);
		_orderID = (TextView) findViewById(R.id.order_id);
		_itemStatus = (TextView) findViewById(R.id.item_status);
		_addressee = (TextView) findViewById(R.id.addressee);
		_tel = (TextView) findViewById(R.id.tel);
		_address = (TextView) findViewById(R.id.address);
		_money = (TextView) findViewById(R.id.money);
		_signfor = (Button) findViewById(R.id.button_signfor);
		_problem = (Button) findViewById(R.id.button_problem);
		_remark = (TextView) findViewById(R.id.remark);



		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The underline marks the phone number and the address as tappable.
		_tel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		_tel.getPaint().setAntiAlias(true);// 抗锯齿

		_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = QueryResultActivity.this._tel.getText()
						.toString();
				Tools.telPhone(QueryResultActivity.this, number);
			}
		});

		_address.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		_address.getPaint().setAntiAlias(true);// 抗锯齿

		_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QueryResultActivity.this,
						ItemMapActivity.class);
				startActivity(intent);
			}
		});

		// A missing "status", "addressee", "mobile" or "address" throws and skips the rest of the
		// fill, leaving the later fields blank. "memo" uses optString, so a missing memo shows "".
		try {
			JSONObject json = GlobalData._currentMessage;

			_itemID.setText(GlobalData._currentItemID);
			_itemStatus.setText(DictionaryData
					.getItemStatus(json.getString("status")));
			_addressee.setText(json.getString("addressee"));
			_tel.setText(json.getString("mobile"));
			_address.setText(json.getString("address"));
            _remark.setText(json.optString("memo"));

			// Each amount defaults to 0 when its key is missing or its value is not a number, so
			// one bad value still lets the other show.
			float value = 0;
			float value_carriage = 0;
			try {
				value = Float.parseFloat(json
						.getString("money"));
			} catch (Exception ex) {
			}
			try {
				value_carriage = Float.parseFloat(json
						.getString("carriage"));
			} catch (Exception ex) {
			}

			DecimalFormat df = new DecimalFormat("0.00");

			// The sum plus the small constant is formatted to two decimal places: money "12.5" and
			// carriage "3" give 15.50001, shown as "15.50元".
			_money.setText(df.format(value + value_carriage + 0.00001) + "元");

		} catch (Exception ex) {
			MyLog.log(ex);
		}

		_signfor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// A missing "status" throws here and is only logged, so no screen opens and no
					// hint is shown.
					if ("02".equals(GlobalData._currentMessage
							.getString("status"))) {
						Intent intent = new Intent(QueryResultActivity.this,
								SignForDetailActivity.class);
						startActivity(intent);
					} else {
						GlobalData.ShowHintDialog(QueryResultActivity.this,
								"该运单状态不允许进行签收");
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		_problem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Writing at index length appends the record to the end of the array.
					int index = GlobalData._problemItems.length();

					// Makes sure the record stored in the problem list has a "memo" key.
					if (!GlobalData._currentMessage.has("memo")) {
						GlobalData._currentMessage.put("memo", "");
					}

					GlobalData._problemItems.put(index,
							GlobalData._currentMessage);

					Intent intent = new Intent(QueryResultActivity.this,
							ProblemItemActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is not cleared here; QueryActivity clears it when it is resumed.
		if (GlobalData._needReturn) {
			MyLog.d("查询结果界面", "继续回退");

			finish();
		}
	}
}
