/*
 * Tests check-ins at a venue from start to finish through the real screens and the backend server.
 * openVenue finds a venue on the home screen's nearby tab; startCheckIn opens PageCheckIn from the
 * venue page and, when a photo is given, feeds it back through a Gallery content provider
 * registered for the test; send submits and returns the result by hand to the page that started
 * it. These helpers are static and package-visible so that other tests can use them. Later steps
 * read the outcome back from the feed tab, the venue page, the mayorship list and the ranking, and
 * compare uploaded bytes with what the server serves.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnonor.lianke.adapteritem.MayorshipRankItem;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.MayorshipRank;
import com.pelnonor.lianke.prefs.UserPrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking in at a venue (PageCheckIn), and the mayorships that check-ins make. */
public class CheckInTest extends AppTestCase {

	// ---- helpers the venue tests share ----

	/** Opens the venue of that name from the home screen's nearby tab. */
	static PageVenueDetail openVenue(PageHome home, String name) {
		// Switching to the tab creates the fragment tagged "pois", whose list fills only after its
		// request returns.
		click(home, R.id.main_tab_checkin);
		// Waits until the fragment exists, has a view, and has at least one row.
		waitFor(() -> {
			android.app.Fragment f = home.getFragmentManager().findFragmentByTag("pois");
			return f != null && f.getView() != null && rows(f.getView().findViewById(R.id.page_feed_listview)).getCount() > 0;
		});
		// Looked up again here because the view seen inside the lambda is not kept.
		View list = home.getFragmentManager().findFragmentByTag("pois").getView().findViewById(R.id.page_feed_listview);
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Builds a fresh row view from the adapter, so the search also reaches rows that are
			// off screen.
			View row = row(list, i);
			if (text(row, R.id.item_poi_list_name).equals(name)) {
				// Clicks the row view itself rather than going through the list's item click, so
				// the row's own listener must open the venue.
				row.performClick();
				// A single looper pass, so that the posted activity start is recorded before it is
				// read.
				waitFor(() -> true);
				PageVenueDetail venue = opened(home, PageVenueDetail.class);
				// The venue page shows a progress dialog while it loads; this waits for it to
				// close.
				loaded();
				return venue;
			}
		}
		throw new AssertionError("no venue " + name);
	}

	/** A small real PNG in a temp file. */
	static File photo() throws Exception {
		// The file is removed when the test JVM exits.
		File f = File.createTempFile("photo", ".png");
		f.deleteOnExit();
		// An all-black 40x30 image; the width of 40 is what thumbnail looks for.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Opens PageCheckIn from the venue page; the photo (if any) comes back from the gallery. */
	static PageCheckIn startCheckIn(Activity from, int checkInButton, String text, File photo) {
		click(from, checkInButton);
		PageCheckIn page = opened(from, PageCheckIn.class);
		((EditText) page.findViewById(R.id.page_checkin_input)).setText(text);
		if (photo != null) {
			click(page, R.id.page_checkin_add_photo);
			// Item 1 of the add-photo dialog starts the gallery pick; item 0 starts the camera, as
			// the camera test shows.
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent pick = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			Robolectric.setupContentProvider(Gallery.class, "gallery");
			Uri picked = Uri.parse("content://gallery" + photo.getAbsolutePath());
			// Delivers the pick's result to the page as the gallery would.
			shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
			// The page decodes the photo away from the main thread, so the thumbnail appears
			// later.
			waitFor(() -> thumbnail(page));
		}
		return page;
	}

	/** A gallery app's provider: it hands out the photo at the uri's path through a file descriptor, and that path as its data column. */
	public static class Gallery extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Read-only, because the page only needs to read the picked photo.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Gives one row with the DATA column set to the path, for code that looks a picked
			// image's file up through a query.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { uri.getPath() });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as PNG, matching what photo writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The picked photo (40 pixels wide) shows on the add-photo button. */
	static boolean thumbnail(PageCheckIn page) {
		Drawable d = ((ImageView) page.findViewById(R.id.page_checkin_add_photo)).getDrawable();
		// A 40-pixel-wide bitmap can only come from the picked photo, so this tells it apart from
		// whatever the button shows by default.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40;
	}

	/** Sends the check-in and hands PageCheckIn's result back to the page that started it. */
	static void send(Activity from, PageCheckIn page) {
		// Clears older toasts so that only this send's success toast counts.
		ShadowToast.reset();
		click(page, R.id.page_checkin_btn);
		waitForToast(R.string.checkin_success);
		assertTrue(page.isFinishing());
		// Robolectric does not route a result between activities built on their own, so
		// PageCheckIn's result code and data are handed to the starting page directly.
		shadowOf(from).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	static void checkIn(PageHome home, String venue, String text, File photo) {
		PageVenueDetail page = openVenue(home, venue);
		send(page, startCheckIn(page, R.id.page_venue_detal_checkin, text, photo));
		// Once the venue page receives the result, it finishes.
		assertTrue(page.isFinishing());
	}

	static String mayor(PageVenueDetail venue) {
		// Returns null while the mayorship section is hidden.
		return venue.findViewById(R.id.page_venue_detail_mayorship).getVisibility() == View.VISIBLE
				? text(venue, R.id.page_venue_detail_mayorship_username) : null;
	}

	/** Checks in until the venue page names this user the mayor; returns how many check-ins it took. */
	static int becomeMayor(PageHome home, String venue, String name) {
		// At most ten check-ins; each round opens the venue page again so that its mayor is read
		// fresh.
		for (int n = 1; n <= 10; n++) {
			checkIn(home, venue, "", null);
			if (name.equals(mayor(openVenue(home, venue)))) {
				return n;
			}
		}
		throw new AssertionError(name + " never became mayor of " + venue);
	}

	/** The number a venue page shows in that section, 0 while it shows its empty view. */
	static int count(PageVenueDetail venue, int section, int textView) {
		return venue.findViewById(section).getVisibility() == View.VISIBLE
				? Integer.parseInt(text(venue, textView).replaceAll("\\D", "")) : 0;
	}

	/** The first check-in row on a venue page. */
	static View firstFeed(PageVenueDetail venue) {
		// Rows are plain children of a LinearLayout here, so child 0 is the first check-in.
		return ((LinearLayout) venue.findViewById(R.id.page_venue_detail_feed_list)).getChildAt(0);
	}

	static byte[] fetch(String url) throws Exception {
		// Fetches straight from the backend, without going through the app.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	// ---- jobs ----

	@Test
	public void checkInWithGalleryPhotoReachesFeedAndVenue() throws Exception {
		PageHome home = signIn("Carla");
		File photo = photo();
		PageVenueDetail venue = openVenue(home, "Zhongshan Park");
		// The counts before check-in, so that the later check can expect one more of each.
		int visits = count(venue, R.id.page_venue_detail_visit, R.id.page_venue_detail_visit_text);
		int pics = count(venue, R.id.page_venue_detail_pic_count, R.id.page_venue_detail_pic_count_text);
		// 150 characters, which is 10 over the input's limit.
		char[] longText = new char[150];
		Arrays.fill(longText, 'x');
		PageCheckIn page = startCheckIn(venue, R.id.page_venue_detal_checkin, new String(longText), photo);
		// The field keeps only 140 of the 150 characters.
		assertEquals(140, ((EditText) page.findViewById(R.id.page_checkin_input)).getText().length());
		// The tip shows used characters over the maximum.
		assertEquals("140/140", text(page, R.id.page_checkin_tip));
		send(venue, page);
		// The venue page finished once it received the check-in result.
		assertTrue(venue.isFinishing());

		// The feed tab shows it, with the uploaded photo served back.
		click(home, R.id.main_tab_feeds);
		View feeds = home.getFragmentManager().findFragmentByTag("feeds").getView().findViewById(R.id.page_feed_listview);
		waitFor(() -> rows(feeds).getCount() > 0);
		// Item 0 of the feed is the newest entry.
		Feed feed = (Feed) rows(feeds).getItem(0);
		assertEquals("Zhongshan Park", feed.getVenueName());
		assertEquals(140, feed.getContent().length());
		// The "big" size served back must be byte for byte the uploaded file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(feed.getPicUrl() + "big." + feed.getPicExtName()));

		// The venue counts it.
		venue = openVenue(home, "Zhongshan Park");
		assertEquals("Carla", text(firstFeed(venue), R.id.item_feed_list_username));
		assertEquals(visits + 1, count(venue, R.id.page_venue_detail_visit, R.id.page_venue_detail_visit_text));
		assertEquals(pics + 1, count(venue, R.id.page_venue_detail_pic_count, R.id.page_venue_detail_pic_count_text));
	}

	@Test
	public void cameraPhotoIsUploadedFromItsMediaStoreEntry() throws Exception {
		PageHome home = signIn("Dmitri");
		File photo = photo();
		PageVenueDetail venue = openVenue(home, "Qianmen Street");
		// Started without a photo so that the camera path can be driven step by step below.
		PageCheckIn page = startCheckIn(venue, R.id.page_venue_detal_checkin, "cam", null);
		click(page, R.id.page_checkin_add_photo);
		// Item 0 starts the camera.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(page).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes the photo into the MediaStore entry the page made.
		Uri entry = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (Cursor c = page.getContentResolver().query(entry, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			File file = new File(c.getString(0));
			// The entry's directory may not exist yet in the test file system.
			file.getParentFile().mkdirs();
			Files.copy(photo.toPath(), file.toPath());
		}
		// the system makes the page again from its saved state while the camera runs
		Bundle state = new Bundle();
		// Saving and rebuilding from state checks that the page keeps its output entry across
		// being recreated.
		new Instrumentation().callActivityOnSaveInstanceState(page, state);
		PageCheckIn again = Robolectric.buildActivity(PageCheckIn.class, page.getIntent()).setup(state).get();
		// The camera writes only to the output entry, so the result carries no data intent.
		shadowOf(again).callOnActivityResult(100, Activity.RESULT_OK, null);
		waitFor(() -> thumbnail(again));
		send(venue, again);

		venue = openVenue(home, "Qianmen Street");
		// Clicking a check-in opens its detail page with the Feed as the Serializable extra
		// "feed".
		firstFeed(venue).performClick();
		waitFor(() -> true);
		Feed feed = (Feed) shadowOf(venue).getNextStartedActivity().getSerializableExtra("feed");
		assertEquals("cam", feed.getContent());
		// The "middle" size must also be the uploaded bytes unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(feed.getPicUrl() + "middle." + feed.getPicExtName()));
	}

	@Test
	public void mayorshipsOfAUserAndTheRanking() {
		PageHome home = signIn("Mia");
		// Two venues, so the user's mayorship list should hold exactly two.
		becomeMayor(home, "Wangfujing Snack Street", "Mia");
		becomeMayor(home, "National Centre for the Performing Arts", "Mia");
		click(home, R.id.main_tab_me);
		// The fragment tagged "me" exists only after its tab has been opened.
		waitFor(() -> home.getFragmentManager().findFragmentByTag("me") != null);
		home.getFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.page_me_my_mayorship).performClick();
		PageMayorship mine = opened(home, PageMayorship.class);
		View list = mine.findViewById(R.id.page_list_listview);
		waitFor(() -> rows(list).getCount() == 2);
		// The mayorship gained last is listed first.
		assertEquals("National Centre for the Performing Arts", text(row(list, 0), R.id.item_mayorship_list_poiname));
		assertEquals("Wangfujing Snack Street", text(row(list, 1), R.id.item_mayorship_list_poiname));

		click(home, R.id.main_tab_entertrainment);
		waitFor(() -> home.getFragmentManager().findFragmentByTag("entertrainment") != null);
		// The tag and id are spelled as the app defines them.
		home.getFragmentManager().findFragmentByTag("entertrainment").getView().findViewById(R.id.mayorshp_ranking).performClick();
		PageMayorshipRank rank = opened(home, PageMayorshipRank.class);
		View ranks = rank.findViewById(R.id.page_list_listview);
		waitFor(() -> rows(ranks).getCount() > 0);
		// a row made for first place and used again for a lower one shows no place
		MayorshipRankItem first = (MayorshipRankItem) row(ranks, 0);
		// Binds a lower place, 3, onto a view first made for place 0, so any first-place text must
		// be cleared.
		first.bind((MayorshipRank) rows(ranks).getItem(0), 3);
		assertEquals("", text(first, R.id.item_mayorship_rank_position));
		for (int i = 0; i < rows(ranks).getCount(); i++) {
			View row = row(ranks, i);
			if (text(row, R.id.item_mayorship_rank_name).equals("Mia")) {
				// The icon, not the row, opens the user's profile.
				row.findViewById(R.id.item_mayorship_rank_icon).performClick();
				PageUser profile = opened(rank, PageUser.class);
				// The profile is opened for the signed-in user's own uid.
				assertEquals(UserPrefs.getUserId(), profile.getIntent().getIntExtra("uid", 0));
				return;
			}
		}
		fail("Mia is not ranked");
	}
}
