package com.pelnonor.lianke.game.state;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.core.Renderer;

/*Animation play when the pokers are squeezing and then stretching.
 * 
 * */

class SqueezeAnimation extends PokerAnimation {
    /*If the squeeze process has reach the lower bound .*/
    private boolean reversed;
    /*If the stretch process has reach the upper bound.*/
    private boolean expanded;

    /*The dimension and position of the poker.*/
    private float x, y;
    private int width, height;

    private int step;


    /*Constructor.
     */
    public SqueezeAnimation(Poker p){
        super(p);
    }

    /*Test if the animation has finished.
     */
    public boolean isFinished(){
        return finished;
    }

    /*Draw the poker.
     */
    public void draw(Renderer renderer){
        //the drawing process has started.
        this.update();
        /*The squeeze process begins.*/
        if (this.reversed == false){
            // Front bitmap while shrinking, back bitmap once reversed, so the card appears to turn
            // over.
            renderer.drawBitmapInRect(this.poker.getFrontBitmap(), 
                this.x, 
                this.y, 
                this.width, 
                this.height, 
                48);
        }
        else{/*The stretch process begins.*/
            renderer.drawBitmapInRect(this.poker.getBackBitmap(), 
                this.x, 
                this.y, 
                this.width, 
                this.height, 
                48);
        }
    }

    public void update(){
        // Width shrinks by step to 1, turns over, grows back to full width, then one more frame
        // sets finished.
        if (this.finished == false){
            /*Reach the lower bound.*/
            if (width == 1) {
                reversed = true;
            }

            if (reversed == false){
                /*Shrink the poker on screen and disappear.*/
                width -= step;
                // Clamping to 1 rather than 0 is what lets the width == 1 test above detect the
                // turn.
                if (width <= 0){
                    width = 1;
                }
            }
            else if (expanded == false){
                width += step;
                if (width >= this.poker.getWidth()){
                    width = this.poker.getWidth();
                    this.expanded = true;
                }
            }
            else{
                this.finished = true;
            }
        }
    }

    /**
     * step is a tenth of the width, truncated: width 105 gives 10; a width under 10 gives 0 and
     * the width never changes.
     */
    @Override
    public void init() {
        /* Initialize the poker's dimension and origin.*/
        step = (this.poker.getWidth() / 10);
        x = this.poker.getOriginPoint().x - this.poker.getWidth()/2;
        y = this.poker.getOriginPoint().y - this.poker.getHeight() / 2;
        height = this.poker.getScaledHeight();
        width = this.poker.getWidth();
    }

}
