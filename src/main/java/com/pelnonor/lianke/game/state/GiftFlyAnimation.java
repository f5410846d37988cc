/*
 * Flies a gift image from the poker's origin point to its current point in 24 equal steps,
 * widening it from half the poker's width to the bitmap's own width. Every draw advances one step,
 * and the animation is finished once both coordinates and the width have reached their targets.
 */
package com.pelnonor.lianke.game.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;

public class GiftFlyAnimation extends PokerAnimation {

    private Bitmap bitmap;

    private float width;

    private Vec2 current;

    private Vec2 destination;

    private float stepX;

    private float stepY;

    private float stepWidth;

    public GiftFlyAnimation(Poker poker) {
        super(poker);
    }

    @Override
    public boolean isFinished() {
        // Recomputes and stores finished on every call. The >= test also holds for a target to the
        // left or above, because update clamps the coordinate to equal the destination.
        finished = current.x >= destination.x && current.y >= destination.y && width >= bitmap
                .getWidth();
        return finished;
    }

    @Override
    public void draw(Renderer renderer) {
        update();
        // Height keeps the bitmap's aspect ratio: a 200x100 bitmap at width 60
        // draws 30 high.
        renderer.drawBitmapInRect(bitmap,
                current.x - this.poker.getWidth()/2,
                current.y - (this.poker.getHeight() >> 1),
                width,
                bitmap.getHeight() * width / bitmap.getWidth(),
                48);
    }

    public void update() {
        if (finished == false) {
            current.x += stepX;
            current.y += stepY;
            width += stepWidth;

            // The clamp direction follows the step's sign, so a float sum that overshoots stops
            // exactly on the destination instead of passing it.
            if (stepX >= 0) {
                //越过边界
                if (current.x >= destination.x) {
                    current.x = destination.x;
                }
            } else {
                if (current.x <= destination.x) {
                    current.x = destination.x;
                }
            }

            if (stepY >= 0) {
                //越过边界
                if (current.y >= destination.y) {
                    current.y = destination.y;
                }
            } else {
                if (current.y <= destination.y) {
                    current.y = destination.y;
                }
            }

            if (width >= bitmap.getWidth()) {
                width = bitmap.getWidth();
            }

            //update the finished flag.
            isFinished();
        }
    }

    @Override
    public void init() {
        //当前点.
        current = this.poker.getOriginPoint();
        //目的点.
        destination = this.poker.getCurrentPoint();

        //步进值
        stepX = (destination.x - current.x) / 24.0f;
        // Example: origin (100,100) to (340,580) gives steps of 10 and 20. A 120-px poker starts
        // at width 60, and a 300-px bitmap gives width steps of 10, reaching all targets on the
        // 24th draw.
        stepY = (destination.y - current.y) / 24.0f;

        //缩小出现，然后渐渐变大.
        width = (this.poker.getWidth() >> 1);
        bitmap = BitmapFactory.decodeResource(GameContext.getInstance().getContext().getResources(), R.drawable.bg_daily_cut_gift);
        stepWidth = (bitmap.getWidth() - width) / 24.0f;
    }
}
