/*
 * Lifecycle contract that SceneManager drives for each scene.
 */
package com.pelnonor.lianke.game.core;

public interface GameScene {

	void init();
	void release();
	void update();
	void handleInput();
	void draw(Renderer renderer);
}
