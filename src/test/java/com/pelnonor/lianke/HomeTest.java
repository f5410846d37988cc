/*
 * Signs users in on the device and seeds the backend directly over HTTP, then checks the home
 * screen against that data. newUser and as go through the login screen and share the accounts map,
 * so a test can switch the device between users. call posts form data to the server and returns
 * its data object; backendUser, checkIn and befriend build on it for users who never touch the
 * device. The tests cover the tab bar and unread badge, the paged feed and its round trip to the
 * check-in page, avatar loading, and push notifications.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnonor.lianke.fragment.CheckinFragment;
import com.pelnonor.lianke.fragment.EntertainmentFragment;
import com.pelnonor.lianke.fragment.FeedFragment;
import com.pelnonor.lianke.fragment.MeFragment;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.prefs.UserPrefs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen: tabs, unread badge, the feed tab, push and image loading. The static helpers
 * here serve FriendsTest and MessageSettingsTest too.
 */
public class HomeTest extends AppTestCase {

	/**
	 * Maps each uid made by newUser to its account string and display name, which as needs to sign
	 * that user in again.
	 */
	private static final Map<Integer, String[]> accounts = new HashMap<>();
	/**
	 * Counter shared by newUser and backendUser; it only grows, so every account and third-party
	 * id made through it differs.
	 */
	private static int made = 0;

	/** Signs a new Weibo account in on the login screen; returns its uid. */
	static int newUser(String name) {
		// For example, the first call, newUser("Ann"), makes the account i4-1-Ann; the counter
		// keeps it unique even when two names repeat.
		String account = "i4-" + (++made) + "-" + name;
		signInWith(R.id.page_login_weibo, account, name);
		// UserPrefs holds the uid of whoever signed in last, so it is read after signInWith, and
		// that uid keys the map.
		accounts.put(UserPrefs.getUserId(), new String[] { account, name });
		return UserPrefs.getUserId();
	}

	/** Signs the user of an earlier newUser in again and returns the home screen. */
	static PageHome as(int uid) {
		// A uid not made by newUser has no entry, so get returns null and indexing it throws
		// NullPointerException.
		return signInWith(R.id.page_login_weibo, accounts.get(uid)[0], accounts.get(uid)[1]);
	}

