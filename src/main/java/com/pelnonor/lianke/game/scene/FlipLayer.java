/*
 * Puts every poker from PokerManager into state 3 and plays sound 2 on init, then draws them all
 * each frame. After they all finish, it waits a few more frames before asking SceneManager for
 * DEAL_LAYER.
 */
package com.pelnonor.lianke.game.scene;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;

import java.util.ArrayList;

public class FlipLayer implements GameScene{

	private ArrayList<Poker> pokers;
	
	/**
	 * Starts at 0 and is never reset here; it rises only in updates where no poker is still
	 * animating.
	 */
	private int frameCount = 0;
	
	@Override
	public void handleInput() {
		//没有事件.
	}

	@Override
	public void init() {
		int size;
		
		size = PokerManager.getInstance().getPokers().size();		
		for(int i = 0; i < size; ++i){
			PokerManager.getInstance().getPokers().get(i).setState(3);
		}
		
		//获得扑克.
		pokers = PokerManager.getInstance().getPokers();
		
		GameContext.getInstance().getSoundPlayer().play((short) 2);
	}

	@Override
	public void draw(Renderer renderer) {
		if (pokers != null){
			int size = pokers.size();
			for(int i = 0; i < size; ++i){
				pokers.get(i).draw(renderer);
			}
		}
	}

	@Override
	public void update() {
		// A null list skips the wait, so counting starts on the first update.
		if (pokers != null){
			int size = pokers.size();
			for(int i = 0; i < size; ++i){
				if (pokers.get(i).isAnimationFinished() == false){
					return;
				}
			}
		}
		
		++frameCount;
		// Counted only after every poker reports isAnimationFinished true; == requests scene 4 once, on
		// the sixth such frame.
		if (frameCount == 6){
			SceneManager.getInstance().switchScene(SceneManager.DEAL_LAYER);
		}
	}

	@Override
	public void release() {
		
	}

}
