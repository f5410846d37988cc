/*
 * Tests the daily cut game from its entry page to its result page. PageDailyCut draws on a
 * GameEngine surface from a render thread of its own. The test plays the host: a shadow
 * SurfaceView returns a HostSurface whose canvases draw onto one bitmap and which records each new
 * scene and counts frames, a shadow SoundPool records which sounds play, and startGame sets
 * Canvas's compatibility version, which closeGame puts back. A game follows a fixed order of
 * calls: startGame, then swipes that cut a card, then result(), which waits for the result page
 * and tears the game down. closeGame also runs after each test, in case a test ends early.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.game.core.GameEngine;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.SceneManager;
import com.pelnonor.lianke.model.PokerData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The daily cut: the entry page's cards, the game that PageDailyCut runs on its GameEngine's own
 * render thread, and the result page. The test plays the host: a surface whose canvas draws on a
 * bitmap, the surface callbacks, the touch events, and Canvas's targetSdkVersion rules.
 */
@Config(shadows = { DailyCutTest.ShadowGameView.class, DailyCutTest.ShadowSounds.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyCutTest extends AppTestCase {

	/** The host's surface: each lockCanvas gives a canvas on one bitmap and notes a new scene. */
	public static class HostSurface extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Written by the render thread and read by the test thread, so a copy-on-write list is
		 * used.
		 */
		final List<String> scenes = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so that the test thread sees the render thread's increments.
		 */
		volatile int frames;
		/**
		 * Set by startGame before the engine gets its surface; lockCanvas needs it.
		 */
		Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			GameScene scene = SceneManager.getInstance().getCurrentScene();
			// Records a scene only when it differs from the last one recorded, so many TrailLayer
			// frames give one entry.
			if (scene != null && (scenes.isEmpty()
					|| !scenes.get(scenes.size() - 1).equals(scene.getClass().getSimpleName()))) {
				scenes.add(scene.getClass().getSimpleName());
			}
			frames++;
			// Each frame gets a new Canvas on the same bitmap.
			return new Canvas(bitmap);
		}
	}

	@Implements(SurfaceView.class)
	public static class ShadowGameView extends ShadowSurfaceView {
		/**
		 * Each SurfaceView shadow has its own HostSurface, so the engine's holder is this object.
		 */
		final HostSurface surface = new HostSurface();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return surface;
		}
	}

	/** Robolectric's SoundPool loads no file descriptor: here a sound's id is its asset's length. */
	@Implements(SoundPool.class)
	public static class ShadowSounds extends ShadowSoundPool {
		static final List<Integer> played = new CopyOnWriteArrayList<>();

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Uses the asset's byte length as the id, so that assertLastSound can compare file
			// sizes; two assets of equal length could not be told apart.
			return (int) afd.getLength();
		}

		@Override
		@Implementation
		protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
			// Static and thread-safe, since the game may play sounds from its render thread.
			played.add(id);
			return id;
		}
	}

	/** Asserts that the last sound played was the asset of that name (the APK must carry the assets). */
	private static void assertLastSound(String name) {
		List<Integer> played = ShadowSounds.played;
		assertFalse("no sound played", played.isEmpty());
		// Compares the length of the file in the source assets folder with the id of the last
		// sound played.
		assertEquals(name, new File("src/main/assets/audio/" + name).length(), (long) played.get(played.size() - 1));
	}

	// Set by startGame; closeGame sets game back to null.
	private ActivityController<PageDailyCut> game;
	private GameEngine engine;
	private HostSurface surface;
	// The static Canvas value from before the test, put back in closeGame because static fields
	// outlive a test.
	private int clipCompat;

	/** Opens the entry page from the Entertainment tab and waits for every card's picture. */
	private PageDailyCutEntry openEntry(PageHome home) {
		click(home, R.id.main_tab_entertrainment);
		// The tab's content appears only after it has loaded.
		waitFor(() -> home.findViewById(R.id.daily_cut) != null);
		click(home, R.id.daily_cut);
		PageDailyCutEntry entry = opened(home, PageDailyCutEntry.class);
		GridView grid = entry.findViewById(R.id.page_daily_cut_entry_gridview);
		// The grid has nine cards, and every card that has a special shows its picture; cards
		// without one are not counted.
		waitFor(() -> grid.getChildCount() == 9 && shown(grid) == specials(grid).size());
		return entry;
	}

	private static List<String> specials(GridView grid) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			PokerData card = (PokerData) grid.getAdapter().getItem(i);
			// Cards without a special are left out, so the list may hold fewer than nine titles.
			if (card.getSpecial() != null) {
				titles.add(card.getSpecial().getTitle());
			}
		}
		return titles;
	}

	private static int shown(GridView grid) {
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView face = grid.getChildAt(i).findViewById(R.id.item_poker_iv);
			// Counts only faces that are visible and have a drawable set.
			n += face.getVisibility() == View.VISIBLE && face.getDrawable() != null ? 1 : 0;
		}
		return n;
	}

	/** Taps "try", opens the game and gives it its surface; returns once the user may cut. */
	private void startGame(PageDailyCutEntry entry) {
		click(entry, R.id.page_daily_cut_entry_try);
		// The entry page closes itself when it starts the game.
		assertTrue(entry.isFinishing());
		game = Robolectric.buildActivity(PageDailyCut.class, shadowOf(entry).getNextStartedActivity()).setup();
		engine = game.get().findViewById(R.id.page_daily_cut_game);
		surface = (HostSurface) engine.getHolder();
		// The canvas bitmap is as large as the engine view, so drawing covers the whole view.
		surface.bitmap = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.ARGB_8888);
		// The platform sets this from the app's targetSdkVersion when it binds the app.
		clipCompat = ReflectionHelpers.getStaticField(Canvas.class, "sCompatibilityVersion");
		ReflectionHelpers.setStaticField(Canvas.class, "sCompatibilityVersion",
				game.get().getApplicationInfo().targetSdkVersion);
		// Created, then changed, in the order the platform calls them.
		engine.surfaceCreated(surface);
		engine.surfaceChanged(surface, PixelFormat.RGBA_8888, engine.getWidth(), engine.getHeight());
		// TrailLayer is the scene in which swipes can cut cards.
		waitFor(() -> surface.scenes.contains("TrailLayer"));
	}

	/** Waits for the result page, then lets the game page go as the host does. */
	private PageDailyCutResult result() {
		// Waits for both the page finishing and LoadingLayer being drawn, so the scene list is
		// complete.
		waitFor(() -> game.get().isFinishing() && surface.scenes.contains("LoadingLayer"));
		PageDailyCutResult result = opened(game.get(), PageDailyCutResult.class);
		// Stops the game now, so that the render thread is gone before the result page is used.
		closeGame();
		return result;
	}

	@After
	public void closeGame() {
		// Does nothing when no game was started or result() already closed it, so it is safe to
		// call twice.
		if (game != null) {
			// Paused and stopped, then the surface destroyed, then destroyed, as the platform does
			// when leaving a page.
			game.pause().stop();
			engine.surfaceDestroyed(surface);
			game.destroy();
			game = null;
			ReflectionHelpers.setStaticField(Canvas.class, "sCompatibilityVersion", clipCompat);
		}
	}

	/** Lets the render thread draw n more frames. */
	private void frames(int n) {
		// For example, with 10 frames drawn and n 2, this waits until frame 13.
		int frame = surface.frames;
		waitFor(() -> surface.frames > frame + n);
	}

	/**
	 * Puts a finger down 30 px before (x0,y0), past the touch slop, so that the trail starts at
	 * (x0,y0); moves it to (x1,y1) in steps of at most 10 px; lifts it once the engine took them.
	 */
	private void swipe(float x0, float y0, float x1, float y1) {
		// A 31 px swipe gives n = 4 steps of 7.75 px each.
		float length = (float) Math.hypot(x1 - x0, y1 - y0);
		int n = (int) Math.ceil(length / 10);
		long t = SystemClock.uptimeMillis();
		// The down point is 30 px back along the direction of the swipe.
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				x0 - 30 * (x1 - x0) / length, y0 - 30 * (y1 - y0) / length, 0));
		for (int i = 0; i <= n; i++) {
			// Moves go from i = 0 to n, 10 ms apart starting at t + 10, so the first move lands
			// exactly on (x0, y0).
			engine.onTouchEvent(MotionEvent.obtain(t, t + i * 10 + 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, 0));
		}
		// Two frames let the engine take the moves before the finger lifts.
		frames(2);
		// The up comes after the last move's time.
		engine.onTouchEvent(MotionEvent.obtain(t, t + n * 10 + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Swipes 31 px across the middle of a card: just more than the 30 that cut it. */
	private void cut(Poker card) {
		// Halfway down the card.
		float y = (card.offsetY + card.bottomY) / 2;
		// From offsetX + 20 to offsetX + 51: a horizontal 31 px.
		swipe(card.offsetX + 20, y, card.offsetX + 51, y);
	}

	@Test
	public void entryShowsTodaysCardsAndRules() {
		PageDailyCutEntry entry = openEntry(signIn("Entry"));
		GridView grid = entry.findViewById(R.id.page_daily_cut_entry_gridview);
		int cards = specials(grid).size();
		// At least one card carries a special, and the grid holds at most nine.
		assertTrue(cards > 0 && cards <= 9);
		click(entry, R.id.page_daily_cut_entry_rule);
		PageDailyCutRule rule = opened(entry, PageDailyCutRule.class);
		click(rule, R.id.page_daily_cut_rule_back);
		assertTrue(rule.isFinishing());
	}

	@Test
	public void cutWinsSpecialAndSecondTryShowsIt() {
		// Set before sign-in so that the server's cut result is a win.
		server.cutWinRate = 1;
		PageHome home = signIn("Winner");
		PageDailyCutEntry entry = openEntry(home);
		List<String> titles = specials(entry.findViewById(R.id.page_daily_cut_entry_gridview));
		startGame(entry);
		// The scenes seen up to the point where cutting is allowed, in order.
		assertEquals(Arrays.asList("SpecialLayer", "ShuffleLayer", "FlipLayer", "DealLayer", "TrailLayer"),
				surface.scenes);
		for (Poker card : PokerManager.getInstance().getPokers().subList(0, titles.size())) {
			// Each card with a special holds the very bitmap from the shared cache, not a copy.
			assertSame(BitmapCache.getInstance().getBitmap(card.getImageUrl()), card.getFrontBitmap());
		}
		// Card 4 is the middle one of the nine.
		Poker card = PokerManager.getInstance().getPokers().get(4);
		cut(card);
		waitFor(card::isFlipped);
		PageDailyCutResult result = result();
		assertEquals(Arrays.asList("SpecialLayer", "ShuffleLayer", "FlipLayer", "DealLayer", "TrailLayer",
				"SpecialPokerLayer", "LoadingLayer"), surface.scenes);
		String title = ((TextView) result.findViewById(R.id.page_daily_cut_success_title)).getText().toString();
		// The title won is one of the entry page's titles.
		assertTrue(title, titles.contains(title));
		assertFalse(((TextView) result.findViewById(R.id.page_daily_cut_result_content)).getText().toString().isEmpty());
		ImageView photo = result.findViewById(R.id.page_daily_cut_result_photo);
		// The photo loads after the page opens.
		waitFor(() -> photo.getDrawable() != null);
		assertLastSound("success.ogg");

		// Already cut today: the entry offers the stored result.
		PageDailyCutEntry again = openEntry(home);
		click(again, R.id.page_daily_cut_entry_try);
		// The positive button of the already-cut dialog opens the stored result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place, so that opened can take it next.
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		PageDailyCutResult stored = opened(again, PageDailyCutResult.class);
		assertEquals(title, ((TextView) stored.findViewById(R.id.page_daily_cut_success_title)).getText().toString());
	}

	@Test
	public void swipeCutsOnlyOneCardAndLossShowsFail() {
		// The server's result is now a loss.
		server.cutWinRate = 0;
		startGame(openEntry(signIn("Loser")));
		List<Poker> cards = PokerManager.getInstance().getPokers();
		Poker first = cards.get(0);
		// Halfway between offsetX and anchorX.
		float x = (first.offsetX + first.anchorX) / 2;
		// 30 px inside a card, then 10 px inside before leaving it (a trail point lives 200 ms)
		swipe(x, first.offsetY + 10, x, first.offsetY + 40);
		// Six frames let the first swipe's trail points expire, so the two short swipes are not
		// added together.
		frames(6);
		swipe(x, first.bottomY - 20, x, first.bottomY + 30);
		// Neither short swipe was enough to cut the card.
		assertFalse(first.isFlipped());
		cut(cards.get(4));
		// Once card 4 is cut, the swipe over card 8 does not cut it.
		cut(cards.get(8));
		waitFor(() -> surface.scenes.contains("SpecialPokerLayer"));
		for (Poker card : cards) {
			// Only card 4 is flipped.
			assertEquals(card == cards.get(4), card.isFlipped());
		}
		PageDailyCutResult result = result();
		assertEquals(View.VISIBLE, result.findViewById(R.id.page_daily_cut_result_fail_tip_one).getVisibility());
		// A loss shows the fail tip and hides the success view.
		assertEquals(View.GONE, result.findViewById(R.id.page_daily_cut_result_success_view).getVisibility());
		assertLastSound("fail.ogg");
	}

	@Test
	public void cutOfflineOffersTheEntryAgain() {
		startGame(openEntry(signIn("Offline")));
		// Port 1 on localhost, so the cut's request fails.
		System.setProperty("lianke.server", "http://127.0.0.1:1");
		cut(PokerManager.getInstance().getPokers().get(4));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.get().getString(R.string.daily_cut_fail_network_tips),
				shadowOf(dialog).getMessage().toString());
		// The server is back before the button is pressed, so the new entry page can load.
		System.setProperty("lianke.server", server.url());
		// The negative button returns to the entry page.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> game.get().isFinishing());
		PageDailyCutEntry entry = opened(game.get(), PageDailyCutEntry.class);
		// The game closes before the entry page's cards are checked.
		closeGame();
		// the game page kept the shared card bitmaps for the new entry page
		GridView grid = entry.findViewById(R.id.page_daily_cut_entry_gridview);
		// Every card with a special shows its picture again.
		waitFor(() -> grid.getChildCount() == 9 && shown(grid) == specials(grid).size());
	}
}
