/*
 * Mutable two-float vector; the second constructor copies another vector's components.
 */
package com.pelnonor.lianke.game.core;

public class Vec2 {

	public float x;
	public float y;

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 vec2) {
		this.x = vec2.x;
		this.y = vec2.y;
	}
}
