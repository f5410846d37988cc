/*
 * Buffers touch positions for a trail effect. The list's own lock guards it, because gestures add
 * points while the render thread drains them. Points are kept only while the trail is enabled, and
 * it starts disabled.
 */
package com.pelnonor.lianke.game.core;

import android.graphics.Point;

import java.util.ArrayList;

public class TouchTrail {

	private static final String TAG = TouchTrail.class.getSimpleName();
	private static TouchTrail instance;
	
	private boolean enabled = false;
	
	private ArrayList<Point> points;
	
	private TouchTrail(){
		enabled = false;
		points = new ArrayList<Point>();
	}
	
	public static synchronized TouchTrail getInstance(){
		if(instance == null){
			instance = new TouchTrail();
		}
		
		return instance;
	}

	public void enable(boolean enable){
		enabled = enable;
	}
	
	public void clear(){
		synchronized (points) {
			points.clear();
		}
	}
	
	public void addPoint(Point point){
		if(enabled){
			synchronized (points) {
				points.add(point);
			}
		}
	}
	
	public ArrayList<Point> drainPoints(){
		ArrayList<Point> newList = null;
		
		synchronized (points) {
			// Copies and empties the buffer in one locked step, so each point is returned only
			// once.
			newList = (ArrayList<Point>)points.clone();
			points.clear();
		}
		
		return newList;
	}
}
