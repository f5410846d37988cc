package com.pelnonor.lianke.game.state;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.core.Renderer;

public abstract class PokerAnimation {

    protected Poker poker;

    protected boolean finished;

    public PokerAnimation(Poker poker){
        this.poker = poker;
        // init runs here, before any subclass field initializer, so subclasses set their state in
        // init, not in field declarations.
        init();
    }

    /**
     * Draw the poker.
     */
    public abstract void draw(Renderer renderer);

    /**
     * If the poker state is finished.
     */
    public abstract boolean isFinished();

    /**
     * Set up the animation from the poker's current data.
     */
    public abstract void init();

}
