/*
 * Gives the app's Robolectric tests a shared base. Before every test it makes sure one
 * BackendServer is running and sets the lianke.server system property to its url; helpers may move
 * that property to a dead port and back. The waiting helpers spin the main looper until a
 * condition holds, because requests finish on other threads in real time. The remaining helpers
 * sign in, open the activity the app started, and read or drive list views, including the header
 * and footer rows that PullToRefreshListView adds.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per test run on a free local port, with the app
 * pointed at it, and helpers that drive the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static, so one server serves every test in the run; it is started by the first test and
	 * never stopped here.
	 */
	protected static BackendServer server;
	/**
	 * Counts sign-ins across the run so that each generated account id is new, even when two tests
	 * use the same name.
	 */
	private static int accounts = 0;

	@Before
	public void startServer() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		// Set again before every test because tests point the property elsewhere, and a leftover
		// dead address would break the next test.
		System.setProperty("lianke.server", server.url());
	}

	/** Points the app at a closed local port: a server that cannot be reached. */
	protected static void serverUnreachable() throws IOException {
		// The socket is closed as soon as the block ends, so the port was free a moment ago and
		// nothing listens on it; connections to it are refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("lianke.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
	}

	/** Runs the tasks the main looper has due now. */
	protected static void idle() {
		// Runs only what is due at the current clock time; it does not move the looper clock
		// forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, since the work being waited for runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// Gives background threads time to deliver before the looper is run again.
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

	/** Waits until the latest progress dialog has closed (the page's request came back). */
	protected static void loaded() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// No dialog at all also counts as loaded, for pages that show none.
			return d == null || !d.isShowing();
		});
	}

	/** Opens the login screen and taps a sign-in button as the given third-party account. */
	protected static PageLogin tapSignIn(int button, String accountId) {
		// Set before the click so that it is already in place when the sign-in runs.
		System.setProperty("lianke.account.id", accountId);
		PageLogin login = Robolectric.setupActivity(PageLogin.class);
		click(login, button);
		return login;
	}

	/** Taps a sign-in button as the given third-party account and waits for the home screen. */
	protected static PageHome signInWith(int button, String accountId, String name) {
		System.setProperty("lianke.account.name", name);
		PageLogin login = tapSignIn(button, accountId);
		// The login page finishes only after sign-in succeeds, and the activity it started then is
		// the home screen.
		waitFor(login::isFinishing);
		return opened(login, PageHome.class);
	}

	/** Signs a new Weibo account in on the login screen and returns its home screen. */
	protected PageHome signIn(String name) {
		// For example, a second call with "Ann" signs in as "weibo-2-Ann".
		return signInWith(R.id.page_login_weibo, "weibo-" + (++accounts) + "-" + name, name);
	}

	/** Opens the activity with the intent that the app itself started. */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Compares class names so that a wrong screen fails with the name of what was really
		// started.
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T opened(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity can be opened this
		// way only once.
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The rows' adapter of a ListView, PullToRefreshListView or GridView (header and footer rows left out). */
	protected static ListAdapter rows(View list) {
		if (list instanceof PullToRefreshListView) {
			// The pull-to-refresh wrapper is not itself an AbsListView, so the inner list is used.
			list = ((PullToRefreshListView) list).getRefreshableView();
		}
		ListAdapter a = ((AbsListView) list).getAdapter();
		// Unwraps the header/footer adapter so that positions and counts cover data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Row i (from 0) of such a list, as its adapter makes it, on screen or not. */
	protected static View row(View list, int i) {
		// A null convertView makes the adapter build a fresh row; the list is passed as the parent
		// so that layout parameters can be made.
		return rows(list).getView(i, null, (ViewGroup) list);
	}

	/** The list inside a pull-to-refresh view, once it shows n rows (header and footer not counted). */
	protected static ListView waitForRows(View pullToRefresh, int n) {
		ListView list = ((PullToRefreshListView) pullToRefresh).getRefreshableView();
		// The inner list's count includes one header and one footer, so 5 rows show as 7.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + 2);
		// One more idle pass lets the list lay out the rows it now has.
		idle();
		return list;
	}

	/** The view that the list of a pull-to-refresh view shows for row i (from 0) while it is on screen. */
	protected static View rowOnScreen(ListView list, int i) {
		// Skips the header (+1) and maps the adapter position to a child index: row 3 with first
		// visible position 2 is child 2.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/** Drags a pull-to-refresh view's list down from its top and lets go, as a finger would. */
	protected static void pull(View pullToRefresh) {
		ListView list = ((PullToRefreshListView) pullToRefresh).getRefreshableView();
		// Position 1 is the first data row, so the list is at its top and a downward drag pulls
		// the header.
		list.setSelection(1);
		idle();
		long t = SystemClock.uptimeMillis();
		// Every event uses the same time t; the finger lands at y 10.
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves 30 px at a time from y 30 to y 810, so the drag covers 800 px before it is
		// released.
		for (int y = 30; y <= 810; y += 30) {
			pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
	}

	/**
	 * Scrolls a pull-to-refresh view's list to its end while the server cannot be reached, waits for
	 * the list's failure text, and scrolls to the end again with the server back.
	 */
	protected static void scrollToEndFailingFirst(View pullToRefresh, int failText) throws IOException {
		// Clears older toasts so that a stale one with the same text cannot satisfy the wait.
		ShadowToast.reset();
		serverUnreachable();
		scrollToEnd(pullToRefresh);
		waitForToast(failText);
		// Points back at the live server before the second scroll.
		System.setProperty("lianke.server", server.url());
		scrollToEnd(pullToRefresh);
	}

	/** Scrolls a pull-to-refresh view's list to the last row and ends the scroll there. */
	protected static void scrollToEnd(View pullToRefresh) {
		ListView list = ((PullToRefreshListView) pullToRefresh).getRefreshableView();
		// count - 1 is the footer, so count - 2 is the last data row: with 5 rows (count 7) that
		// is position 5.
		list.setSelection(list.getAdapter().getCount() - 2);
		// setSelection involves no touch, so the idle scroll state is reported by hand below, as
		// if a scroll had ended at the end of the list.
		idle();
		((PullToRefreshListView) pullToRefresh).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
