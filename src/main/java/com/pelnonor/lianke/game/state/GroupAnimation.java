/*
 * A poker that is not flipped is drawn as its back bitmap at its origin point and never reports
 * finished. A flipped poker instead advances every PokerHalf slice from getSlices on each draw and
 * draws them, and reports finished only when all slices do.
 */
package com.pelnonor.lianke.game.state;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerHalf;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;

/*Animation while the pokers wait to be cut; a flipped poker draws its slices.
 * */

class GroupAnimation extends PokerAnimation {
    //logcat
    @SuppressWarnings("unused")
    private static final String TAG = GroupAnimation.class.getSimpleName();
    //origin point.
    private Vec2 target;

    /*Constructor.
     */
    public GroupAnimation(Poker poker){
        super(poker);
    }

    /*Test if the animation has finished.
     */
    public boolean isFinished(){
        // A flipped poker with no slices skips the loop and returns true.
        boolean result = false;
        if (this.poker.isFlipped() == true){
            PokerHalf[] slices = this.poker.getSlices();
            for(int j = slices.length - 1; j >= 0; --j){ 
                if (slices[j].isFinished() == false){
                    return result;
                }
            }
        }
        else{
            return result;
        }

        return true;
    }

    /*Draw the poker.
     */
    public void draw(Renderer renderer){
        //the grouping process has started.
        this.update();
        /*绘制特殊牌*/
        if (this.poker.isFlipped() == true){
            PokerHalf[] slices = this.poker.getSlices();
            // Slices are drawn from the last index down, so slices[0] is painted last and ends up
            // on top.
            for(int j = slices.length - 1; j >= 0; --j){
                slices[j].draw(renderer); 
            }
        }
        else{
            /*过滤所有其它牌*/
            renderer.drawBitmapInRect(this.poker.getBackBitmap(), 
                target.x, 
                target.y - (this.poker.getHeight() >> 1), 
                this.poker.getWidth(), 
                this.poker.getScaledHeight(), 
                34);
        }
    }

    /**
     * Called only from draw here, so slices advance once per draw.
     */
    public void update(){
        if (this.poker.isFlipped()){
            PokerHalf[] slices = this.poker.getSlices();
            for(int j = slices.length - 1; j >= 0; --j){
                /*Advance each slice.*/
                slices[j].advance();
            }
        }
    }

    @Override
    public void init() {
        // Read once, since init runs from the PokerAnimation constructor.
        target = this.poker.getOriginPoint();
    }
}
