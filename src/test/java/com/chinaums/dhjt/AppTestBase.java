package com.chinaums.dhjt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.RobolectricHost;
import stubs.server.CourierServer;

/**
 * Runs the app from its launcher screen against the server replacement and the mPOS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static state outlives each test, so every field these flows touch is reset before each one.
	 * The host is installed before anything launches.
	 */
	@Before
	public void resetApp() {
		GlobalData._isLogined = false;
		GlobalData._employeeID = "";
		GlobalData._shopID_for_mpos = "";
		GlobalData._mobileID_for_mpos = "";
		GlobalData._scanResult = "";
		GlobalData._needReturn = false;
		GlobalData._currentSignForType = GlobalData.SignForType_Normal;
		GlobalData._mergeMoney = 0;
		GlobalData._mergeMessages = new JSONArray();
		GlobalData._problemItems = new JSONArray();
		GlobalData._taskData_all = new ArrayList<TaskData>();
		GlobalData._taskData_finished = new ArrayList<TaskData>();
		GlobalData._taskData_unfinished = new ArrayList<TaskData>();
		ProblemStatusData.status.clear();
		ProblemStatusData.version = "0.00";
		ProblemStatusData._activity = null;
		ServiceManager.getInstance().mUmsMposService = null;
		CourierServer.reset();
		RobolectricHost.install();
	}

	/** From the launcher screen to the login form. */
	protected static LoginActivity openLoginForm() {
		RobolectricHost.launch();
		// The clock is advanced four seconds so the launcher screen's delayed work has run before
		// HomeActivity is expected.
		idleFor(4);
		assertTrue(RobolectricHost.next() instanceof HomeActivity);
		return next(LoginActivity.class);
	}

	protected static void submitLogin(LoginActivity login, String shop, String account, String password) {
		type(login, R.id.input_shopname, shop);
		type(login, R.id.input_username, account);
		type(login, R.id.input_password, password);
		click(login, R.id.button_login);
	}

	/** Logs courier01 in through the login form and returns to the home screen. */
	protected static HomeActivity login() {
		LoginActivity login = openLoginForm();
		submitLogin(login, "dhjt-shop", "courier01", "123456");
		// The login answer arrives off the main thread, so this waits for the form to finish.
		waitUntil(login::isFinishing);
		return (HomeActivity) RobolectricHost.settle();
	}

	protected static <T extends Activity> T next(Class<T> screen) {
		Activity next = RobolectricHost.next();
		// On failure, the message names both the expected screen and the actual one.
		assertTrue("expected " + screen.getSimpleName() + " but got " + next, screen.isInstance(next));
		return screen.cast(next);
	}

	/** Waits until the app starts a screen, then opens it. */
	protected static <T extends Activity> T awaitNext(Class<T> screen) {
		// Peeking leaves the started screen queued for next to take.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(screen);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Lets posted work run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the shown view that carries this text (views that the code doesn't look up by id). */
	protected static void clickText(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no view shows " + label, !found.isEmpty());
		// Fails unless the first matching view has a click listener.
		assertTrue(found.get(0).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the sign-for screen from home and queries a waybill on its normal tab. */
	protected static SignForDetailActivity queryForSignFor(HomeActivity home, String itemid) {
		click(home, R.id.home_signfor);
		SignForActivity signFor = next(SignForActivity.class);
		type(signFor, R.id.input_item_id, itemid);
		click(signFor, R.id.button_query);
		return awaitNext(SignForDetailActivity.class);
	}

	/** This device's GPS position, as the location shadow hands it to the app. */
	protected static void locateHere() {
		Application app = RuntimeEnvironment.getApplication();
		// Without this permission the app cannot read the position.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** A request to the server replacement, as another device would send it. */
	protected static JSONObject serverPost(String action, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder("action=").append(action);
		// namesAndValues must come in name-value pairs. Only the values are URL-encoded.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append('&').append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		// Posts to the same address the app uses, so both see one server state.
		HttpURLConnection connection = (HttpURLConnection) new URL(GlobalData.UrlBase).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/**
	 * Sets the text without idling the main looper.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected static void waitUntil(BooleanSupplier condition) {
		RobolectricHost.waitUntil(condition);
	}

	/** The text of the newest dialog when it is a hint (GlobalData.ShowHintDialog) still showing, or null. */
	protected static String hint() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.text1);
		// Null when there is no dialog, when it has no text1 view, or when it was dismissed.
		return text != null && dialog.isShowing() ? text.getText().toString() : null;
	}

	/** Waits for a hint dialog and returns its text. */
	protected static String awaitHint() {
		waitUntil(() -> hint() != null);
		return hint();
	}
}
