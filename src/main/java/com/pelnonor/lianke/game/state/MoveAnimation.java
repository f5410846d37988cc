package com.pelnonor.lianke.game.state;

import android.graphics.Bitmap;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerConstants;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;

/*Animation to play when the poker is moving between two points.
 * */

class MoveAnimation extends PokerAnimation {
    //logcat
    @SuppressWarnings("unused")
    private static final String TAG = MoveAnimation.class.getSimpleName();
    //current position
    private Vec2 current;
    //destination point
    private Vec2 destination;
    //step
    private float stepX, stepY;

    /*Constructor.
     */
    public MoveAnimation(Poker p){
        super(p);
    }

    /*Test if the poker has reached the destination.
     */
    public boolean isFinished(){
        // Exact float equality works here because update clamps current onto destination once it
        // overshoots.
        if (current.x == destination.x && current.y == destination.y){
            finished = true;
        }
        return finished;
    }

    /*Draw the poker.
     */
    public void draw(Renderer renderer){
        /*The poker remains hidden.*/
        Bitmap image = this.poker.getBackBitmap();
        /*In state 1 the face is shown.*/
        if (this.poker.getState() == 1){
            image = this.poker.getFrontBitmap();
        }

        // With no bitmap the animation neither advances nor draws, so the poker pauses that frame.
        if (image != null){
            this.update();
            renderer.drawBitmapInRect(
                image,
                current.x,
                current.y - (this.poker.getHeight() >> 1),
                this.poker.getWidth(),
                this.poker.getScaledHeight(),
                34);
        }
    }

    public void update(){
        /*The poker hasn't reach the destination yet.*/
        if (finished == false){
            current.x += this.stepX;
            current.y += this.stepY;

            // The overshoot test follows the step's sign; a zero step counts as positive and just
            // clamps in place.
            if (stepX >= 0){
                if (current.x >= destination.x){
                    current.x = destination.x;
                }
            }
            else{
                if (current.x <= destination.x){
                    current.x = destination.x;
                }
            }

            if (stepY >= 0){
                if (current.y >= destination.y){
                    current.y = destination.y;
                }
            }
            else{
                if (current.y <= destination.y){
                    current.y = destination.y;
                }
            }

            /* Test if we have reach the state.*/
            this.isFinished();
        }
    }
    @Override
    public void init() {
        /*Current poker point.*/
        current = this.poker.getOriginPoint();
        /*Destination point.*/
        this.destination = this.poker.getCurrentPoint();

        // Steps per move come from a per-index table: state 1 uses layoutFrames, 3 and 4
        // centerFrames; other states leave frameCounts null and the division below throws.
        int[] frameCounts = null;
        switch(this.poker.getState()){
            case 1:
                frameCounts = PokerConstants.layoutFrames;
                break;
            case 3:
            case 4:
                frameCounts = PokerConstants.centerFrames;
                break;
            default:
                break;
        }

        // getIndex must be within the table; a 120 px gap with a table value of 12 moves 10 px per
        // frame.
        this.stepX = (this.destination.x - this.current.x) / frameCounts[this.poker.getIndex()];
        this.stepY = (this.destination.y - this.current.y) / frameCounts[this.poker.getIndex()];
    }
}
