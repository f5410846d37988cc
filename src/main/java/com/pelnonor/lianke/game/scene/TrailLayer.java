/*
 * Lets the player cut a poker by swiping. init puts each poker into state 5, computes its edge
 * offsets and starts TouchTrail recording. Each update appends drained touch points to a timed
 * trail while the screen is pressed, drops points older than 200 ms and calls checkSwipe.
 * checkSwipe finds a stretch of the trail inside one poker longer than 30 px; cutPoker then
 * intersects that line with the poker's edges, calls cut, plays sound 1 and sends message 100.
 * draw paints the pokers and then the trail as red segments of varying width.
 */
package com.pelnonor.lianke.game.scene;

import android.graphics.Color;
import android.graphics.Point;

import com.pelnonor.lianke.game.Poker;
import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameScene;
import com.pelnonor.lianke.game.core.HitTester;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.SceneManager;
import com.pelnonor.lianke.game.core.TouchInput;
import com.pelnonor.lianke.game.core.TouchTrail;
import com.pelnonor.lianke.game.core.Vec2;

import java.util.ArrayList;

/**
 * Describes the scene for player to cut the pokers.
 */
public class TrailLayer implements GameScene {

    @SuppressWarnings("unused")
    private static final String TAG = TrailLayer.class.getSimpleName();

    /**
     * Set by cutPoker before the cut. While it is non-null checkSwipe does nothing, so one poker
     * is cut per scene unless cutPoker throws and clears it.
     */
    private Poker activePoker;

    private TouchInput touch;

    private ArrayList<Poker> pokers;

    //list for drawing.
    private ArrayList<TrailPoint> trail;
    //list of the expired points.
    private ArrayList<TrailPoint> expired;

    @Override
    public void init() {
        pokers = PokerManager.getInstance().getPokers();
				/*设置扑克状态*/
        for(Poker poker : pokers){
            poker.setState(5);
            poker.computeOffsets();
        }
        //input.
        touch = TouchInput.getInstance();
        trail = new ArrayList<TrailPoint>();
        expired = new ArrayList<TrailPoint>();
        //start recording the swiping trail.
        TouchTrail.getInstance().enable(true);
        TouchTrail.getInstance().clear();
    }

    @Override
    public void handleInput() {

    }

    @Override
    public void draw(Renderer renderer) {
        for(Poker poker : pokers){
            poker.draw(renderer);
        }
        // Segment widths, traced for 10 points: the newest segment (i = 9) and the oldest (i = 1)
        // are 1. i = 8, 7, 6 rise by 2.25 to 3.25, 5.5 and 7.75, and i = 5, 4, 3, 2 fall by 9 / 6
        // = 1.5 from 7 to 2.5.
        if (trail.size() > 1){
            float startWidth = 1.0f;
            float endWidth = 10.0f;
            float frontWidth = endWidth - startWidth;
            float backWidth = frontWidth;

            int size = trail.size();
            int backCount = 4;
            float frontIncrement = frontWidth / (backCount);
            // Read only when 2 ≤ i ≤ size − 5, which needs at least 7 points, so size − 4 is
            // positive whenever it is used.
            float backIncrement = backWidth / (size - backCount);
            float w;
            for (int i = size - 1; i >= 1; --i){
                if (i != size - 1 && i != 1){
                    if (i > size - backCount - 1){
                        w = startWidth + frontIncrement * (size - i - 1);
                    }
                    else{
                        w = endWidth - backIncrement * (size + 1 - backCount - i);
                    }
                }
                else{
                    w = 1.0f;
                }

                renderer.drawLine(trail.get(i).point, trail.get(i - 1).point, Color.RED, w);
            }
        }
    }

    @Override
    public void update() {
        if (touch.isPressed()){
            // Points are drained only while pressed; each gets its own capture time and a copy of
            // its Point.
            ArrayList<Point> newPoints = TouchTrail.getInstance().drainPoints();
            if (newPoints != null){
                //add them to the end.
                int size = newPoints.size();
                for (int i = 0; i < size; ++i){
                    trail.add(new TrailPoint(System.currentTimeMillis(), newPoints.get(i)));
                }
            }
        }

        // Clearing the recorder when the touch is not moving keeps points recorded before a pause
        // from being drained later.
        if (touch.isMoving() == false){
            TouchTrail.getInstance().clear();
        }

        if (trail.isEmpty() == false){
            for(TrailPoint trailPoint : trail){
                // Expired points are gathered first and removed afterwards, because removing from
                // trail inside this for-each loop would throw ConcurrentModificationException.
                if (trailPoint.time + 200 < System.currentTimeMillis()){
                    expired.add(trailPoint);
                }
            }

            //remove all points expired 200ms ago.
            trail.removeAll(expired);

            checkSwipe();
        }
        //clear the expired points.
        expired.clear();

        // Any finished poker requests scene 6; with several finished, the switch is requested
        // once per poker.
        for (Poker poker : pokers){
            if (poker.isAnimationFinished() == true){
                SceneManager.getInstance().switchScene(SceneManager.SPECIAL_POKER_LAYER);
            }
        }
    }

    @Override
    public void release() {
        //No need.
    }

