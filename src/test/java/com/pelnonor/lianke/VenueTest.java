/*
 * Covers finding a venue and the pages a venue leads to, driving the UI as signed-in users and
 * reading list rows, started intents and map overlays. The location the app sees is steered
 * through the lianke.location system property, and the @After method clears it. Check-ins come
 * from CheckInTest's UI helpers or, for bulk data, from HomeTest's backend calls. The paging test
 * opens list activities directly by intent.
 */
package com.pelnonor.lianke;

import static com.pelnonor.lianke.CheckInTest.checkIn;
import static com.pelnonor.lianke.CheckInTest.firstFeed;
import static com.pelnonor.lianke.CheckInTest.openVenue;
import static com.pelnonor.lianke.CheckInTest.photo;
import static com.pelnonor.lianke.HomeTest.backendUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.model.Feed;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Finding venues (nearby tab, search), a venue's page, its map and its lists. */
public class VenueTest extends AppTestCase {

	/**
	 * Runs after every test, even a failing one, so a location one test sets cannot leak into the
	 * next.
	 */
	@After
	public void defaultLocation() {
		System.clearProperty("lianke.location");
	}

	@Test
	public void nearbyTabListsTheVenuesAroundAFixAndOpensOne() {
		// far from every venue: the empty text shows over a list that can still be pulled
		System.setProperty("lianke.location", "31.2304,121.4737");
		PageHome home = signIn("Nadia");
		click(home, R.id.main_tab_checkin);
		waitFor(() -> home.getFragmentManager().findFragmentByTag("pois").getView() != null);
		View tab = home.getFragmentManager().findFragmentByTag("pois").getView();
		waitFor(() -> tab.findViewById(R.id.page_feed_empty_text).getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.poi_list_empty), text(tab, R.id.page_feed_empty_text));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.page_feed_listview).getVisibility());
		// After the location moves next to the venues, a pull must replace the empty state with
		// rows.
		System.setProperty("lianke.location", "39.9238,116.3968");
		pull(tab.findViewById(R.id.page_feed_listview));
		waitFor(() -> tab.findViewById(R.id.page_feed_empty_text).getVisibility() == View.GONE);
		PageVenueDetail venue = openVenue(home, "Palace Museum");
		// Opening a venue leaves the search button visible and the list as it was, with the cafe
		// listed before the museum.
		assertEquals(View.VISIBLE, home.findViewById(R.id.page_home_search).getVisibility());
		View list = home.getFragmentManager().findFragmentByTag("pois").getView().findViewById(R.id.page_feed_listview);
		assertEquals("Jingshan Park Cafe", text(row(list, 0), R.id.item_poi_list_name));
		assertEquals("Palace Museum", text(row(list, 1), R.id.item_poi_list_name));
		assertEquals("Palace Museum", text(venue, R.id.page_venue_detail_name));
		assertEquals("1002", venue.getIntent().getStringExtra("venueId"));
	}

	@Test
	public void searchRefusesEmptyKeywordAndOpensAResult() {
		PageHome home = signIn("Sami");
		click(home, R.id.main_tab_checkin);
		click(home, R.id.page_home_search);
		// 0,0 is set before the search page opens, and the first pull below then reports that no
		// location is available yet.
		System.setProperty("lianke.location", "0,0");
		PagePOISearch search = opened(home, PagePOISearch.class);
		waitFor(() -> true);
		click(search, R.id.page_search_poi_btn);
		waitForToast(R.string.search_poi_input_hint);
		((EditText) search.findViewById(R.id.page_search_poi_input)).setText("museum");
		// with no fix yet, a pull says so and closes; the next pull starts the fix it waits for
		PullToRefreshListView list = (PullToRefreshListView) search.findViewById(R.id.page_search_poi_listview);
		pull(list);
		waitForToast(R.string.search_poi_location_ing);
		waitFor(() -> !list.isRefreshing());
		// With the property cleared, the second pull can finish locating, so the search that
		// follows has a location.
		System.clearProperty("lianke.location");
		pull(list);
		waitFor(() -> !list.isRefreshing());
		click(search, R.id.page_search_poi_btn);
		// The keyword matches two venues, and the second one is the venue opened below.
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("National Museum of China", text(row(list, 0), R.id.item_poi_list_name));
		row(list, 1).performClick();
		waitFor(() -> true);
		PageVenueDetail venue = opened(search, PageVenueDetail.class);
		assertEquals("Palace Museum", text(venue, R.id.page_venue_detail_name));
	}

	@Test
	public void venuePageShowsItsPartsAndOpensThem() throws Exception {
		File photo = photo();
		checkIn(signIn("Vera"), "National Museum of China", "vera was here", photo);
		PageHome home = signIn("Walt");
		checkIn(home, "National Museum of China", "walt was here", photo);
		PageVenueDetail venue = openVenue(home, "National Museum of China");
		assertEquals("16 Dongchang'an Jie, Dongcheng District, Beijing", text(venue, R.id.page_venue_detail_address));
		LinearLayout feeds = (LinearLayout) venue.findViewById(R.id.page_venue_detail_feed_list);
		// The later check-in is the first child, and the earlier one is child 2.
		assertEquals("walt was here", text(feeds.getChildAt(0), R.id.item_feed_list_content));
		assertEquals("vera was here", text(feeds.getChildAt(2), R.id.item_feed_list_content));
		// Only the format is checked, so the test does not depend on how many photos the venue
		// already has.
		assertTrue(text(venue, R.id.page_venue_detail_pic_count_text).matches("Photos: \\d+"));

		// The mayor's name is read first so that the profile it opens can be compared with it,
		// whoever holds the title.
		String mayor = text(venue, R.id.page_venue_detail_mayorship_username);
		click(venue, R.id.page_venue_detail_mayorship);
		assertEquals(mayor, opened(venue, PageUser.class).getIntent().getStringExtra("userName"));
		click(venue, R.id.page_venue_detail_visit);
		// Each entry passes the venue's id, 1003, on to the page it opens.
		assertEquals("1003", opened(venue, PageVenueVisitUserList.class).getIntent().getStringExtra("venueId"));
		click(venue, R.id.page_venue_detail_pic_count);
		assertEquals("1003", opened(venue, PageImageWall.class).getIntent().getStringExtra("venueId"));
		click(venue, R.id.page_venue_detail_feed_more);
		assertEquals("1003", opened(venue, PagePoiFeedList.class).getIntent().getStringExtra("venueId"));
		firstFeed(venue).performClick();
		waitFor(() -> true);
		Feed feed = (Feed) opened(venue, PageFeedDetail.class).getIntent().getSerializableExtra("feed");
		assertEquals("walt was here", feed.getContent());
		// One special opens it at once.
		click(venue, R.id.page_venue_detail_special);
		PageSpecialDetail special = opened(venue, PageSpecialDetail.class);
		loaded();
		assertEquals("Free postcard", text(special, R.id.special_ribbon_text));
		click(venue, R.id.page_venue_detail_map);
		assertEquals("National Museum of China", text(opened(venue, PagePOIMap.class), R.id.page_poi_map_title));
	}

	@Test
	public void mapShowsTheVenueMarkerAndOwnPosition() {
		System.setProperty("lianke.location", "39.9100,116.4000");
		PageHome home = signIn("Ming");
		PageVenueDetail venue = openVenue(home, "Palace Museum");
		click(venue, R.id.page_venue_detail_map);
		PagePOIMap map = opened(venue, PagePOIMap.class);
		waitFor(() -> true);
		List<Overlay> overlays = ((MapView) map.findViewById(R.id.page_poi_map_mapview)).getOverlays();
		// The own-position overlay comes first and the venue markers second.
		assertEquals(2, overlays.size());
		LocationData me = ReflectionHelpers.getField((MyLocationOverlay) overlays.get(0), "data");
		// The own-position overlay holds the location from the property unchanged, compared within
		// 1e-9.
		assertEquals(39.91, me.latitude, 1e-9);
		assertEquals(116.40, me.longitude, 1e-9);
		List<?> items = ReflectionHelpers.getField((ItemizedOverlay<?>) overlays.get(1), "items");
		assertEquals(1, items.size());
		Object point = ReflectionHelpers.getField(items.get(0), "point");
		// The expected value widens the float to double before scaling by 1e6 and truncating;
		// 39.9163f is not exactly 39.9163, so the double literal could be off by one in the last
		// digit.
		assertEquals((int) ((double) 39.9163f * 1e6), (int) ReflectionHelpers.getField(point, "latitudeE6"));
		assertEquals((int) ((double) 116.3972f * 1e6), (int) ReflectionHelpers.getField(point, "longitudeE6"));
	}

	@Test
	public void venueListsAndAUsersPicturesAndHistory() throws Exception {
		File photo = photo();
		PageHome xena = signIn("Xena");
		checkIn(xena, "Tiananmen Square", "x1", photo);
		checkIn(xena, "Tiananmen Square", "x2", photo);
		PageHome home = signIn("Yuri");
		checkIn(home, "Tiananmen Square", "y1", photo);
		PageVenueDetail venue = openVenue(home, "Tiananmen Square");

		click(venue, R.id.page_venue_detail_feed_more);
		View feeds = opened(venue, PagePoiFeedList.class).findViewById(R.id.page_list_listview);
		waitFor(() -> rows(feeds).getCount() >= 3);
		assertEquals("y1", text(row(feeds, 0), R.id.item_feed_list_content));
		// Newest first: the later user's check-in leads, and the first user's first check-in is
		// third.
		assertEquals("x1", text(row(feeds, 2), R.id.item_feed_list_content));

		click(venue, R.id.page_venue_detail_pic_count);
		PageImageWall wall = opened(venue, PageImageWall.class);
		View grid = wall.findViewById(R.id.page_image_wall_grid);
		waitFor(() -> rows(grid).getCount() >= 3);
		row(grid, 1).findViewById(R.id.item_image_wall_content).performClick();
		PageViewImage image = opened(wall, PageViewImage.class);
		// Clicking the second picture must open the viewer at the same position, index 1.
		assertEquals(1, ((ViewPager) image.findViewById(R.id.page_view_image_jazzy)).getCurrentItem());

		click(venue, R.id.page_venue_detail_visit);
		PageVenueVisitUserList visitors = opened(venue, PageVenueVisitUserList.class);
		View users = visitors.findViewById(R.id.page_list_listview);
		waitFor(() -> rows(users).getCount() >= 2);
		// The latest visitor is listed first; row 1 opens the other user's profile, whose intent
		// carries that user's name.
		assertEquals("Yuri", text(row(users, 0), R.id.item_venue_visit_user_name));
		row(users, 1).performClick();
		PageUser profile = opened(visitors, PageUser.class);
		assertEquals("Xena", profile.getIntent().getStringExtra("userName"));

		// The history entry may be absent right after the profile opens, so the test waits for it
		// before clicking.
		waitFor(() -> profile.findViewById(R.id.page_me_him_checkin_list) != null);
		click(profile, R.id.page_me_him_checkin_list);
		PageCheckinHistory history = opened(profile, PageCheckinHistory.class);
		View checkins = history.findViewById(R.id.page_list_listview);
		waitFor(() -> rows(checkins).getCount() == 2);
		assertEquals("Their check-ins", text(history, R.id.page_list_title));
		// Only that user's two check-ins are listed, the later one first.
		assertEquals("x2", text(row(checkins, 0), R.id.item_checkin_content));
		click(profile, R.id.page_me_him_upload_pic);
		PageImageWall pics = opened(profile, PageImageWall.class);
		waitFor(() -> rows(pics.findViewById(R.id.page_image_wall_grid)).getCount() == 2);
	}

	@Test
	public void venueAndHistoryListsLoadAFailedPageOnTheNextScroll() throws Exception {
		// Una checks in 21 times at the cafe and 21 others once each: 42 check-ins, 22 visitors
		int una = backendUser("Una Pages");
		for (int i = 0; i < 21; i++) {
			HomeTest.checkIn(una, "1008", "una " + i);
			HomeTest.checkIn(backendUser("Visitor " + i), "1008", "visit " + i);
		}
		Context app = RuntimeEnvironment.getApplication();
		// The list pages are opened straight from an intent with the id, not through a profile, so
		// only their loading is exercised.
		View history = open(PageCheckinHistory.class, new Intent(app, PageCheckinHistory.class).putExtra("userId", una))
				.findViewById(R.id.page_list_listview);
		waitForRows(history, 20);
		scrollToEndFailingFirst(history, R.string.checkin_history_list_fail);
		// One page is 20 rows; after one failed load, the next scroll adds the remaining 1 of the
		// user's 21 check-ins.
		waitForRows(history, 21);

		View feeds = open(PagePoiFeedList.class, new Intent(app, PagePoiFeedList.class).putExtra("venueId", "1008"))
				.findViewById(R.id.page_list_listview);
		waitForRows(feeds, 20);
		scrollToEndFailingFirst(feeds, R.string.feed_detail_poi_feed_fail);
		// Two pages of 20 are expected after the retry: 20 + 20 = 40 of the venue's 42 check-ins.
		waitForRows(feeds, 40);

		View visitors = open(PageVenueVisitUserList.class, new Intent(app, PageVenueVisitUserList.class).putExtra("venueId", "1008"))
				.findViewById(R.id.page_list_listview);
		waitForRows(visitors, 20);
		scrollToEndFailingFirst(visitors, R.string.feed_detail_visit_fail);
		// 20 visitors come first, then the remaining 2 of the 22 distinct users.
		waitForRows(visitors, 22);
	}
}
