/*
 * Drives the messages page and the settings screen against the test server. Users and check-ins
 * are made through HomeTest's helpers, and the UI is then opened as one of those users. Assertions
 * read list rows, dialogs, toasts, started intents and the feedback the server recorded. The
 * version test changes server.versionName and restores it in finally blocks, so later tests still
 * see 1.0.
 */
package com.pelnonor.lianke;

import static com.pelnonor.lianke.HomeTest.as;
import static com.pelnonor.lianke.HomeTest.backendUser;
import static com.pelnonor.lianke.HomeTest.call;
import static com.pelnonor.lianke.HomeTest.checkIn;
import static com.pelnonor.lianke.HomeTest.newUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnonor.lianke.db.DownloadInfoManager;
import com.pelnonor.lianke.model.Comment;
import com.pelnonor.lianke.model.DownloadInfo;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.prefs.AppConfig;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.util.ApkDownloader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Messages (comments on my check-ins, system messages) and the settings screen. */
public class MessageSettingsTest extends AppTestCase {

	/**
	 * Reaches the settings screen as the given user through the Me tab and returns the activity
	 * the home screen started.
	 */
	private static PageSetting settings(int uid) {
		PageHome home = as(uid);
		click(home, R.id.main_tab_me);
		// the Me tab's own answer first, so that its toast can't come after the one a test waits for
		waitForToast(R.string.me_user_detail_load_success);
		click(home, R.id.page_home_setting);
		return opened(home, PageSetting.class);
	}

