/*
 * Statistics menu screen: it shows its layout, and its View-taking click handlers either close it
 * or open the today or the history statistics screen.
 */
package com.chinaums.dhjt.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chinaums.dhjt.BaseActivity;
import com.chinaums.dhjt.R;

public class StatisticsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistical_lay);
	}

	public void backClick(View view) {
		finish();
	}

	public void statisiticsTodayClick(View view) {
		startActivity(new Intent(StatisticsActivity.this,
						StatTodayActivity.class));
	}

	public void statisiticsHistoryClick(View view) {
		startActivity(new Intent(StatisticsActivity.this,
						StatHistoryActivity.class));
	}
}
