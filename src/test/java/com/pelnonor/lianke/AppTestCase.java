package com.pelnonor.lianke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per test run on a free local port, with the app
 * pointed at it, and helpers that drive the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static BackendServer server;
	private static int accounts = 0;

	@Before
	public void startServer() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("lianke.server", server.url());
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the latest toast says the given string. */
	public static void waitForToast(int resId) {
		String text = org.robolectric.RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Signs a new Weibo account in on the login screen and returns its home screen. */
	protected PageHome signIn(String name) {
		System.setProperty("lianke.account.id", "weibo-" + (++accounts) + "-" + name);
		System.setProperty("lianke.account.name", name);
		PageLogin login = Robolectric.setupActivity(PageLogin.class);
		click(login, R.id.page_login_weibo);
		waitFor(login::isFinishing);
		return open(PageHome.class, shadowOf(login).getNextStartedActivity());
	}

	/** Opens the activity with the intent that the app itself started. */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T opened(Activity from, Class<T> type) {
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}
}
