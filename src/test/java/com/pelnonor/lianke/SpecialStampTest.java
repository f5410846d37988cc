/*
 * Walks venue specials and stamps through the UI, using CheckInTest's helpers to open venues and
 * to check in from a special or from home. The shared static helpers open a tab, list or detail
 * page and wait for it to load before returning it. Assertions read which of the check-in button,
 * the picture or the state text a special shows, and a stamp's lock and collected date.
 */
package com.pelnonor.lianke;

import static com.pelnonor.lianke.CheckInTest.checkIn;
import static com.pelnonor.lianke.CheckInTest.openVenue;
import static com.pelnonor.lianke.CheckInTest.photo;
import static com.pelnonor.lianke.CheckInTest.send;
import static com.pelnonor.lianke.CheckInTest.startCheckIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Venue specials (offers) in their four states, and stamps. */
public class SpecialStampTest extends AppTestCase {

	/**
	 * The tab's fragment may not exist yet when the click returns, so the method waits until the
	 * tag resolves before reading the view.
	 */
	static View meEntry(PageHome home, int tab, String tag, int entry) {
		click(home, tab);
		waitFor(() -> home.getFragmentManager().findFragmentByTag(tag) != null);
		return home.getFragmentManager().findFragmentByTag(tag).getView().findViewById(entry);
	}

	static PageSpecialDetail openSpecial(Activity list, int i) {
		row(list.findViewById(R.id.page_list_listview), i).performClick();
		PageSpecialDetail special = opened(list, PageSpecialDetail.class);
		loaded();
		return special;
	}

	static PagePOISpecialList palaceSpecials(PageHome home) {
		PageVenueDetail venue = openVenue(home, "Palace Museum");
		click(venue, R.id.page_venue_detail_special);
		PagePOISpecialList list = opened(venue, PagePOISpecialList.class);
		loaded();
		return list;
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void checkingInFromALockedSpecialUnlocksIt() {
		PageHome home = signIn("Tara");
		PagePOISpecialList list = palaceSpecials(home);
		assertEquals(2, rows(list.findViewById(R.id.page_list_listview)).getCount());
		PageSpecialDetail special = openSpecial(list, 0);
		assertEquals("10% off audio guide", text(special, R.id.special_ribbon_text));
		assertTrue(shown(special, R.id.spcial_main_check_in));
		// A locked special offers the check-in button in place of its picture.
		assertTrue(!shown(special, R.id.special_main_pic));

		PageCheckIn page = startCheckIn(special, R.id.spcial_main_check_in, "for the guide", null);
		assertEquals("1002", page.getIntent().getStringExtra("venueId"));
		send(special, page);
		// Half a second of main-looper time lets delayed work after the send run before the page
		// is reloaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		loaded();
		assertTrue(shown(special, R.id.special_main_pic));
		assertTrue(!shown(special, R.id.spcial_main_check_in));

		// A second check-in at another venue unlocks that venue's special, so the user's own list
		// holds two, with the later one first.
		checkIn(home, "Tiananmen Square", "", null);
		meEntry(home, R.id.main_tab_me, "me", R.id.page_me_poi_special).performClick();
		PageMyPoiSpecial mine = opened(home, PageMyPoiSpecial.class);
		View rows = mine.findViewById(R.id.page_list_listview);
		waitFor(() -> rows(rows).getCount() == 2);
		assertEquals("Flag-raising guide", text(row(rows, 0), R.id.me_special_title));
		assertEquals("10% off audio guide", text(row(rows, 1), R.id.me_special_title));
	}

	@Test
	public void specialsNotStartedOrEndedStayLockedAfterACheckIn() {
		PageHome home = signIn("Uma");
		checkIn(home, "Palace Museum", "", null);
		// Even after a check-in at the venue, a special that has not started keeps its check-in
		// button hidden.
		PageSpecialDetail later = openSpecial(palaceSpecials(home), 1);
		assertEquals("This offer has not started yet", text(later, R.id.spcial_main_state));
		assertTrue(!shown(later, R.id.spcial_main_check_in));

		checkIn(home, "National Centre for the Performing Arts", "", null);
		PageVenueDetail venue = openVenue(home, "National Centre for the Performing Arts");
		click(venue, R.id.page_venue_detail_special);
		PageSpecialDetail ended = opened(venue, PageSpecialDetail.class);
		loaded();
		assertEquals("This offer has ended", text(ended, R.id.spcial_main_state));
		assertTrue(!shown(ended, R.id.spcial_main_check_in));
		// An ended special shows neither the check-in button nor the picture, only its state text.
		assertTrue(!shown(ended, R.id.special_main_pic));
	}

	@Test
	public void allStampsAndMineLockedOrWithTheDate() throws Exception {
		PageHome home = signIn("Vlad");
		meEntry(home, R.id.main_tab_entertrainment, "entertrainment", R.id.stamp_list).performClick();
		PageStampList all = opened(home, PageStampList.class);
		View grid = all.findViewById(R.id.page_image_wall_grid);
		waitFor(() -> rows(grid).getCount() > 0);
		assertEquals("All stamps", text(all, R.id.page_image_wall_title));
		assertEquals(5, rows(grid).getCount());
		row(grid, 3).performClick();
		waitFor(() -> true);
		PageStampDetail locked = opened(all, PageStampDetail.class);
		assertEquals("Photographer", text(locked, R.id.page_stamp_detail_title));
		assertEquals("Not collected yet", text(locked, R.id.page_stamp_detail_time));
		assertTrue(shown(locked, R.id.page_stamp_detail_lock));

		checkIn(home, "Zhongshan Park", "", photo());
		meEntry(home, R.id.main_tab_me, "me", R.id.page_me_stamp).performClick();
		PageStampList mine = opened(home, PageStampList.class);
		View mygrid = mine.findViewById(R.id.page_image_wall_grid);
		waitFor(() -> rows(mygrid).getCount() > 0);
		assertEquals("My stamps", text(mine, R.id.page_image_wall_title));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(mygrid).getCount(); i++) {
			titles.add(text(row(mygrid, i), R.id.item_stamp_title));
		}
		// The stamp is found by its title rather than by its position, so the test does not depend
		// on the order of the grid.
		row(mygrid, titles.indexOf("Photographer")).performClick();
		waitFor(() -> true);
		PageStampDetail got = opened(mine, PageStampDetail.class);
		assertEquals("Photographer", text(got, R.id.page_stamp_detail_title));
		String date = text(got, R.id.page_stamp_detail_time);
		// The date is accepted in either UTC or the local zone, because near midnight the
		// collected day can differ between them.
		assertTrue(date, date.equals(LocalDate.now(ZoneOffset.UTC).toString()) || date.equals(LocalDate.now().toString()));
		assertTrue(!shown(got, R.id.page_stamp_detail_lock));
	}
}
