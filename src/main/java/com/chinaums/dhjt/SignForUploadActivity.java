/*
 * Shows the sign-for upload layout; the screen does nothing beyond inflating it.
 */
package com.chinaums.dhjt;

import android.os.Bundle;

public class SignForUploadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_for_upload);
	}

}
