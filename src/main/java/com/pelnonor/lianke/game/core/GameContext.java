/*
 * Holds app-wide game state in one shared instance: the Android context, the screen size, a list
 * of specials and a handler. The sound player is built lazily from the context, so setContext must
 * be called before getSoundPlayer.
 */
package com.pelnonor.lianke.game.core;

import android.content.Context;

import com.pelnonor.lianke.model.Special;

import java.util.ArrayList;

public class GameContext {

	private static GameContext instance = new GameContext();
	private ArrayList<Special> specials;
	private Context context;
	private int width;
	private int height;
	private SoundPlayer soundPlayer;
	private android.os.Handler handler;
	
	private GameContext(){}
	
	public static GameContext getInstance() {
		if(instance == null){
			instance = new GameContext();
		}
		
		return instance;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return context;
	}
	
	public void setScreenSize(int width, int height) {
		this.width = width;
		this.height = height;
		
		// The first size report starts the initial scene; later calls only update the size.
		if(SceneManager.getInstance().getCurrentScene() == null){
			SceneManager.getInstance().switchScene(SceneManager.SPECIAL_LAYER);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSpecials(ArrayList<Special> specials) {
		this.specials = specials;
	}

	public ArrayList<Special> getSpecials() {
		return specials;
	}
	
	public SoundPlayer getSoundPlayer(){
		// Stays null until a context is set; once built, the same player is returned each time.
		if(soundPlayer == null){
			if(context != null){
				soundPlayer = SoundPlayer.create(context);
			}
		}
		
		return soundPlayer;
	}
	
	public void setHandler(android.os.Handler handler){
		this.handler = handler;
	}
	
	public android.os.Handler getHandler(){
		return handler;
	}
}
