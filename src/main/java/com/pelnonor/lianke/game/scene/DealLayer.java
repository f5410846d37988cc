/*
 * Sets every poker held by PokerManager to state 4 and plays sound 2 when the scene starts. It
 * then draws the whole list each frame and, once every poker reports its animation finished, asks
 * SceneManager for TRAIL_LAYER.
 */
package com.pelnonor.lianke.game.scene;

import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;

import java.util.ArrayList;

public class DealLayer implements GameScene{

	@SuppressWarnings("unused")
	private static final String TAG = DealLayer.class.getSimpleName();

	/**
	 * Holds the list PokerManager returns. It is null until init runs, and draw and update skip
	 * their loops while it is null.
	 */
	private ArrayList<Poker> pokers;
	
	@Override
	public void handleInput() {
		//没有事件.
	}

	@Override
	public void init() {
		int size;
		
		size = PokerManager.getInstance().getPokers().size();		
		for(int i = 0; i < size; ++i){
			PokerManager.getInstance().getPokers().get(i).setState(4);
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
		if (pokers != null){
			int size = pokers.size();
			for(int i = 0; i < size; ++i){
				// Returns at the first poker reporting isAnimationFinished false; scene 5 is requested
				// only when all report true, or when the list is null.
				if (pokers.get(i).isAnimationFinished() == false){
					return;
				}
			}
		}
		
		// No flag stops this call, so each later update with all pokers finished requests the
		// switch again.
		SceneManager.getInstance().switchScene(SceneManager.TRAIL_LAYER);
	}

	@Override
	public void release() {

	}

}
