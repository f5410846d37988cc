/*
 * Keeps one shared list of cards for the grid. initPokers sizes each card from the GameContext
 * screen size, creates one card per URL, and pads the list to nine cards with the failure image.
 * It then hands each URL's cached bitmap, or the failure image, to applyImage. applyImage fills
 * every matching card that has no front image yet and moves it to state 1. recycleAll releases the
 * cards' bitmaps and empties the list.
 */
package com.pelnonor.lianke.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.game.core.GameContext;

import java.util.ArrayList;

/**
 * Manager of Poker
 */
public class PokerManager {
	private final static String logTag = PokerManager.class.getSimpleName();

	private static PokerManager instance;

	private Context context;
	private ArrayList<Poker> pokers;
	private Bitmap failBitmap;
	private int cardWidth;
	private int cardHeight;

	private PokerManager() {
		this.context = GameContext.getInstance().getContext();
		this.pokers = new ArrayList<Poker>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PokerManager getInstance() {
		if (instance == null) {
			instance = new PokerManager();
		}
		return instance;
	}

	public ArrayList<Poker> getPokers() {
		return this.pokers;
	}

	public void initPokers(String[] urls) {
		// Example: a width of 1080 gives (1080-48)/3 = 344 per card. The list is not cleared here,
		// so recycleAll must run before calling initPokers again.
		this.cardWidth = (GameContext.getInstance().getWidth() - 48) / 3;
		this.cardHeight = (GameContext.getInstance().getHeight() - 48) / 3;

		int size = urls.length;
		failBitmap = BitmapFactory.decodeResource(this.context.getResources(),
				R.drawable.ic_daily_cut_fail);
		for (int i = 0; i < size; i++) {
			Poker poker = new Poker(this.context);
			poker.setIndex(i);
			poker.setWidth(this.cardWidth);
			poker.setHeight(this.cardHeight);
			poker.setImageUrl(urls[i]);
			poker.setState(0);
			this.pokers.add(poker);
		}

		// Padding cards get the failure image and state 1 at once. More than nine URLs gives more
		// than nine cards.
		if (size < 9) {
			for (int i = size; i < 9; i++) {
				Poker poker = new Poker(this.context);
				poker.setIndex(i);
				poker.setWidth(this.cardWidth);
				poker.setHeight(this.cardHeight);
				poker.setFrontBitmap(failBitmap);
				poker.setState(1);
				this.pokers.add(poker);
			}
		}

		for (int i = 0; i < size; i++) {
			Bitmap img = BitmapCache.getInstance().getBitmap(urls[i]);
			if (img != null) {
				applyImage(img, urls[i]);
			} else {
				applyImage(this.failBitmap, urls[i]);
			}
		}

	}

	/**
	 * A card takes the image when its URL equals imageUrl or when its URL is null or empty. Only
	 * cards without a front bitmap change, so after duplicate URLs the first image applied wins.
	 */
	private void applyImage(Bitmap image, String imageUrl) {
		if (this.pokers != null) {
			int size = this.pokers.size();
			for (int i = 0; i < size; i++) {
				String url = this.pokers.get(i).getImageUrl();
				if (((!TextUtils.isEmpty(url)) && (url.equals(imageUrl)))
						|| (TextUtils.isEmpty(url))) {
					if (this.pokers.get(i).getFrontBitmap() == null) {
						this.pokers.get(i).setFrontBitmap(image);
						this.pokers.get(i).setState(1);
					}
				}
			}
		}
	}

	public void recycleAll() {
		int size = this.pokers.size();
		for (int i = 0; i < size; i++) {
			this.pokers.get(i).recycle();
		}
		this.pokers.clear();
	}

}
