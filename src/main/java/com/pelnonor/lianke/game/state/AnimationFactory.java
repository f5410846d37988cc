/*
 * Chooses a fresh animation for its poker from a state number: 2 gives a squeeze, 1, 3 and 4 a
 * move, 5 a group, and 6 a gift fly or fade-out; any other state returns null. Each object's
 * constructor calls init at once, so it captures the poker's data at the moment create runs.
 */
package com.pelnonor.lianke.game.state;

import com.pelnonor.lianke.game.Poker;

public class AnimationFactory {

    private Poker poker;

    public AnimationFactory(Poker poker){
        this.poker = poker;
    }

    public PokerAnimation create(int state){
        PokerAnimation animation = null;
        switch(state){
            case 2://洗牌
                animation = new SqueezeAnimation(this.poker);
                break;
            case 1:
                animation = new MoveAnimation(this.poker);
                break;
            case 3:
                animation = new MoveAnimation(this.poker);
                break;
            case 4:
                animation = new MoveAnimation(this.poker);
                break;
            case 5:
                animation = new GroupAnimation(this.poker);
                break;
            case 6:
                if (this.poker.isFlipped()){
                    animation = new GiftFlyAnimation(this.poker);
                }
                else{
                    animation = new FadeOutAnimation(this.poker);
                }
                break;
            default:
                break;
        }
        return animation;
    }
}
