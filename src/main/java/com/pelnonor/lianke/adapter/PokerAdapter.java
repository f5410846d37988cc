/*
 * Supplies rows for a grid of PokerItem views. Every row is sized 90 by 100 dp and bound with the
 * same blank card bitmap and the inner Rect that the constructor computes once.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.pelnonor.lianke.adapteritem.PokerItem;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.model.PokerData;
import com.pelnonor.lianke.util.CommonUtils;

/**
 * 抽牌 Item 适配器
 */
public class PokerAdapter extends BaseItemAdapter<PokerData> {

	private final int cardWidth = CommonUtils.dpToPx(90);
	private final int cardHeight = CommonUtils.dpToPx(100);
	private Bitmap blankCard;
	
	private Rect cardBounds;
	
	public PokerAdapter(Context context, Handler handler) {
		super(context, handler);
		
		// The blank card must already be in BitmapCache, because its size is read to build
		// cardBounds.
		blankCard = BitmapCache.getInstance().getBitmap("DAILY_CUT_POKER_BLANK");
		float base = (14 * context.getResources().getDisplayMetrics().density);
		// The inset is 14 dp scaled by BitmapCache.scale. For example, density 2 and scale 1.5
		// give 42, so a 300 by 400 card gets bounds (42, 42, 258, 358).
		int inset = (int) (base * BitmapCache.scale);
		cardBounds = new Rect(inset, inset, blankCard.getWidth() - inset, blankCard.getHeight() - inset);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PokerItem item = (PokerItem) convertView;
		if(item == null) {
			item = new PokerItem(context);
		}
		
		// Set on every call, so recycled rows also get the fixed card size.
		item.setLayoutParams(new AbsListView.LayoutParams(cardWidth, cardHeight, 17));
		
		item.bind(getItem(position), position, handler, cardBounds, blankCard);
		return item;
	}

}
