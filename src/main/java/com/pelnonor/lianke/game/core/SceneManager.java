/*
 * Owns the single active scene and drives it once per frame: update runs first, then handleInput
 * while a touch is pressed or moving, then a gray background fill and draw. A switch releases the
 * old scene, builds the new one from its numeric id and calls its init.
 */
package com.pelnonor.lianke.game.core;

import com.pelnonor.lianke.game.scene.DealLayer;
import com.pelnonor.lianke.game.scene.FlipLayer;
import com.pelnonor.lianke.game.scene.LoadingLayer;
import com.pelnonor.lianke.game.scene.ShuffleLayer;
import com.pelnonor.lianke.game.scene.SpecialLayer;
import com.pelnonor.lianke.game.scene.SpecialPokerLayer;
import com.pelnonor.lianke.game.scene.TrailLayer;

public class SceneManager {

	/**
	 * Ids accepted by switchScene.
	 */
	public static final int SPECIAL_LAYER = 1;
	public static final int SHUFFLE_LAYER = 2;
	public static final int FLIP_LAYER = 3;
	public static final int DEAL_LAYER = 4;
	public static final int TRAIL_LAYER = 5;
	public static final int SPECIAL_POKER_LAYER = 6;
	public static final int LOADING_LAYER = 7;
	
	private static SceneManager instance = new SceneManager();
	private GameScene current;

	private SceneManager(){}
	
	public static SceneManager getInstance(){
		return instance;
	}
	
	public void drawScene(Renderer renderer) {
		if (current != null) {
			current.update();
			if(TouchInput.getInstance().isPressed()){
				current.handleInput();
			}
			
			renderer.fillBackground(0xFF343434);
			current.draw(renderer);
			
			// Because the move flag is cleared each frame, a scroll counts as input only until the
			// end of the next drawn frame, while a held press counts until the finger lifts.
			TouchInput.getInstance().clearMove();
		}
	}

	public void switchScene(int scene){
		if(current != null){
			current.release();
		}

		switch (scene) {
		case SPECIAL_LAYER:
			current = new SpecialLayer();
			break;

		case SHUFFLE_LAYER:
			current = new ShuffleLayer();
			break;

		case FLIP_LAYER:
			current = new FlipLayer();
			break;

		case DEAL_LAYER:
			current = new DealLayer();
			break;

		case TRAIL_LAYER:
			current = new TrailLayer();
			break;

		case SPECIAL_POKER_LAYER:
			current = new SpecialPokerLayer();
			break;
			
		case LOADING_LAYER:
			current = new LoadingLayer();
			break;
		}
		
		current.init();
	}
	
	public GameScene getCurrentScene(){
		return current;
	}
	
	/**
	 * After this, drawScene does nothing until switchScene sets a new scene; a later setScreenSize
	 * call starts the initial scene again.
	 */
	public void releaseScene(){
		if(current != null){
			current.release();
			current = null;
		}
	}
}
