package com.pelnonor.lianke.game.scene;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;

import java.util.ArrayList;

public class SpecialPokerLayer implements GameScene{

	@SuppressWarnings("unused")
	private static final String TAG = SpecialPokerLayer.class.getSimpleName();

	private ArrayList<Poker> pokers;
	
	private Poker specialPoker;
	
	private GameContext game;
	
	//set to true if the user interface has been alerted about the new scene.
	private boolean finished;
	
	@Override
	public void handleInput() {
		//no user input
	}

	@Override
	public void init() {
		game = GameContext.getInstance();
		//scene poker list.
		pokers = PokerManager.getInstance().getPokers();
		//set state of all pokers.
		for(Poker poker : pokers){
			//set state.
			poker.setState(6);
			// If several pokers are flipped, the last one in the list is treated as the special
			// one.
			if (poker.isFlipped() == true){
				specialPoker = poker;
			}
		}
	}

	@Override
	public void draw(Renderer renderer) {
		
		//draw all the pokers except the special one.
		for(Poker poker : pokers){
			// Skipped here and drawn after the loop so it is painted over the others.
			if (poker != specialPoker){
				poker.draw(renderer);
			}
		}
		
		//draw the special one on top.
		if (specialPoker != null){
			specialPoker.draw(renderer);
		}
	}

	@Override
	public void update() {
		
		//check if all the pokers have finished animation.
		for(Poker poker : pokers){
			if (poker.isAnimationFinished() == false){
				return;
			}
		}
		
		//set scene to finished.
		if (game.getHandler() != null && finished == false){
			// The flag makes message 101 and the switch to scene 7 happen once; with no handler
			// the scene never switches.
			finished = true;
			game.getHandler().sendEmptyMessage(101);
			SceneManager.getInstance().switchScene(SceneManager.LOADING_LAYER);
		}
	}

	@Override
	public void release() {
	}

}
