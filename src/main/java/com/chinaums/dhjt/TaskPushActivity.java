/*
 * Screen that only inflates the task-push layout and adds nothing beyond BaseActivity.
 */
package com.chinaums.dhjt;

import android.os.Bundle;

/**
 * 推送任务
 */
public class TaskPushActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_push);
	}



}
