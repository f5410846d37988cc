/*
 * Shows a loading screen: init decodes a background and seven spinner bitmaps, and draw centres
 * the background and, once animation has started, paints the current spinner frame below it.
 * update stays idle for the first fourteen calls, then cycles through the frames, moving on every
 * fourth call and wrapping after the seventh. release recycles every bitmap, so init must run
 * before draw, update or release.
 */
package com.pelnonor.lianke.game.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.Renderer;

public class LoadingLayer implements GameScene {

    @SuppressWarnings("unused")
    private static final String TAG = LoadingLayer.class.getSimpleName();

    //背景.
    private Bitmap background;

    //当前帧.
    private int frameIndex;

    //当前帧计数.
    private int tick;

    //动画.
    private Bitmap frames[];

    //是否在播放动画.
    private boolean animating;

    //转圈点的位置.
    private int spinnerY;

    private GameContext game;

    @Override
    public void init() {
        game = GameContext.getInstance();
        Context context = game.getContext();
        //背景.
        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_daily_cut_gift);

        frames = new Bitmap[7];
        frames[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_01);
        frames[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_02);
        frames[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_03);
        frames[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_04);
        frames[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_05);
        frames[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_06);
        frames[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ani_loading_07);
        //转圈图要显示在图片范围之外，我加了15像素.
        spinnerY = (background.getHeight() >> 1) + 15 + (GameContext.getInstance().getHeight() >> 1);
    }

    @Override
    public void draw(Renderer renderer) {
        //整张图片居中.
        renderer.drawBitmapAnchored(background,
                game.getWidth() >> 1, //x.
                game.getHeight() >> 1,                //y.
                48);

        // The spinner is drawn at half each frame's own width and height, horizontally centred at
        // spinnerY.
        if (animating == true) {
            //spinning gif.
            renderer.drawBitmapInRect(frames[frameIndex],
                    game.getWidth() >> 1,
                    spinnerY,
                    frames[frameIndex].getWidth() >> 1,
                    frames[frameIndex].getHeight() >> 1,
                    20
            );
        }
    }

    @Override
    public void update() {
        //动画播放中.
        if (animating == true) {
            ++tick;
            //帧计数.
            if (tick % 4 == 0) {
                //播放下一帧.
                ++frameIndex;
                if (frameIndex >= 7) {
                    //重置.
                    frameIndex = 0;
                }
            }

        } else {
            ++tick;
            //等待结束.
            if (tick >= 15) {
                // Restarting at 1 rather than 0 makes the first frame change come at tick 4, three
                // updates after the spinner appears.
                tick = 1;
                //开始播放动画.
                animating = true;
            }
        }
    }

    @Override
    public void handleInput() {

    }

    @Override
    public void release() {
        if (background != null) {
            background.recycle();
            background = null;
        }

        // Expects init to have set all seven frames; the array is dropped afterwards, so the layer
        // must be initialised again before it is drawn.
        for (int i = 0; i < 7; ++i) {
            frames[i].recycle();
        }

        frames = null;
    }
}
