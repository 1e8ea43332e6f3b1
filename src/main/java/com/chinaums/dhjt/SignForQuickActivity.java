/*
 * Shows the current item's number and amount from GlobalData and hands off to payment-type
 * selection, finishing on resume whenever GlobalData._needReturn is set.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chinaums.util.MyLog;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class SignForQuickActivity extends BaseActivity {
	Button _back, _next_step;
	TextView _itemID, _money;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_sign_for_quick);
		findAndInitViews();
	}
	
	/**
	 * 找到控件，并且初始化界面相关数据
	 */
	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_itemID = (TextView) findViewById(R.id.item_id);
		_money = (TextView) findViewById(R.id.money);
		_next_step = (Button) findViewById(R.id.button_next_step);

		try {
			JSONObject message = GlobalData._currentMessage;
			// The amount here is money alone, with no carriage; a missing or non-numeric value
			// shows 0.00元, and the 0.00001 nudge rounds a float just below a half cent upward.
			float money = 0;
			try {
				money = Float.parseFloat(message.getString("money"));
			} catch (Exception e) {
			}
			_itemID.setText(GlobalData._currentItemID);
			_money.setText(new DecimalFormat("0.00").format((money + 0.00001)) + "元");
		} catch (Exception e) {
		}


		// 返回事件定义
		_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 确认事件定义
		_next_step.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes on without the StateCheck the detail screen uses and without setting a
				// sign-for type.
				Intent intent = new Intent(SignForQuickActivity.this, PayTypeSelectActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalData._needReturn) {
			// 需要回退
			MyLog.d("快速签收界面", "继续回退");
			finish();
		}
	}
}
