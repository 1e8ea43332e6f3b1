/*
 * Covers settings and side screens: the info dialog on home, automatic login on the next launch,
 * the manage and about screens, quitting, card-reader binding on DeviceManagerActivity with
 * ClearEditText's clear icon, and screens that only need to open. The first test depends on the
 * auto-login choice saved during one launch being read at the next launch. Resetting
 * GlobalData._isLogined models the restart.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.chinaums.dhjt.statistics.StatHistoryActivity;
import com.chinaums.dhjt.view.ClearEditText;
import com.chinaums.dhjt.statistics.StatTodayActivity;
import com.chinaums.dhjt.statistics.StatisticsActivity;
import com.chinaums.util.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.RobolectricHost;

public class SettingsTest extends AppTestBase {

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void homeInfoAutoLoginSettingsAboutAndQuit() {
		LoginActivity login = openLoginForm();
		// Ticking auto-login before submitting is what keeps the credentials for the next launch.
		click(login, R.id.checkbox_autologin);
		submitLogin(login, "dhjt-shop", "courier01", "123456");
		waitUntil(login::isFinishing);
		HomeActivity home = (HomeActivity) RobolectricHost.settle();
		click(home, R.id.home_info);
		// The info dialog is the latest dialog, opened by the home_info click.
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("站点名称:浦东站", dialogText(info, R.id.text1));
		assertEquals("员工姓名:张三", dialogText(info, R.id.text3));
		assertEquals("员工编号:E0001", dialogText(info, R.id.text4));

		GlobalData._isLogined = false; // the app starts again with the saved login
		RobolectricHost.launch();
		// The start page waits before moving on, as StartAndLoginTest also shows with the same
		// four-second idle.
		idleFor(4);
		home = (HomeActivity) RobolectricHost.next();
		waitUntil(() -> GlobalData._isLogined);
		assertEquals("已经自动登录", ShadowToast.getTextOfLatestToast());
		// No further activity was queued, so the login form was not shown this time.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		click(home, R.id.home_manage);
		ManageActivity manage = next(ManageActivity.class);
		assertEquals("courier01", text(manage, R.id.username));
		click(manage, R.id.about);
		AboutActivity about = next(AboutActivity.class);
		assertTrue(text(about, R.id.textview_about).contains("大华捷通"));
		assertEquals("版本:1.0.0", text(about, R.id.button_quit));
		click(about, R.id.button_back);
		assertTrue(RobolectricHost.settle() == manage);
		click(manage, R.id.button_quit);
		// Quitting clears the stored auto-login password to an empty string, then returns to home,
		// which opens the login form.
		assertEquals("", SharedPreferencesUtils.GetStringValue(GlobalData.LocalDataName_AutoLoginPassword));
		assertTrue(RobolectricHost.settle() == home);
		next(LoginActivity.class);
	}

	@Test
	public void deviceSetupBindsTheReaderAndReportsAMissingId() {
		HomeActivity home = login();
		home.startActivity(new Intent(home, DeviceManagerActivity.class));
		DeviceManagerActivity device = next(DeviceManagerActivity.class);
		click(device, R.id.btn_device_connection);
		// With no merchant or terminal id, binding fails with a message that starts with 设备绑定失败
		// and a space.
		assertTrue(text(device, R.id.tv_callback).startsWith("设备绑定失败 "));
		type(device, R.id.billsMID, "898310000000001");
		type(device, R.id.billsTID, "10000001");
		// Choosing env_prod shows up as 生产环境 in the callback text.
		click(device, R.id.env_prod);
		click(device, R.id.btn_device_connection);
		String callback = text(device, R.id.tv_callback);
		// The whole callback text is the assertion message, so a failure shows what came back.
		assertTrue(callback, callback.contains("resultStatus=success"));
		assertTrue(callback, callback.contains("生产环境"));

		ClearEditText tid = (ClearEditText) device.findViewById(R.id.billsTID);
		// Index 2 is the right-hand compound drawable, the clear icon shown while the field has
		// text.
		assertTrue(tid.getCompoundDrawables()[2] != null);
		// A touch released at the far right edge, where the icon sits, clears the text and hides
		// the icon.
		tid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tid.getWidth() - 1, 1, 0));
		assertEquals("", tid.getText().toString());
		assertNull(tid.getCompoundDrawables()[2]);
	}

	@Test
	public void otherScreensOpenWithTheirLayouts() {
		Activity home = login();
		home.startActivity(new Intent(home, RechargeActivity.class));
		click(next(RechargeActivity.class), R.id.button_nextstep);
		next(RechargePayActivity.class);
		for (Class<? extends Activity> screen : new Class[] { EmployeeActivity.class,
				SignForUploadActivity.class, TaskPushActivity.class }) {
			home.startActivity(new Intent(home, screen));
			// Each of these three screens is expected to show the 正在开发中 text.
			assertTrue(RobolectricHost.describe(next(screen)).contains("正在开发中"));
		}
		home.startActivity(new Intent(home, StatisticsActivity.class));
		StatisticsActivity menu = next(StatisticsActivity.class);
		clickText(menu, "今日统计");
		next(StatTodayActivity.class);
		clickText(menu, "历史统计");
		next(StatHistoryActivity.class);
		clickText(menu, "返回");
		// The menu stays open while each sub-screen opens, and finishes only on 返回.
		assertTrue(menu.isFinishing());
	}
}
