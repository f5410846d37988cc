/*
 * Hosts the game on a SurfaceView. A render thread starts when the surface is created and redraws
 * the current scene about every 40 ms until the surface is destroyed. Touch events go to the
 * shared TouchInput through a gesture detector. Frame drawing and the screen-size update both lock
 * the SurfaceHolder, so scene setup and drawing never overlap.
 */
package com.pelnonor.lianke.game.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameEngine extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	private static final String TAG = GameEngine.class.getSimpleName();
	private volatile boolean running;
	private SurfaceHolder holder;
	private GestureDetector gestureDetector;
	private Thread renderThread;
	private Renderer renderer;
	
	public GameEngine(Context context) {
		super(context);
		init(context);
	}

	public GameEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		holder = getHolder();
		holder.addCallback(this);
		
		gestureDetector = new GestureDetector(context, TouchInput.getInstance());
		renderer = Renderer.getInstance();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// A lift ends the press directly, without passing through the gesture detector.
		if(event.getAction() == MotionEvent.ACTION_UP){
			TouchInput.getInstance().clearPress();
		}
		else{
			result = gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		}
		
		return result;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.w(TAG, "surfaceChanged.....");
		// Runs on every surface change; the first call also makes GameContext start the initial
		// scene, under the lock the render thread draws with, so it never sees a half-built scene.
		synchronized (holder) {
			GameContext.getInstance().setScreenSize(width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.w(TAG, "surfaceCreated.....");
		running = true;
		
		if(renderThread == null){
			renderThread = new Thread(this);
		}
		
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "=========  do surfaceDestroyed  ");
		boolean retry = true;
		// Clearing running stops the loop after its current frame. The join is retried after an
		// interrupt, so the thread has finished before the surface goes away.
		running = false;
		while (retry) {
			try {
				renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		renderThread = null;
	}
	
	@Override
	public void run() {
		Canvas canvas = null;
		long startTime = 0;
		
		while(running){
			try {
				startTime = System.currentTimeMillis();
				// lockCanvas can return null when the surface is not ready, so the finally block
				// posts only a canvas that was obtained.
				canvas = holder.lockCanvas();
				renderer.setCanvas(canvas);
				
				synchronized (holder) {
					SceneManager.getInstance().drawScene(renderer);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(canvas != null){
					holder.unlockCanvasAndPost(canvas);
				}
			}
			
			// Yields until 40 ms have passed since the frame began, which caps drawing at about 25
			// frames per second; a frame that took longer moves on at once.
			while(System.currentTimeMillis() - startTime < 40){
				Thread.yield();
			}
		}
	}
}
