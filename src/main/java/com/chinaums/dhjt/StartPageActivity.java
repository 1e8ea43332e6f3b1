/*
 * Shows the start page for three seconds, then opens HomeActivity and closes itself; the wait ends
 * in an animation callback rather than a timer.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * 启动页，显示启动动画后进入主界面
 * 
 */
public class StartPageActivity extends BaseActivity {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
		goMainActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void goMainActivity() {
		// An alpha from 1.0 to 1.0 leaves the view unchanged, so the animation acts only as a 3000
		// ms delay.
		AlphaAnimation showMainActivityAnimation = new AlphaAnimation(
				1.0f, 1.0f);
		showMainActivityAnimation.setDuration(3000);
		LinearLayout startPage = (LinearLayout) findViewById(R.id.startPage);
		// Without the start-page view there is nothing to animate, so the home screen opens at
		// once.
		if (startPage == null) {
			startMainActivity();
		} else {
			startPage.startAnimation(showMainActivityAnimation);
			showMainActivityAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					startMainActivity();
				}

				public void onAnimationRepeat(Animation animation) {
					
				}

				public void onAnimationStart(Animation animation) {
					
				}

			});
		}
	}

	private void startMainActivity() {
		Intent mainIntent = new Intent(StartPageActivity.this, HomeActivity.class);
		StartPageActivity.this.startActivity(mainIntent);
		// Finishing removes the start page from the back stack, so Back from the home screen does
		// not return here.
		StartPageActivity.this.finish();
	}
}
