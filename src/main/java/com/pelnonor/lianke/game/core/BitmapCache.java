/*
 * Keeps a process-wide map of named bitmaps. loadCardBitmaps decodes three card images, shrinks
 * them to a shared scale and stores them under fixed keys, and renderToCache stores bitmaps the
 * caller has drawn into. Callers read entries by key with getBitmap. recycleAll frees every cached
 * bitmap and empties the map, so a bitmap fetched earlier must not be drawn after that.
 */
package com.pelnonor.lianke.game.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelnonor.lianke.R;

import java.util.HashMap;

public class BitmapCache {

	private static BitmapCache instance;
	/**
	 * Shared by all callers. loadCardBitmaps sets it; until then it keeps its initial value.
	 */
	public static float scale = 0.5f;
	
	private HashMap<String, Bitmap> cache;
	private Paint paint;
	
	private BitmapCache(){
		cache = new HashMap<String, Bitmap>();
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	public static BitmapCache getInstance(){
		if(instance == null){
			instance = new BitmapCache();
		}
		
		return instance;
	}
	
	/**
	 * Draws src stretched over destRect inside bitmap, then stores bitmap under key, replacing any
	 * earlier entry.
	 */
	public void renderToCache(String key, Bitmap bitmap, Bitmap src, Rect destRect){
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(src, null, destRect, paint);
		cache.put(key, bitmap);
	}
	
	public Bitmap getBitmap(String key){
		return cache.get(key);
	}
	
	public void loadCardBitmaps(Context context, float screenWidth) {
		Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_daily_cut_poker);
		// Sizes the card background to one third of the screen width and caps the value at 1, so
		// images are never enlarged; e.g. a 1080 px screen and a 500 px image give 360 / 500 =
		// 0.72.
		scale = screenWidth / 3 / bg.getWidth();
		
		if(scale > 1){
			scale = 1;
		}
		
		Bitmap back = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_daily_cut_poker_back);
		back = scaleBitmap(back, scale);
		
		bg = scaleBitmap(bg, scale);
		Bitmap failed = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_daily_cut_fail);
		failed = scaleBitmap(failed, scale);
		
		cache.put("DAILY_CUT_POKER_BACK", back);
		cache.put("DAILY_CUT_POKER_BLANK", bg);
		cache.put("DAILY_CUR_POKER_FAILED", failed);
	}
	
	public void recycleAll(){
		for(Bitmap bitmap : cache.values()){
			bitmap.recycle();
		}
		
		cache.clear();
	}
	
	/**
	 * Returns a new ARGB_8888 copy whose width and height are the originals times scale, with
	 * fractions dropped. The input is recycled, so callers must use only the returned bitmap.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float scale){
		int newWidth = (int)(bitmap.getWidth() * scale);
		int newHeight = (int)(bitmap.getHeight() * scale);
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		
		Rect destRect = new Rect(0, 0, newWidth, newHeight);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, null, destRect, paint);
		
		bitmap.recycle();
		
		return newBitmap;
	}
}
