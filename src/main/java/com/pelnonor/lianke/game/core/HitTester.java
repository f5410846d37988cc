/*
 * Tests whether a point lies strictly inside a rectangle; a point on any edge counts as outside.
 */
package com.pelnonor.lianke.game.core;

import android.graphics.Point;

public class HitTester {

	public static boolean contains(Point point, float left, float top, float right, float bottom){
		return point.x > left 
				&& point.x < right 
				&& point.y > top 
				&& point.y < bottom; 
	}
}
