/*
 * Plays the shuffle: init registers sound 5 from the game's audio assets, puts every poker into
 * state 2 and starts the sound. update waits until no poker is animating, then counts frames and
 * asks SceneManager for FLIP_LAYER from the twelfth such frame on. pokers is iterated without a
 * null check, so init must run first.
 */
package com.pelnonor.lianke.game.scene;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;

import java.util.ArrayList;

public class ShuffleLayer implements GameScene {

    @SuppressWarnings("unused")
    private static final String TAG = ShuffleLayer.class.getSimpleName();

    private int frameCount;

    private ArrayList<Poker> pokers;

    private GameContext game;

    @Override
    public void init() {
        game = GameContext.getInstance();
        //load audio.
        game.getSoundPlayer().load((short) 5, "audio/poker_wash.ogg");
        pokers = PokerManager.getInstance().getPokers();
        for (Poker poker : pokers) {
            poker.setState(2);
        }
        GameContext.getInstance().getSoundPlayer().play((short) 5);
    }

    @Override
    public void handleInput() {

    }

    @Override
    public void draw(Renderer renderer) {
        for (Poker poker : pokers) {
            poker.draw(renderer);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void update() {
        for (Poker poker : pokers) {
            // Returns while any poker reports isAnimationFinished false; frames are counted only after all
            // report true.
            if (poker.isAnimationFinished() == false) {
                return;
            }
        }
        //play more frames.
        ++frameCount;
        // The >= test keeps requesting the switch on every finished frame after the twelfth.
        if (frameCount >= 12) {
            SceneManager.getInstance().switchScene(SceneManager.FLIP_LAYER);
        }
    }
}
