/*
 * Screen that only inflates its layout and has no behaviour of its own.
 */
package com.chinaums.dhjt;

import android.os.Bundle;

public class EmployeeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employee);		
	}
}
