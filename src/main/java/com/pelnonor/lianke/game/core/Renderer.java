/*
 * Draws onto the canvas the render loop set for the current frame, using one shared anti-aliased
 * paint and reused rectangles. Every drawing method needs setCanvas to have been called first.
 * Anchor flags shift the given point so that it marks the right edge, bottom edge or center of the
 * image instead of its top-left corner.
 */
package com.pelnonor.lianke.game.core;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public class Renderer {

	@SuppressWarnings("unused")
	private static final String TAG = Renderer.class.getSimpleName();
	private static Renderer instance = new Renderer();
	private Canvas canvas;
	private Paint paint;
	private RectF rectF;
	private Matrix matrix;
	private Rect srcRect;
	private Rect destRect;
	private Rect tempRect;
	
	private Renderer(){
		rectF = new RectF();
		tempRect = new Rect();
		destRect = new Rect();
		matrix = new Matrix();
		srcRect = new Rect();
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public static Renderer getInstance() {
		return instance;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void fillBackground(int color) {
		canvas.drawColor(color);
	}

	/**
	 * Each call builds a 1.5 px blur filter. reset() afterwards returns paint to its defaults, so
	 * the stroke settings and the filter don't carry into later draws; anti-aliasing is set again.
	 */
	public void drawLine(Point start, Point end, int color, float width) {
		float blurRadius = 1.5f;
		
		paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
		paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		
		canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		paint.reset();
		paint.setAntiAlias(true);
	}

	public void drawBitmapAt(Bitmap bitmap, int x, int y) {
		if(bitmap != null){
			canvas.drawBitmap(bitmap, x, y, paint);
		}
	}

	// Anchor bits: 2 shifts left by the width, 8 shifts up by the height,
	// 0x10 centers horizontally, 0x20 centers vertically.
	public void drawBitmapAnchored(Bitmap bitmap, int x, int y, int anchor) {
		if ((anchor & 8) == 8) {
			y -= bitmap.getHeight();
		}

		if ((anchor & 2) == 2) {
			x -= bitmap.getWidth();
		}

		if ((anchor & 0x10) == 0x10) {
			// Halving uses a right shift, so odd sizes round down; e.g. a 101 px wide bitmap
			// anchored at x 200 with 0x10 is drawn from x 150.
			x -= bitmap.getWidth() >> 1;
		}

		if ((anchor & 0x20) == 0x20) {
			y -= bitmap.getHeight() >> 1;
		}

		drawBitmapAt(bitmap, x, y);
	}
	
	/**
	 * Uses the same anchor flags as drawBitmapAnchored, but stretches the bitmap into a
	 * width-by-height box and drops fractions when setting the box; e.g. x 100, width 60 and
	 * anchor 0x10 give a box from 70 to 130.
	 */
	public void drawBitmapInRect(Bitmap bitmap, float x, float y, float width, float height, int anchor){
		if ((anchor & 2) == 2) {
			x -= width;
		}
		
		if ((anchor & 8) == 8) {
			y -= height;
		}
		
		if ((anchor & 0x10) == 0x10) {
			x -= width  / 2f;
		}

		if ((anchor & 0x20) == 0x20) {
			y -= height / 2f;
		}
		
		destRect.set((int)x, (int)y, (int)(x + width), (int)(y + height));
		
		if(bitmap != null){
			canvas.drawBitmap(bitmap, null, destRect, paint);
		}
	}
	
	/**
	 * Works like drawBitmapInRect but draws with the given alpha, from 0 (transparent) to 255
	 * (opaque). The paint is reset afterwards, so later draws are opaque again.
	 */
	public void drawBitmapInRectAlpha(Bitmap bitmap, float x, float y, float width, float height, int anchor, int alpha){
		if ((anchor & 2) == 2) {
			x -= width;
		}
		
		if ((anchor & 8) == 8) {
			y -= height;
		}
		
		if ((anchor & 0x10) == 0x10) {
			x -= width  / 2f;
		}

		if ((anchor & 0x20) == 0x20) {
			y -= height / 2f;
		}
		
		destRect.set((int)x, (int)y, (int)(x + width), (int)(y + height));
		
		paint.setAlpha(alpha);
		if(bitmap != null){
			canvas.drawBitmap(bitmap, null, destRect, paint);
		}
		paint.reset();
		paint.setAntiAlias(true);
	}
}
