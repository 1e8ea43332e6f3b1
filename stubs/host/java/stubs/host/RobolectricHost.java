/*
 * Host glue for running the app under Robolectric (the README's start command and the tests): it
 * starts the server replacement, installs the mPOS plugin package with its stand-in service, opens
 * the launcher activity and keeps a back stack of the screens that the app starts.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.mpos.service.IUmsMposService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.mpos.MposPluginStandIn;
import stubs.server.CourierServer;

public class RobolectricHost {

	private static final String MPOS_PLUGIN_PACKAGE = "com.chinaums.mposplugin";

	private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** The server replacement, and the mPOS plugin installed with its stand-in service. */
	public static void install() {
		CourierServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = MPOS_PLUGIN_PACKAGE;
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = MPOS_PLUGIN_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		Intent bind = new Intent(IUmsMposService.class.getName()).setPackage(MPOS_PLUGIN_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(MPOS_PLUGIN_PACKAGE, MPOS_PLUGIN_PACKAGE + ".MposService"),
				new MposPluginStandIn());
	}

	/** Opens the manifest's launcher activity as a fresh back stack. */
	public static Activity launch() {
		screens.clear();
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the next screen that the app started, above the current one; null when it started none. */
	public static Activity next() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).peekNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		shadowOf(app).getNextStartedActivity();
		ActivityController<? extends Activity> top = screens.peek();
		if (top != null && !top.get().isFinishing()) {
			top.pause().stop();
		}
		return open(intent);
	}

	/** Closes the screens that finished and resumes the one they return to. */
	public static Activity settle() {
		while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty() && !screens.peek().get().isFinishing()) {
				screens.peek().restart().resume();
			}
		}
		return screens.isEmpty() ? null : screens.peek().get();
	}

	/** Runs the main looper until the condition holds: the app's requests come back on it. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen's name and the texts that it shows. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		collectTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectTexts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence shown = ((TextView) view).getText();
			if (shown.length() == 0) {
				shown = ((TextView) view).getHint();
			}
			if (shown != null && shown.length() > 0) {
				text.append(" [").append(shown.toString().replace('\n', ' ')).append(']');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), text);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			screens.push(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
