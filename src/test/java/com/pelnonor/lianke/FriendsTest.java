/*
 * Exercises profiles and friendships through the app's pages, while the HomeTest helpers seed the
 * backend. newUser and as sign users in on the device; backendUser, call and befriend set up other
 * users, requests and visits directly on the server. The list pages share one shape: a
 * pull-to-refresh list whose adapter has a header at position 0, which user and the row counts
 * allow for. Lists load 20 rows per page, so seeding 21 or 22 entries reaches the second page, and
 * a pull goes back to the first.
 */
package com.pelnonor.lianke;

import static com.pelnonor.lianke.HomeTest.as;
import static com.pelnonor.lianke.HomeTest.backendUser;
import static com.pelnonor.lianke.HomeTest.befriend;
import static com.pelnonor.lianke.HomeTest.call;
import static com.pelnonor.lianke.HomeTest.checkIn;
import static com.pelnonor.lianke.HomeTest.newUser;
import static com.pelnonor.lianke.HomeTest.profile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.FriendAdapter;
import com.pelnonor.lianke.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles and friends: Me tab, PageUser, friend list, requests, user search and visitors. */
public class FriendsTest extends AppTestCase {

	/** Opens the entry of the Me tab (or of a PageUser) and returns what it started. */
	private static Intent entry(Activity page, int id) {
		click(page, id);
		idle();
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
		// only the start caused by its own click; the started page is not built here.
		return shadowOf(page).getNextStartedActivity();
	}

	private static PageHome meTab(int uid) {
		PageHome home = as(uid);
		click(home, R.id.main_tab_me);
		// The null check comes first because the Me tab's views may not be in the layout right
		// after the click; a non-empty name means the profile has loaded.
		waitFor(() -> home.findViewById(R.id.page_me_info_username) != null
				&& text(home, R.id.page_me_info_username).length() > 0);
		return home;
	}

	private static String user(ListView list, int i) {
		// Adds one to skip the header at adapter position 0, so user(list, 0) is the first data
		// row.
		return ((User) list.getAdapter().getItem(i + 1)).getmUserName();
	}

	private static void confirm() {
		// Idles first so that a dialog queued by the last click is showing before its positive
		// button is pressed.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void profileShowsUserAndEntriesAndAddsOrAcceptsByFriendState() {
		int ann = newUser("Ann Profile");
		checkIn(ann, "1002", "x");
		PageHome home = meTab(ann);
		assertEquals("Ann Profile", text(home, R.id.page_me_info_username));
		assertEquals(home.getString(R.string.me_last_checkin, "Palace Museum"), text(home, R.id.page_me_info_checkin));
		int[] ids = { R.id.page_me_checkin_list, R.id.page_me_upload_pic, R.id.page_me_my_mayorship,
				R.id.page_me_poi_special, R.id.page_me_stamp, R.id.page_me_friend_list, R.id.page_me_visit_friend,
				R.id.page_me_friend_request, R.id.page_me_search_friend };
		Class<?>[] pages = { PageCheckinHistory.class, PageImageWall.class, PageMayorship.class, PageMyPoiSpecial.class,
				PageStampList.class, PageFriendList.class, PageVisitUserList.class, PageFriendRequestList.class,
				PageSearchUser.class };
		// ids and pages are parallel: the entry at ids[i] must start pages[i], compared by class
		// name.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(pages[i].getName(), entry(home, ids[i]).getComponent().getClassName());
		}
		assertEquals("user", entry(home, R.id.page_me_stamp).getStringExtra("from"));
		assertEquals(ann, entry(home, R.id.page_me_upload_pic).getIntExtra("uid", 0));
		assertEquals(ann, entry(home, R.id.page_me_visit_friend).getIntExtra("userId", 0));

