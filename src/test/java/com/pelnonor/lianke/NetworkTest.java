/*
 * Exercises the request layer through the login button. A sign-in the server refuses and a sign-in
 * whose request fails must both end in the login_error toast, with the screen still open and no
 * activity started. Failure is caused twice: first with the server unreachable, then with a local
 * HttpServer whose answer claims gzip but is not. A counter records how many times that server is
 * called.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.pelnonor.lianke.server.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The network layer: the text read from an answer's fields, and its error paths, seen on the login
 * screen: a refused answer and a failed request both show login_error there, on the main thread,
 * and the screen stays.
 */
public class NetworkTest extends AppTestCase {

	private static void assertStaysWithError(PageLogin login) {
		waitForToast(R.string.login_error);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedAnswerShowsLoginError() {
		// the server refuses a sign-in without a third-party id (resultCode 200)
		assertStaysWithError(tapSignIn(R.id.page_login_weibo, ""));
	}

	@Test
	public void textFieldsReadNumbersAndBooleansAsText() throws Exception {
		// Numbers and booleans are returned in their text form rather than causing a failure.
		JSONObject version = new JSONObject("{\"versionName\":2,\"forced\":true}");
		assertEquals("2", JsonUtils.getString(version, "versionName"));
		assertEquals("true", JsonUtils.getString(version, "forced"));
	}

	@Test
	public void failedRequestIsRetriedThenShowsLoginError() throws Exception {
		serverUnreachable();
		assertStaysWithError(tapSignIn(R.id.page_login_weibo, "net-1"));

		// an answer that cannot be read (not gzip as it says) fails with an IOException each time:
		// one try and three retries
		ShadowToast.reset();
		AtomicInteger tries = new AtomicInteger();
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/", ex -> {
			tries.incrementAndGet();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			// Two bytes of plain JSON under a gzip header make decoding fail only after the
			// response has arrived, so the counter sees every attempt.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		bad.start();
		try {
			// Port 0 above let the system pick a free port, and the lianke.server property points
			// the app's requests at it.
			System.setProperty("lianke.server", "http://127.0.0.1:" + bad.getAddress().getPort());
			assertStaysWithError(tapSignIn(R.id.page_login_weibo, "net-2"));
			assertEquals(4, tries.get());
		} finally {
			bad.stop(0);
		}
	}
}