	/**
	 * ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a loading
	 * spinner could be returned instead of the confirm or offer dialog.
	 */
	private static AlertDialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void commentsOnMyCheckInsAreListedNewOnesMarkedAndOpenTheirCheckIn() throws Exception {
		int ann = newUser("Ann Messages");
		int first = checkIn(ann, "1001", "first");
		int second = checkIn(ann, "1002", "second");
		int ben = backendUser("Ben Messages");
		// Nineteen older comments and the two below make 21 from the other user; the owner's own
		// comment is not counted, which the badge of 21 below shows.
		for (int i = 0; i < 19; i++) {
			call(ben, "/qk/feed/sendComment", "feedId", first, "content", "older " + i);
		}
		call(ben, "/qk/feed/sendComment", "feedId", first, "content", "nice square");
		call(ben, "/qk/feed/sendComment", "feedId", second, "content", "nice palace");
		call(ann, "/qk/feed/sendComment", "feedId", second, "content", "my own");
		PageHome home = as(ann);
		waitFor(() -> text(home, R.id.page_message_icon).equals("21"));
		click(home, R.id.page_message_icon);
		PageMessage page = opened(home, PageMessage.class);
		View comments = page.findViewById(R.id.page_feed_listview);
		// Only 20 of the 21 comments are expected on the first page.
		ListView list = waitForRows(comments, 20);
		assertEquals("nice palace", ((Comment) list.getAdapter().getItem(1)).getContent());
		assertEquals("Ben Messages", text(rowOnScreen(list, 0), R.id.item_message_list_username));
		assertEquals(View.VISIBLE, rowOnScreen(list, 1).findViewById(R.id.item_message_new_point).getVisibility());
		rowOnScreen(list, 1).performClick();
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(PageFeedDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(first, ((Feed) open.getSerializableExtra("feed")).getFeedId());
		// The next page's first load is expected to fail with the message_load_fail toast; a later
		// scroll then brings in the 21st comment.
		scrollToEndFailingFirst(comments, R.string.message_load_fail);
		waitForRows(comments, 21);

		((ViewGroup) page.findViewById(R.id.page_message_list_tab)).getChildAt(1).performClick();
		idle();
		// The system-message fragment is found by its position in the fragment manager, so it must
		// stay at index 1.
		View system = page.getFragmentManager().getFragments().get(1).getView();
		ListView msgs = waitForRows(system.findViewById(R.id.page_feed_listview), 2);
		assertEquals("Lianke Team", text(rowOnScreen(msgs, 0), R.id.item_message_list_username));
		assertTrue(text(rowOnScreen(msgs, 1), R.id.item_message_list_content).startsWith("Welcome"));

		// back home: the comments have been read
		new Instrumentation().callActivityOnPause(home);
		new Instrumentation().callActivityOnResume(home);
		waitFor(() -> text(home, R.id.page_message_icon).isEmpty());
	}

	@Test
	public void feedbackIsSentEmptyTextRefusedAndAboutOpens() {
		PageSetting page = settings(newUser("Ann Feedback"));
		click(page, R.id.page_setting_about);
		opened(page, PageAbout.class);
		click(page, R.id.page_setting_feedback);
		PageFeedBack feedback = opened(page, PageFeedBack.class);
		EditText input = feedback.findViewById(R.id.page_send_cmt_input);
		click(feedback, R.id.page_send_cmt_ok);
		waitForToast(R.string.feed_send_cmt_input_hint);
		// only spaces: sent, but the server refuses it
		input.setText("   ");
		click(feedback, R.id.page_send_cmt_ok);
		waitForToast(R.string.feedback_send_fail);
		// A refused send must leave the page open so the text can be corrected and sent again.
		assertFalse(feedback.isFinishing());
		input.setText("Please add a map");
		click(feedback, R.id.page_send_cmt_ok);
		waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
		// The server records feedback as the user id, a colon, a space and the text.
		assertTrue(server.feedback().contains(UserPrefs.getUserId() + ": Please add a map"));
	}

	@Test
	public void versionCheckSaysLatestOrOffersTheNewApkForDownload() {
		int ann = newUser("Ann Version");
		PageSetting page = settings(ann);
		click(page, R.id.page_setting_checkversion);
		waitForToast(R.string.check_version_latest);

		// Storage is reported as mounted before any offer is accepted, and the DownloadManager
		// shadow records each enqueued request so they can be counted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE));
		server.versionName = "1.1";
		try {
			// checked yesterday: the home screen checks again by itself; ignored here
			UserPrefs.setLastCheckVersionTime(UserPrefs.getLastCheckVersionTime() - 24 * 3600 * 1000);
			as(ann);
			// Declining the offer that the home screen opened must enqueue nothing, which the
			// request count of 0 confirms.
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(0, downloads.getRequestCount());

			click(page, R.id.page_setting_checkversion);
			AlertDialog offer = dialog();
			assertEquals(page.getString(R.string.check_version_title), shadowOf(offer).getTitle().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		} finally {
			server.versionName = "1.0";
		}
		// Only accepting the offer on the settings screen enqueued a download.
		assertEquals(1, downloads.getRequestCount());
		// the download is recorded under the id the DownloadManager gave it
		DownloadInfo saved = DownloadInfoManager.getInstance().getDownloadInfo();
		// downloadId is stored as text, so it is parsed back into the long id the DownloadManager
		// returned.
		DownloadManager.Request request = downloads.getRequest(Long.parseLong(saved.downloadId));
		assertEquals(server.url() + "/apk/Lianke1.1.apk", shadowOf(request).getUri().toString());
		assertTrue(saved.downloadFile.endsWith("/Lianke1.1.apk"));

		// versions compare part by part as numbers: 1.10 is newer than 1.9
		AppConfig.getInstance().setVersionName("1.9");
		server.versionName = "1.10";
		try {
			click(page, R.id.page_setting_checkversion);
			assertEquals(page.getString(R.string.check_version_title), shadowOf(dialog()).getTitle().toString());
		} finally {
			server.versionName = "1.0";
		}
		// where the download cannot be set up, the viewer is handed the address itself
		ApkDownloader.installApk(page, shadowOf(request).getUri().toString());
		assertEquals(shadowOf(request).getUri(), shadowOf(page).getNextStartedActivity().getData());
	}

	@Test
	public void logoutAfterConfirmingClearsUserOpensLoginAndClosesHome() {
		int ann = newUser("Ann Logout");
		PageHome home = as(ann);
		click(home, R.id.main_tab_me);
		idle();
		click(home, R.id.page_home_setting);
		PageSetting page = opened(home, PageSetting.class);
		click(page, R.id.page_setting_logout);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(ann, UserPrefs.getUserId());
		click(page, R.id.page_setting_logout);
		// Confirming clears the stored user, starts the login screen and finishes both the
		// settings and home activities.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(UserPrefs.isLoggedIn());
		assertEquals(0, UserPrefs.getUserId());
		opened(page, PageLogin.class);
		assertTrue(page.isFinishing());
		assertTrue(home.isFinishing());
	}
}