		// newUser signs Ben in on the device, so the PageUser pages below are seen by Ben, who has
		// no link with Ann yet.
		int ben = newUser("Ben Profile");
		PageUser annPage = profile(home, ann, "Ann Profile");
		waitFor(() -> text(annPage, R.id.page_me_info_username).length() > 0);
		// made again by the system (turned, say), the page shows one profile, still Ann's
		Intent open = annPage.getIntent();
		PageUser turned = Robolectric.buildActivity(PageUser.class, open).setup().recreate().get();
		waitFor(() -> text(turned, R.id.page_me_info_username).length() > 0);
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.page_fragment_content)).getChildCount());
		assertEquals("Ann Profile", text(turned, R.id.page_me_info_username));
		// As a stranger to Ann, Ben is offered a friend request, and Ann's friend info is hidden.
		assertEquals(annPage.getString(R.string.me_add_friends_request), text(annPage, R.id.page_me_info_add_friend));
		assertEquals(View.GONE, annPage.findViewById(R.id.page_me_friend_info).getVisibility());
		assertEquals(ann, entry(annPage, R.id.page_me_him_checkin_list).getIntExtra("userId", 0));
		assertEquals(ann, entry(annPage, R.id.page_me_him_friend).getIntExtra("userId", 0));
		click(annPage, R.id.page_me_info_add_friend);
		waitFor(() -> annPage.findViewById(R.id.page_me_info_add_friend).getVisibility() == View.GONE);
		// A newly built page for Ann reports the request as sent, so that state comes from the
		// server, not from the page that sent it.
		PageUser again = profile(home, ann, "Ann Profile");
		waitFor(() -> text(again, R.id.page_me_info_add_friend).equals(again.getString(R.string.me_has_send_friend_request)));

		// Signing Ann back in makes Ben's request one she has received, so his page offers to
		// accept it.
		as(ann);
		PageUser benPage = profile(home, ben, "Ben Profile");
		waitFor(() -> text(benPage, R.id.page_me_info_add_friend).equals(benPage.getString(R.string.me_accept_friend)));
		click(benPage, R.id.page_me_info_add_friend);
		waitFor(() -> benPage.findViewById(R.id.page_me_info_add_friend).getVisibility() == View.GONE);
		PageUser friend = profile(home, ben, "Ben Profile");
		waitFor(() -> text(friend, R.id.page_me_info_username).length() > 0);
		// Once the request is accepted they are friends, and a fresh page shows no add button at
		// all.
		assertEquals(View.GONE, friend.findViewById(R.id.page_me_info_add_friend).getVisibility());
	}

	@Test
	public void friendListRefreshesPagesAndRemovesOnlyAfterConfirming() {
		int ann = newUser("Ann Friends");
		int[] friends = new int[21];
		for (int i = 0; i < 21; i++) {
			// befriend has each friend ask and Ann accept, so Friend 20 is the last friendship
			// made and is listed first.
			befriend(friends[i] = backendUser("Friend " + i), ann);
		}
		PageHome home = meTab(ann);
		click(home, R.id.page_me_friend_list);
		PageFriendList page = opened(home, PageFriendList.class);
		View ptr = page.findViewById(R.id.page_list_listview);
		// The first page holds 20 of the 21 friends; scrolling to the end loads the 21st, Friend
		// 0, at data index 20.
		ListView list = waitForRows(ptr, 20);
		assertEquals("Friend 20", user(list, 0));
		scrollToEnd(ptr);
		waitForRows(ptr, 21);
		assertEquals("Friend 0", user(list, 20));
		// A pull reloads from the first page, which drops the list back to 20 rows.
		pull(ptr);
		waitForRows(ptr, 20);

		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_no_btn).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling the dialog changes nothing: the adapter still counts 22, the 20 friend rows
		// plus the two rows the list wraps around them.
		assertEquals(22, list.getAdapter().getCount());
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_no_btn).performClick();
		confirm();
		// After confirming, Friend 20 leaves the list without a reload, leaving 19 rows with
		// Friend 19 first.
		waitForRows(ptr, 19);
		assertEquals("Friend 19", user(list, 0));
		waitForToast(R.string.friend_remove_success);
		pull(ptr);
		// The server now holds 20 friends, so a pull fills a full first page again, still led by
		// Friend 19.
		waitForRows(ptr, 20);
		assertEquals("Friend 19", user(list, 0));

		// another user's friends: no remove button
		PageUser other = profile(home, friends[0], "Friend 0");
		// This time the started page is actually opened, showing Friend 0's friends, of whom Ann
		// is the only one.
		PageFriendList his = open(PageFriendList.class, entry(other, R.id.page_me_him_friend));
		assertEquals(his.getString(R.string.friend_him_title), text(his, R.id.page_list_title));
		View annRow = rowOnScreen(waitForRows(his.findViewById(R.id.page_list_listview), 1), 0);
		assertEquals("Ann Friends", text(annRow, R.id.item_friend_list_name));
		assertEquals(View.GONE, annRow.findViewById(R.id.item_friend_list_no_btn).getVisibility());
	}

	@Test
	public void requestsAreAcceptedOrDeniedAfterConfirming() throws Exception {
		int ann = newUser("Ann Requests");
		int ben = backendUser("Ben Requests");
		int cid = backendUser("Cid Requests");
		call(ben, "/qk/user/addFriend", "userId", ann);
		// Cid asks after Ben, and requests are listed newest first, so Cid is row 0 and Ben row 1.
		call(cid, "/qk/user/addFriend", "userId", ann);
		PageHome home = meTab(ann);
		click(home, R.id.page_me_friend_request);
		PageFriendRequestList page = opened(home, PageFriendRequestList.class);
		View ptr = page.findViewById(R.id.page_list_listview);
		ListView list = waitForRows(ptr, 2);
		assertEquals("Cid Requests", user(list, 0));
		// Accepting needs no confirmation: Ben's row goes at once, and he appears as a friend in
		// the list checked at the end.
		rowOnScreen(list, 1).findViewById(R.id.item_friend_list_ok_btn).performClick();
		waitForRows(ptr, 1);
		waitForToast(R.string.friend_accept_success);
		// With the server down, a confirmed denial fails with a toast and the row stays, so the
		// next tap on row 0 hits Cid again.
		serverUnreachable();
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_no_btn).performClick();
		confirm();
		waitForToast(R.string.friend_deny_fail);
		startServer();
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_no_btn).performClick();
		idle();
		// The confirm dialog names the user whose row was tapped.
		assertEquals(page.getString(R.string.friend_deny_tip, "Cid Requests"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm();
		waitForRows(ptr, 0);
		waitForToast(R.string.friend_deny_success);

		click(home, R.id.page_me_friend_list);
		ListView friends = waitForRows(opened(home, PageFriendList.class).findViewById(R.id.page_list_listview), 1);
		assertEquals("Ben Requests", user(friends, 0));
	}

	@Test
	public void searchFindsUsersByNameToAddAcceptOrOpen() {
		int ann = newUser("Ann Searcher");
		backendUser("Quokka Ben");
		call(backendUser("Quokka Cid"), "/qk/user/addFriend", "userId", ann);
		backendUser("Wombat Dan");
		for (int i = 0; i < 20; i++) {
			// Quokka Ben, Quokka Cid and these 20 give 22 matches for quokka, one full page and
			// two more rows; Wombat Dan matches only wombat.
			backendUser("Quokka " + i);
		}
		PageHome home = meTab(ann);
		click(home, R.id.page_me_search_friend);
		PageSearchUser page = opened(home, PageSearchUser.class);
		click(page, R.id.page_search_user_btn);
		// Searching with an empty box is refused with a hint toast.
		waitForToast(R.string.friend_search_input_hint);
		// a pull with nothing typed says so too, and closes
		View ptr = page.findViewById(R.id.page_search_user_listview);
		// Toasts are cleared so that only the pull's own toast can satisfy the wait, which then
		// also waits for the refresh to stop.
		ShadowToast.reset();
		pull(ptr);
		waitForToast(R.string.friend_search_input_hint);
		waitFor(() -> !((PullToRefreshListView) ptr).isRefreshing());
		EditText input = (EditText) page.findViewById(R.id.page_search_user);
		// Lower-case input still finds the capitalised names, so matching ignores case.
		input.setText("quokka");
		click(page, R.id.page_search_user_btn);
		ListView list = waitForRows(ptr, 20);
		scrollToEnd(ptr);
		waitForRows(ptr, 22);
		// a new search starts again at its first page
		input.setText("wombat");
		click(page, R.id.page_search_user_btn);
		waitForRows(ptr, 1);
		assertEquals("Wombat Dan", user(list, 0));
		input.setText("quokka");
		click(page, R.id.page_search_user_btn);
		// Searching quokka again starts over at its first 20 rows, led by the two named users in
		// the order they were made.
		waitForRows(ptr, 20);
		assertEquals("Quokka Ben", user(list, 0));
		assertEquals("Quokka Cid", user(list, 1));

		// Adding Ben sets his row's tip to request-sent; Cid had already asked Ann, so the same
		// button accepts him and his tip becomes friend.
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_ok_btn).performClick();
		waitFor(() -> text(rowOnScreen(list, 0), R.id.item_friend_list_tip).equals(page.getString(R.string.friend_has_request)));
		waitForToast(R.string.friend_add_success);
		rowOnScreen(list, 1).findViewById(R.id.item_friend_list_ok_btn).performClick();
		waitFor(() -> text(rowOnScreen(list, 1), R.id.item_friend_list_tip).equals(page.getString(R.string.friend_my_title)));
		waitForToast(R.string.friend_accept_success);
		pull(ptr);
		waitFor(() -> !((PullToRefreshListView) ptr).isRefreshing());
		// The pull reloads every row from the server, so these friend states are the server's
		// rather than those set on the rows before; because of the header, item 1 is Ben and item
		// 2 is Cid.
		assertEquals(2, ((User) list.getAdapter().getItem(1)).getmFriendStat());
		assertEquals(1, ((User) list.getAdapter().getItem(2)).getmFriendStat());

		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_icon).performClick();
		idle();
		// Tapping the avatar opens that user's profile, which carries the name in its userName
		// extra.
		assertEquals("Quokka Ben", opened(page, PageUser.class).getIntent().getStringExtra("userName"));
	}

	@Test
	public void visitorsOfMyProfileCanBeAddedOrAccepted() throws Exception {
		int ann = newUser("Ann Visited");
		PageHome home = as(ann);
		for (int i = 0; i < 19; i++) {
			// Each getUserDetail call on Ann counts as a visit, as the list below shows: 19
			// numbered visitors, then Ben, then Cid, 21 in all, and Cid also sends Ann a request.
			call(backendUser("Visitor " + i), "/qk/user/getUserDetail", "userId", ann);
		}
		int ben = backendUser("Ben Visitor");
		int cid = backendUser("Cid Visitor");
		call(ben, "/qk/user/getUserDetail", "userId", ann);
		call(cid, "/qk/user/getUserDetail", "userId", ann);
		call(cid, "/qk/user/addFriend", "userId", ann);
		click(home, R.id.main_tab_me);
		// The toast shows that Ann's own profile has loaded before the visitor entry is tapped.
		waitForToast(R.string.me_user_detail_load_success);
		click(home, R.id.page_me_visit_friend);
		PageVisitUserList page = opened(home, PageVisitUserList.class);
		View ptr = page.findViewById(R.id.page_list_listview);
		ListView list = waitForRows(ptr, 20);
		// The newest visits come first, so Cid leads and Ben follows, and the first page holds 20
		// of the 21 visitors.
		assertEquals("Cid Visitor", user(list, 0));
		assertEquals("Ben Visitor", user(list, 1));
		// rows handed back to the adapter as they are stay
		FriendAdapter rows = (FriendAdapter) rows(ptr);
		rows.setItems(rows.getItems());
		assertEquals(20, rows.getCount());
		// Ben has never asked, so his button sends a request; Cid asked first, so his button
		// accepts him and he shows as a friend.
		rowOnScreen(list, 1).findViewById(R.id.item_friend_list_ok_btn).performClick();
		waitFor(() -> text(rowOnScreen(list, 1), R.id.item_friend_list_tip).equals(page.getString(R.string.friend_has_request)));
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_ok_btn).performClick();
		waitFor(() -> text(rowOnScreen(list, 0), R.id.item_friend_list_tip).equals(page.getString(R.string.friend_my_title)));
		waitForToast(R.string.friend_accept_success);
		rowOnScreen(list, 0).findViewById(R.id.item_friend_list_icon).performClick();
		idle();
		assertEquals(cid, opened(page, PageUser.class).getIntent().getIntExtra("uid", 0));
		waitForToast(R.string.me_user_detail_load_success);
		// The first try at the next page fails with the visit-list message; after it, the last
		// visitor arrives as row 21.
		scrollToEndFailingFirst(ptr, R.string.visit_list_fail);
		waitForRows(ptr, 21);
	}
}
