/*
 * Shows the recharge screen with a mobile input and an amount spinner. Back closes the screen, and
 * next step opens RechargePayActivity with an Intent that carries no extras.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.chinaums.util.MyLog;

public class RechargeActivity extends BaseActivity{

	Button _back;
	
	EditText _mobile;
	
	Spinner _money;
	
	Button _nextStep;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		findAndInitViews();
	}
	
	private void findAndInitViews() {
		_back = (Button)findViewById(R.id.button_back);
		_mobile = (EditText)findViewById(R.id.input_mobile);
		_money = (Spinner)findViewById(R.id.recharge_money);
		_nextStep = (Button)findViewById(R.id.button_nextstep);
		
		_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		_nextStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					// If starting the payment screen fails, the error is logged and the user stays
					// on this screen.
					Intent intent = new Intent(RechargeActivity.this, RechargePayActivity.class);
					startActivity(intent);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});
	}
}
