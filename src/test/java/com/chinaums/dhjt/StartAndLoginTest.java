/*
 * Tests startup and login: the start page leading to home and then the login form, what a
 * successful login stores in GlobalData and ProblemStatusData, reuse of the saved problem-type
 * file after a restart, a reply with no dataversion, and the login form's hints. Restarts are
 * modelled by resetting _isLogined and clearing ProblemStatusData in memory, while its file on
 * disk stays.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.chinaums.util.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.RobolectricHost;

public class StartAndLoginTest extends AppTestBase {

	@Test
	public void launcherShowsStartPageThenHomeThenLoginForm() {
		Activity start = RobolectricHost.launch();
		assertTrue(start instanceof StartPageActivity);
		assertTrue(RobolectricHost.describe(start).contains("大华捷通"));
		// After four idle seconds the start page finishes and home opens, which then opens the
		// login form.
		idleFor(4);
		assertTrue(start.isFinishing());
		assertTrue(RobolectricHost.next() instanceof HomeActivity);
		LoginActivity login = next(LoginActivity.class);
		assertEquals("1.0.0", text(login, R.id.txt_version));
	}

	@Test
	public void loginSyncsProblemTypesAndReturnsHome() throws Exception {
		HomeActivity home = login();
		assertTrue(GlobalData._isLogined);
		assertEquals("E0001", GlobalData._employeeID);
		assertEquals("898310000000001", GlobalData._shopID_for_mpos);
		assertEquals(9, ProblemStatusData.status.size());
		// Login syncs nine problem types and writes them to DataFileName under the app's files
		// directory.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(ProblemStatusData.DataFileName).exists());
		assertFalse(home.isFinishing());
	}

	@Test
	public void loginAfterARestartReadsTheSavedProblemTypesInsteadOfSyncing() {
		login();
		GlobalData._isLogined = false; // the app starts again; the synced file stays
		ProblemStatusData.status.clear();
		// Clearing _activity makes a new sync detectable: if it is still null afterwards, the
		// types came from the saved file.
		ProblemStatusData._activity = null;
		LoginActivity login = openLoginForm();
		submitLogin(login, "dhjt-shop", "courier01", "123456");
		waitUntil(login::isFinishing);
		assertEquals(9, ProblemStatusData.status.size());
		assertNull("synced again", ProblemStatusData._activity);
	}

	@Test
	public void loginReplyWithoutADataVersionStillLogsIn() throws Exception {
		LoginActivity login = openLoginForm();
		type(login, R.id.input_username, "courier01");
		// A real server reply is fetched with the password hashed by Tools.MD5. Its dataversion is
		// then removed before the reply is passed to the login callback.
		JSONObject reply = serverPost("login", "shopname", "dhjt-shop", "account", "courier01", "password", Tools.MD5("123456"));
		reply.remove("dataversion");
		login.loginCallbackListener.callBack(reply.toString());
		waitUntil(login::isFinishing);
		assertTrue(GlobalData._isLogined);
		// Without dataversion the nine problem types are still loaded.
		assertEquals(9, ProblemStatusData.status.size());
	}

	@Test
	public void loginFormHintsEmptyFieldsAndShowsServerMessage() {
		LoginActivity login = openLoginForm();
		submitLogin(login, "", "courier01", "123456");
		// Empty fields are refused at once, checked in order: merchant name, then account, then
		// password.
		assertEquals("请输入商户登录名", hint());
		submitLogin(login, "dhjt-shop", "", "123456");
		assertEquals("请输入账号", hint());
		submitLogin(login, "dhjt-shop", "courier01", "");
		assertEquals("请输入密码", hint());
		submitLogin(login, "dhjt-shop", "courier01", "wrong");
		// A wrong password is refused only after the server reply, hence the wait.
		waitUntil(() -> "账号或密码错误".equals(hint()));
		assertFalse(GlobalData._isLogined);
	}
}
