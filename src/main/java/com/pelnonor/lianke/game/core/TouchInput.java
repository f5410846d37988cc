/*
 * Collects touch state from a GestureDetector for the render thread to poll. A down sets pressed
 * and records the point; scrolls and flings set moving and pass each position to TouchTrail.
 * GameEngine clears pressed when the finger lifts, and SceneManager clears moving after each
 * frame.
 */
package com.pelnonor.lianke.game.core;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchInput extends GestureDetector.SimpleOnGestureListener {

	private static TouchInput instance = new TouchInput();
	private Point downPoint;
	private Point movePoint;
	private boolean pressed;
	private boolean moving;
	
	private TouchInput() {
		downPoint = new Point();
		movePoint = new Point();
	}

	public static TouchInput getInstance() {
		return instance;
	}
	
	public boolean clearPress() {
		pressed = false;
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		pressed = true;
		setDownPoint(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		moving = true;
		trackMove(e2.getX(), e2.getY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		moving = true;
		trackMove(e2.getX(), e2.getY());
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		super.onLongPress(e);
	}

	public void clearMove(){
		moving = false;
	}
	
	private void setDownPoint(float x, float y) {
		downPoint.set((int) x, (int) y);
	}

	private void trackMove(float x, float y) {
		movePoint.set((int) x, (int) y);
		TouchTrail.getInstance().addPoint(new Point((int) x, (int) y));
	}

	public boolean isPressed() {
		// True while a finger is down or a move happened this frame, which is when scenes receive
		// handleInput.
		return pressed || moving;
	}

	public boolean isMoving(){
		return moving;
	}
}