	/** Setup only: one backend call as user uid (0: nobody); returns its data. */
	static JSONObject call(int uid, String path, Object... kv) {
		try {
			// Every call sends clientType=2 and the acting uid first; call(5,
			// "/qk/user/addFriend", "userId", 7) posts clientType=2&uid=5&userId=7.
			StringBuilder body = new StringBuilder("clientType=2&uid=" + uid);
			for (int i = 0; i < kv.length; i += 2) {
				// kv holds key, value pairs; an odd length makes kv[i + 1] run past the end. Only
				// the values are URL-encoded.
				body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
			// Turning on output makes HttpURLConnection send the written body as a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject res = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// Any resultCode other than 100 fails the test, with the whole response as the
			// message.
			assertEquals(res.toString(), 100, res.getInt("resultCode"));
			return res.getJSONObject("data");
		} catch (Exception e) {
			// Checked errors become RuntimeException; a failed assertEquals throws an Error, not
			// an Exception, so it passes through unwrapped.
			throw new RuntimeException(e);
		}
	}

	/** Setup only: a user made on the backend, not signed in on the device. */
	static int backendUser(String name) {
		try {
			// With uid 0 nobody is acting; each fresh i4b- id makes the login return a new user's
			// uid, and the device's own sign-in stays as it was.
			return call(0, "/qk/user/login", "site", "weibo", "thirdPartId", "i4b-" + (++made), "userName", name).getInt("uid");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int checkIn(int uid, String venueId, String text) {
		try {
			// withPic 0 makes a check-in without a photo; the returned feedId lets tests comment
			// on it.
			return call(uid, "/qk/venue/checkIn", "venueId", venueId, "content", text, "withPic", 0).getInt("feedId");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void befriend(int a, int b) {
		// a asks first and b then accepts that request, which leaves the two as friends.
		call(a, "/qk/user/addFriend", "userId", b);
		call(b, "/qk/user/acceptFriend", "userId", a);
	}

	static PageUser profile(Activity from, int uid, String name) {
		Intent intent = new Intent(from, PageUser.class);
		intent.putExtra("uid", uid);
		intent.putExtra("userName", name);
		// setup takes the page through create, start and resume, so it begins loading at once for
		// whichever user the device has signed in.
		return Robolectric.buildActivity(PageUser.class, intent).setup().get();
	}

	@Test
	public void tabsSwitchSettingsShowsOnMeOnlyAndBadgeCountsUnreadComments() {
		int ann = newUser("Ann Home");
		int feed = checkIn(ann, "1001", "hi");
		int ben = backendUser("Ben Home");
		call(ben, "/qk/feed/sendComment", "feedId", feed, "content", "one");
		call(ben, "/qk/feed/sendComment", "feedId", feed, "content", "two");
		PageHome home = as(ann);
		// Ben's two comments on Ann's check-in are unread when she signs in, so the badge reaches
		// 2.
		waitFor(() -> text(home, R.id.page_message_icon).equals("2"));

		int[] tabs = { R.id.main_tab_feeds, R.id.main_tab_checkin, R.id.main_tab_entertrainment, R.id.main_tab_me };
		Class<?>[] shown = { FeedFragment.class, CheckinFragment.class, EntertainmentFragment.class, MeFragment.class };
		// The order 3, 1, 2, 0, 3 leaves and returns to every tab and ends back on Me. Each step
		// checks that only the chosen tab's fragment is shown, that settings appears only on Me,
		// and that search appears only on the check-in tab.
		for (int i : new int[] { 3, 1, 2, 0, 3 }) {
			click(home, tabs[i]);
			idle();
			assertTrue(home.findViewById(tabs[i]).isSelected());
			for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
				assertEquals(f.getClass().getSimpleName(), f.getClass() == shown[i], !f.isHidden());
			}
			assertEquals(i == 3, home.findViewById(R.id.page_home_setting).getVisibility() == View.VISIBLE);
			assertEquals(i == 1, home.findViewById(R.id.page_home_search).getVisibility() == View.VISIBLE);
		}
		click(home, R.id.page_home_setting);
		opened(home, PageSetting.class);
		click(home, R.id.page_message_icon);
		opened(home, PageMessage.class);
	}

	@Test
	public void feedShowsFriendsAndOwnCheckInsNewestFirstRefreshesPagesAndOpens() {
		int ann = newUser("Ann Feed");
		PageHome home = as(ann);
		View feed = home.findViewById(R.id.page_feed_listview);
		// A new user has no feed, so the list is hidden and the empty hint shows.
		waitFor(() -> feed.getVisibility() == View.GONE);
		assertEquals(home.getString(R.string.feed_empty_hint), text(home, R.id.page_feed_empty_text));

		int ben = backendUser("Ben Feed");
		befriend(ben, ann);
		checkIn(backendUser("Stranger Feed"), "1001", "not a friend");
		int first = checkIn(ben, "1002", "ben's");
		for (int i = 0; i < 21; i++) {
			// The stranger's check-in must stay out of Ann's feed: Ben's one plus Ann's 21 make 22
			// entries, a full page and two more.
			checkIn(ann, "1003", "ann " + i);
		}
		// showing the tab again loads an empty feed again
		click(home, R.id.main_tab_me);
		idle();
		click(home, R.id.main_tab_feeds);
		ListView list = waitForRows(feed, 20);
		// Adapter position 0 is the header, so item 1 is the newest entry, Ann's last check-in.
		assertEquals("ann 20", ((Feed) list.getAdapter().getItem(1)).getContent());
		scrollToEnd(feed);
		waitForRows(feed, 22);
		// Item 22 is the 22nd entry and the oldest: Ben's check-in, made before Ann's 21.
		Feed last = (Feed) list.getAdapter().getItem(22);
		assertEquals(first, last.getFeedId());
		assertEquals("Ben Feed", last.getUserName());

		int newest = checkIn(ben, "1004", "ben again");
		pull(feed);
		waitForRows(feed, 20);
		// The pull reloads the first page, which is now led by Ben's newest check-in.
		assertEquals(newest, ((Feed) list.getAdapter().getItem(1)).getFeedId());
		// Ann's comment reaches the server after the list has loaded, so only the check-in page's
		// own load sees it.
		call(ann, "/qk/feed/sendComment", "feedId", newest, "content", "hello");
		rowOnScreen(list, 0).performClick();
		idle();
		Intent detail = shadowOf(home).getNextStartedActivity();
		PageFeedDetail page = open(PageFeedDetail.class, detail);
		assertEquals(newest, ((Feed) detail.getSerializableExtra("feed")).getFeedId());
		// back from the check-in, its row takes the counts loaded there and its new like
		waitFor(() -> text(page, R.id.page_feed_detail_cmt_count).equals("1"));
		click(page, R.id.page_feed_praise_icon);
		page.onBackPressed();
		// Robolectric does not return the result on its own, so the detail page's result is handed
		// to the home page, and the row's counts come from it.
		shadowOf(home).receiveResult(detail, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		idle();
		assertEquals("1", text(rowOnScreen(list, 0), R.id.item_feed_list_cmt_count));
		assertEquals("1", text(rowOnScreen(list, 0), R.id.item_feed_list_praise_count));
		rowOnScreen(list, 0).findViewById(R.id.item_feed_list_usericon).performClick();
		idle();
		PageUser user = opened(home, PageUser.class);
		assertEquals(ben, user.getIntent().getIntExtra("uid", 0));
		assertEquals("Ben Feed", text(user, R.id.page_fragment_title));
	}

	@Test
	public void rowAvatarShowsTheServersImage() {
		int ann = newUser("Ann Image");
		checkIn(ann, "1005", "pic");
		PageHome home = as(ann);
		ImageView icon = rowOnScreen(waitForRows(home.findViewById(R.id.page_feed_listview), 1), 0).findViewById(R.id.item_feed_list_usericon);
		// Waits until the drawable no longer comes from blank_boy, that is, until the image
		// fetched from the server has been set.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.blank_boy);
	}

	@Test
	public void pushRegistersDeviceAndMessageNotifiesOpeningHomeWithCount() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The broadcast is limited to the app's own package.
		Intent push = new Intent("com.igexin.sdk.action.lianke").setPackage(app.getPackageName());
		push.putExtra("action", 10001);
		push.putExtra("payload", "{\"type\":1,\"title\":\"New comment\",\"description\":\"Ben wrote\",\"newCmtCount\":1}"
				.getBytes(StandardCharsets.UTF_8));
		// a fresh device: nobody signed in, no push id yet
		UserPrefs.clearAll();
		app.sendBroadcast(push);
		idle();
		// With no user signed in and no push id, the message is dropped and nothing is posted.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		int ann = newUser("Ann Push");
		// Signing in registers the device; the wait ends when the stored push id matches the one
		// the server holds for Ann.
		waitFor(() -> !UserPrefs.getPushId().isEmpty() && UserPrefs.getPushId().equals(server.pushId(ann)));
		call(backendUser("Ben Push"), "/qk/feed/sendComment", "feedId", checkIn(ann, "1006", "x"), "content", "c");

		app.sendBroadcast(push);
		idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's title and text come from the title and description in the payload.
		assertEquals("New comment", shadowOf(n).getContentTitle());
		assertEquals("Ben wrote", shadowOf(n).getContentText());
		// Opening the notification's saved intent starts the home page, whose badge reads 1,
		// matching both Ben's single comment and the payload's newCmtCount.
		PageHome home = open(PageHome.class, shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("1", text(home, R.id.page_message_icon));
	}
}
