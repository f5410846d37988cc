/*
 * Fades the poker's back bitmap out at its origin point over ten draws, and each draw first
 * advances one frame.
 */
package com.pelnonor.lianke.game.state;

import android.graphics.Bitmap;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;

public class FadeOutAnimation extends PokerAnimation {

    private static final String TAG = FadeOutAnimation.class.getSimpleName();

    private int frame;

    private Vec2 target;

    private Bitmap bitmap;

    public FadeOutAnimation(Poker poker) {
        super(poker);
    }

    @Override
    public boolean isFinished() {
        //if the animation has reached the end state.
        return finished;
    }

    @Override
    public void draw(Renderer renderer) {
        //Test if we have reach the state.
        update();
        //draw the poker.
        renderer.drawBitmapInRectAlpha(bitmap,
                target.x,
                target.y - (this.poker.getHeight() >> 1),
                this.poker.getWidth(),
                this.poker.getScaledHeight(),
                34,
                250-(frame * 25) );
    }

    /**
     * frame runs 1 to 10 over the first ten draws, so the alpha passed in draw goes 225, 200 … 0.
     * Once finished, frame stays at 10 and the poker is drawn fully transparent.
     */
    public void update() {
        if (finished == false){
            ++frame;
            if (frame >= 10){
                this.finished = true;
            }
        }
    }

    /**
     * Runs from the PokerAnimation constructor, so the origin and back bitmap are read once, at
     * creation.
     */
    @Override
    public void init() {
        //目标.
        target = this.poker.getOriginPoint();
        //图片.
        bitmap = this.poker.getBackBitmap();
    }
}
