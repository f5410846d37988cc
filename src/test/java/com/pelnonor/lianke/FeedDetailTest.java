/*
 * Drives one check-in's page through the app's own screens. openNewest reaches the check-in from
 * its venue page, and comment sends text through PageSendComment, then hands that page's result
 * back to the check-in page. Each test has one user check in and signs another in to view it. One
 * test covers comments, including one sent from a second page, and the links to the venue and
 * photo; the other checks that a user can praise a check-in only once, even on a page loaded
 * again.
 */
package com.pelnonor.lianke;

import static com.pelnonor.lianke.CheckInTest.checkIn;
import static com.pelnonor.lianke.CheckInTest.firstFeed;
import static com.pelnonor.lianke.CheckInTest.openVenue;
import static com.pelnonor.lianke.CheckInTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One check-in's page (PageFeedDetail): comments, praise, its venue and photo. */
public class FeedDetailTest extends AppTestCase {

	/** Opens the newest check-in at the venue, from the venue page. */
	static PageFeedDetail openNewest(PageHome home, String venue) {
		PageVenueDetail page = openVenue(home, venue);
		firstFeed(page).performClick();
		// An already-true condition, so this is one pass of waitFor between the click and the
		// lookup of the started page.
		waitFor(() -> true);
		PageFeedDetail detail = opened(page, PageFeedDetail.class);
		loaded();
		return detail;
	}

	static void comment(PageFeedDetail detail, String text) {
		click(detail, R.id.page_feed_detail_send_cmt);
		PageSendComment page = opened(detail, PageSendComment.class);
		((EditText) page.findViewById(R.id.page_send_cmt_input)).setText(text);
		click(page, R.id.page_send_cmt_ok);
		// Empty text is refused on the send page itself: a hint toast shows, the page stays open
		// and no result goes back.
		if (text.isEmpty()) {
			waitForToast(R.string.feed_send_cmt_input_hint);
			assertFalse(page.isFinishing());
			return;
		}
		waitFor(page::isFinishing);
		// Robolectric does not pass a result between these separately run pages, so the send
		// page's result code and data are handed to the detail page by hand.
		shadowOf(detail).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	@Test
	public void commentsVenueAndPhotoOfACheckIn() throws Exception {
		checkIn(signIn("Olga"), "Zhongshan Park", "olga's walk", photo());
		PageHome home = signIn("Pavel");
		PageFeedDetail detail = openNewest(home, "Zhongshan Park");
		assertEquals("olga's walk", text(detail, R.id.page_feed_detail_content));
		comment(detail, "");
		comment(detail, "first");
		comment(detail, "second");
		View list = detail.findViewById(R.id.page_feed_detail_listview);
		// rows gives the list's own adapter, so the count is comments only: the empty try added
		// nothing, leaving 2.
		assertEquals(2, rows(list).getCount());
		assertEquals("2", text(detail, R.id.page_feed_detail_cmt_count));

		// A comment sent from another page shows here after a pull.
		comment(openNewest(home, "Zhongshan Park"), "third");
		// The first page still holds two comments; the pull reloads from the server, and the third
		// lands at index 2, after first and second.
		pull(list);
		waitFor(() -> rows(list).getCount() == 3);
		assertEquals("third", text(row(list, 2), R.id.item_comment_content));

		detail.findViewById(R.id.page_feed_detail_poiname).performClick();
		assertEquals("1005", opened(detail, PageVenueDetail.class).getIntent().getStringExtra("venueId"));
		detail.findViewById(R.id.page_feed_detail_pic).performClick();
		PageViewImage image = opened(detail, PageViewImage.class);
		assertEquals(1, ((ViewPager) image.findViewById(R.id.page_view_image_jazzy)).getAdapter().getCount());

		// opened without a check-in, back only closes the page
		PageFeedDetail empty = open(PageFeedDetail.class, new Intent(detail, PageFeedDetail.class).putExtra("feedId", 1));
		// This page has only a feedId of 1 and no feed, and back must still close it.
		click(empty, R.id.page_feed_detail_back);
		assertTrue(empty.isFinishing());
	}

	@Test
	public void aCheckInIsPraisedOnce() {
		checkIn(signIn("Quinn"), "National Centre for the Performing Arts", "quinn's show", null);
		PageHome home = signIn("Rosa");
		PageFeedDetail detail = openNewest(home, "National Centre for the Performing Arts");
		assertEquals("0", text(detail, R.id.page_feed_detail_praise_count));
		click(detail, R.id.page_feed_praise_icon);
		waitForToast(R.string.feed_detail_praise_success);
		assertEquals("1", text(detail, R.id.page_feed_detail_praise_count));
		click(detail, R.id.page_feed_praise_icon);
		waitForToast(R.string.feed_detail_has_praise);
		assertEquals("1", text(detail, R.id.page_feed_detail_praise_count));

		// A newly loaded page gets its praise state from the server, so it shows 1 and also
		// refuses another praise.
		detail = openNewest(home, "National Centre for the Performing Arts");
		assertEquals("1", text(detail, R.id.page_feed_detail_praise_count));
		// Clears recorded toasts, so the has-praise toast from the first page can't satisfy the
		// wait below.
		ShadowToast.reset();
		click(detail, R.id.page_feed_praise_icon);
		waitForToast(R.string.feed_detail_has_praise);
		assertEquals("1", text(detail, R.id.page_feed_detail_praise_count));
	}
}
