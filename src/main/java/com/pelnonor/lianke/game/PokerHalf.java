/*
 * Animates one piece of a cut card. It starts at the card's origin point, moves by (stepX,
 * 2*stepY) on each advance for 24 frames, and fades as it goes.
 */
package com.pelnonor.lianke.game;

import android.graphics.Bitmap;
import android.util.Log;

import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;

/**
 * Poker Half
 */
public class PokerHalf {
    private final static String logTag = PokerHalf.class.getSimpleName();
    
    private Vec2 position;
    private int frames;
    private float stepX;
    private float stepY;
    private Bitmap image;
    private Poker poker;
    
    public PokerHalf(Poker poker,Bitmap img,float stepx,float stepy){
        this.position = new Vec2(poker.getOriginPoint());
        this.poker=poker;
        this.stepX = stepx;
        this.stepY = stepy;
        this.image = img;
        Log.w(logTag, "mStepX :"+stepx+", mStepY :"+stepy);
    }
    
    public boolean isFinished(){
        // Becomes true after 24 calls to advance, because advance stops counting there.
        return frames>=24;
    }
    
    public void draw(Renderer renderer) {
        // The alpha falls by 10 per frame, from 255 down to 15 at frame 24. The top edge sits half
        // the card height above position.y, and the piece is drawn at the card's width and scaled
        // height.
        renderer.drawBitmapInRectAlpha(this.image, 
        		this.position.x, 
        		this.position.y-(poker.getHeight()>>1),
        		this.poker.getWidth(), 
        		this.poker.getScaledHeight(), 
        		34, 255-frames*10);
    }
    
    public void advance(){
        if (frames < 24) {
            this.position.x += stepX;
            // The vertical step is doubled, so pieces travel twice as far vertically as the step
            // computed in Poker.cut.
            this.position.y += 2*stepY;
            frames++;
        }
    }
}
