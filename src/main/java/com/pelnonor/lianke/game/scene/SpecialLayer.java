/*
 * Sets up the pokers for a round: init collects the picture URL of each Special held by
 * GameContext, hands the array to PokerManager.initPokers and keeps the list PokerManager then
 * returns. draw paints that list, and update waits on it before asking SceneManager for
 * SHUFFLE_LAYER.
 */
package com.pelnonor.lianke.game.scene;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;
import com.pelnonor.lianke.model.Special;

import java.util.ArrayList;

public class SpecialLayer implements GameScene {

    private ArrayList<Poker> pokers;

    /**
     * Counts updates that found some poker still animating; it keeps rising after the sound has
     * played.
     */
    private int idleFrames = 0;

    /**
     * Never reset, so sound 2 plays at most once per instance.
     */
    private boolean reported = false;

    @Override
    public void handleInput() {
        //no need.
    }

    @Override
    public void init() {
        //获得特殊列表.
        ArrayList<Special> specials = GameContext.getInstance().getSpecials();
        //获得数量.
        int size = specials.size();
        // urls[i] comes from specials[i], so the array keeps the specials' order; an empty list
        // gives an empty array.
        String[] urls = new String[size];
        for(int i = 0; i < size; ++i){
            urls[i] = specials.get(i).getPic();
        }
        //初始化.
        PokerManager.getInstance().initPokers(urls);
        //得到集合.
        pokers = PokerManager.getInstance().getPokers();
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
    public void release() {
    }

    @Override
    public void update() {
        // Counts frames in which some poker reports isAnimationFinished false; after 10 such frames sound
        // 2 plays once.
        if (pokers != null){
            int size = pokers.size();
            for(int i = 0; i < size; ++i){
                if (pokers.get(i).isAnimationFinished() == false){
                    //延迟十帧.
                    if (idleFrames >= 10){
                        if (reported == false){
                            GameContext.getInstance().getSoundPlayer().play((short) 2);
                            //已经报过.
                            reported = true;
                        }

                    }
                    ++idleFrames;
                    // Returns at the first unfinished poker, so the switch to scene 2 needs
                    // every poker to report finished.
                    return;
                }
            }
        }

        SceneManager.getInstance().switchScene(SceneManager.SHUFFLE_LAYER);
    }
}