    /**
     * Tests the point against the box whose left, top, right and bottom edges are offsetX,
     * offsetY, anchorX and bottomY.
     */
    private boolean isHit(Point point, Poker poker){
        return HitTester.contains(point, poker.offsetX, poker.offsetY, poker.anchorX, poker.bottomY);
    }

    /**
     * Euclidean distance truncated to int: (0,0) and (3,4) give 5.
     */
    private int distance(Point a, Point b){
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        return (int)(Math.sqrt(dx*dx + dy*dy));
    }

    /**
     * Check if the swiping trail has cut any poker.
     */
    private void checkSwipe() {
        // Walks the trail oldest first. With no current poker, the first poker in list order that
        // contains a point becomes current, and that point is its entry. Later points inside it
        // are measured from the entry, and one more than 30 px away cuts. A point outside ends the
        // run and is not itself tested against other pokers. Example: (10,10), (20,10), (45,10)
        // inside one poker cut from (10,10) to (45,10).
        if (activePoker == null) {
            Poker currentPoker = null;
            Point currentPoint = null;
            int size = trail.size();
            Point point;
            outterloop:
            for (int i = 0; i < size; ++i) {
                point = trail.get(i).point;
                //no current poker or it doesn't contain the point, we need to update the poker.
                if (currentPoker == null) {
                    //check against every poker.
                    for (Poker poker : pokers) {
                        if (isHit(point, poker)) {
                            currentPoker = poker;
                            currentPoint = point;
                            continue outterloop;
                        }
                    }
                }
                else {
                    //keep checking.
                    if (isHit(point, currentPoker)){
                        if (distance(currentPoint, point) > 30) {
                            //cut the poker.
                            cutPoker(currentPoint, point, currentPoker);
                            return;
                        }
                    }
                    else{
                        //we no longer need it.
                        currentPoker = null;
                    }
                }
            }
        }
    }

    private void cutPoker(Point start, Point key, Poker poker) {
        try {
            this.activePoker = poker;
            boolean top = false;
            Vec2 v0 = null;
            boolean left = false;
            Vec2 v1 = null;

            float k;
            //计算
            if (start.x != key.x) {
                // k is the slope with y negated, so the formulas below solve the swipe line for x
                // at the top and bottom edges and for y at the left and right edges. Example:
                // start (10,20), key (40,50) and a box spanning 0–100 each way give k = −1. Top x
                // = −10 misses, left y = 10 gives v0 = (0,10), right y = 110 misses, and bottom x
                // = 90 gives v1 = (90,100).
                k = Float.valueOf(key.y - start.y) / Float.valueOf(start.x - key.x);
                //垂直方向与上边框的交点.
                int x = (int) (start.x + (start.y - poker.offsetY) / k);
                // Edges are checked top, left, right, bottom; the first hit fills v0, the second
                // fills v1, and later hits are ignored. Bounds are strict, so a crossing exactly
                // at a corner matches neither edge.
                if (poker.offsetX < x && poker.anchorX > x && top == false) {
                    v0 = new Vec2(x, poker.offsetY);//top edge
                }
                //水平方向与左边框的交点.
                int y = (int) (start.y + (start.x - poker.offsetX) * k);
                if (poker.offsetY < y && poker.bottomY > y) {
                    if (v0 == null) {
                        v0 = new Vec2(poker.offsetX, y);//left edge
                    } else {
                        if (left == false) {
                            v1 = new Vec2(poker.offsetX, y);//left edge
                        }
                    }
                }
                //水平方向右边框相交.
                y = (int) (start.y + (start.x - poker.anchorX) * k);
                if (poker.offsetY < y && poker.bottomY > y) {
                    if (v0 == null) {
                        v0 = new Vec2(poker.anchorX, y);//right edge
                    } else {
                        if (v1 == null) {
                            v1 = new Vec2(poker.anchorX, y);//right edge
                        }
                    }
                }

                //bottom edge.
                x = (int) (start.x + (start.y - poker.bottomY) / k);
                if (poker.offsetX < x && poker.anchorX > x) {
                    if (v0 == null) {
                        v0 = new Vec2(x, poker.bottomY);//bottom edge
                    } else {
                        if (v1 == null) {
                            v1 = new Vec2(x, poker.bottomY);//bottom edge
                        }
                    }
                }
            } else {
                // A vertical swipe has no finite slope, so the two swipe points themselves are
                // passed and k is set to a large constant.
                v0 = new Vec2(start.x, start.y);
                v1 = new Vec2(key.x, key.y);
                k = 100000000.0f;
            }
            //play audio.
            GameContext.getInstance().getSoundPlayer().play((short) 1);
            //cut the poker.
            this.activePoker.cut(v0, v1, k);
            //the player has played.
            if (GameContext.getInstance().getHandler() != null) {
                GameContext.getInstance().getHandler().sendEmptyMessage(100);
            }
        } catch (Exception e) {
            // Any exception, including one from cut, is printed and activePoker is cleared, so a
            // later update can try another swipe.
            e.printStackTrace();
            this.activePoker = null;
        }
    }

    class TrailPoint {
        private long time;
        private Point point;
        public TrailPoint(long t, Point p){
            time = t;
            // Copies the point, so later changes to the drained Point do not move the trail.
            point = new Point(p);
        }
    }
}
