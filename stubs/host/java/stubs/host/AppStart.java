/*
 * The README's start command: opens the app's launcher activity under Robolectric, against the
 * server replacement on this machine, and prints each screen that it reaches with its texts.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		RobolectricHost.install();
		Activity screen = RobolectricHost.launch();
		while (screen != null) {
			System.out.println(RobolectricHost.describe(screen));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			screen = RobolectricHost.next();
		}
	}
}
