/*
 * Models one card in a three-by-three grid that moves through numbered states and can be split in
 * two. setState first recomputes the origin and current points for the new state, then asks the
 * AnimationFactory for that state's animation; draw and isAnimationFinished delegate to that
 * animation. The slot points saved in state 1 and state 3 are read by later states, so a card must
 * pass through those states in order. cut needs computeOffsets to have run. It then clips the back
 * image along the cut line into two PokerHalf pieces that drift apart at right angles to the line,
 * and it marks the card as flipped.
 */
package com.pelnonor.lianke.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.Log;

import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.game.core.Renderer;
import com.pelnonor.lianke.game.core.Vec2;
import com.pelnonor.lianke.game.state.AnimationFactory;
import com.pelnonor.lianke.game.state.PokerAnimation;

public class Poker {
	private static final String logTag = Poker.class.getSimpleName();

	/**
	 * Set only by cut. State 6 reads it to send a cut card to the centre slot.
	 */
	private boolean flipped;
	private int state;
	private Vec2 originPoint; // origin position
	private Vec2 currentPoint; // current position
	private Vec2 firstSlotPoint; // first slot position
	private Vec2 secondSlotPoint; // second slot position
	public float offsetX; // left edge of the drawn image
	public float offsetY; // top edge of the drawn image
	public float anchorX; // right edge of the drawn image
	public float bottomY; // bottom edge of the drawn image

	private Context context;
	private String imageUrl;
	private Bitmap frontImage;
	private Bitmap backImage;
	/**
	 * Height of the front image after scaling it to this card's width with its aspect ratio kept.
	 * updateScaledHeight computes it, and it is 0 until a front bitmap is set.
	 */
	private int scaledHeight;
	private int index;
	private int width;
	private int height;

	//for cut
	private PokerHalf[] slices;

	// framework
	private AnimationFactory animationFactory;
	private PokerAnimation currentAnimation;
	
	public Poker(Context context) {
		this(context, null);
	}

	public Poker(Context context, String url) {
		init(context, url);
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setFrontBitmap(Bitmap bitmap) {
		this.frontImage = bitmap;
		updateScaledHeight();
	}

	public Bitmap getFrontBitmap() {
		return this.frontImage;
	}

	public Bitmap getBackBitmap() {
		return this.backImage;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * Positions are updated before the animation is created, so the new animation sees this
	 * state's origin and current points.
	 */
	public void setState(int state) {
		this.state = state;
		updateStatePoints();
		this.currentAnimation = this.animationFactory.create(state);
	}

	public int getState() {
		return this.state;
	}
	
	public Vec2 getOriginPoint(){
	    return this.originPoint;
	}
	
	public Vec2 getCurrentPoint(){
	    return this.currentPoint;
	}
	
	private void init(Context context, String url) {
		this.context = context;
		if (!TextUtils.isEmpty(url)) {
			setImageUrl(url);
		}
		this.backImage = BitmapCache.getInstance().getBitmap("DAILY_CUT_POKER_BACK");
		this.animationFactory = new AnimationFactory(this);
	}

	/**
	 * Case 3 reads firstSlotPoint, which only case 1 sets, and case 4 reads both slot points. A
	 * card that skips state 1 or 3 hits a NullPointerException here. States with no case, such as
	 * 2 or 5, leave every point as it was.
	 */
	private void updateStatePoints() {
		switch (this.state) {
		case 0: {
			this.originPoint = null;
			this.currentPoint = null;
			break;
		}
		case 1: {
			this.originPoint = new Vec2(0, 0);
			this.currentPoint = computeStartPoint();
			this.firstSlotPoint = new Vec2(currentPoint.x, currentPoint.y);
			break;
		}
		case 3: {
			this.originPoint = new Vec2(firstSlotPoint.x, firstSlotPoint.y);
			this.currentPoint = computeEndPoint();
			this.secondSlotPoint = new Vec2(currentPoint.x, currentPoint.y);
			break;
		}
		case 4: {
			this.originPoint = new Vec2(secondSlotPoint.x, secondSlotPoint.y);
			this.currentPoint = new Vec2(firstSlotPoint.x, firstSlotPoint.y);
			break;
		}
		case 6: {
			// Only a card that has been cut moves to the centre slot. Any other card keeps its
			// current point.
			if (flipped) {
				this.currentPoint = computeEndPoint();
			}
			break;
		}
		}
	}

	private Vec2 computeStartPoint() {
		// Column and row come from index mod 3 and index div 3, with 12 pixels added per step. For
		// index 4, width 100 and height 150: x = (1+1)*112 = 224 and y = (1+1)*162 = 324. Index 0
		// gives (112, 162).
		int x = (this.index % 3 + 1) * (this.width + 12);
		int y = (this.index / 3 + 1) * (this.height + 12);
		return new Vec2(x, y);
	}

	private Vec2 computeEndPoint() {
		// Returns the same point for every card: the index-4 slot, for example (224, 324) with a
		// 100x150 card.
		int x = (this.width + 12) * 2;
		int y = (this.height + 12) * 2;
		return new Vec2(x, y);
	}

	public void draw(Renderer renderer) {
		if (this.currentAnimation != null) {
			this.currentAnimation.draw(renderer);
		}
	}

	public boolean isAnimationFinished(){
	    // Returns false while no state has been set, because no animation exists yet.
	    return this.currentAnimation!=null?this.currentAnimation.isFinished():false;
	}
	
	public void recycle() {
		if (this.backImage != null) {
			this.backImage.recycle();
			this.backImage = null;
		}
		if (this.frontImage != null) {
			this.frontImage.recycle();
			this.frontImage = null;
		}
	}

	private void updateScaledHeight() {
		int imageWidth = this.frontImage.getWidth();
		int imageHeight = this.frontImage.getHeight();
		// Needs width set first, otherwise the result is 0. Example: a 200x300 image with width
		// 100 gives 300*100/200 = 150. Integer division truncates any remainder.
		scaledHeight = imageHeight * this.width / imageWidth;
	}

	public int getScaledHeight() {
		return this.scaledHeight;
	}

	public boolean isFlipped() {
		return flipped;
	}

	/**
	 * Returns two bitmaps the size of img. The first canvas is clipped to the path, so it keeps
	 * only the pixels inside it. The second uses XOR against its initial full-bitmap clip, so it
	 * keeps only the pixels outside.
	 */
	private Bitmap[] splitBitmap(Bitmap img, Path path) {
		int w = img.getWidth();
		int h = img.getHeight();
		Bitmap[] imgs = {
				Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) };
		Canvas[] canvases = {
				new Canvas(imgs[0]),
				new Canvas(imgs[1]) };
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		canvases[0].clipPath(path);
		canvases[0].drawBitmap(img, 0, 0, new Paint());

		canvases[1].clipPath(path, Region.Op.XOR);
		canvases[1].drawBitmap(img, 0, 0, new Paint());
		
		return imgs;
	}
	
	/**
	 * compute offset X and offset Y
	 */
	public void computeOffsets(){
		// originPoint is the bottom-right corner of the card's cell, and the scaled image is
		// centred vertically in it. Example: origin (224, 324), width 100, height 150,
		// scaledHeight 100 gives offsetX 124, offsetY 324-150+25 = 199, anchorX 224 and bottomY
		// 299. Needs a non-null originPoint, as set by states 1, 3 and 4.
		offsetX=originPoint.x-width;
		offsetY=originPoint.y-height+(height-scaledHeight>>1);
		anchorX=originPoint.x;
		bottomY=offsetY+scaledHeight;
	}

	/**
	 * cut the poker with two points
	 * 
	 * @param p1
	 * @param p2
	 * @param k slope of the cut line
	 */
	public void cut(Vec2 p1, Vec2 p2, float k) {
		// Ordering the points by x keeps the path in the order top-left, top-right, right cut
		// point, left cut point. The polygon then covers the part of the image above the line.
		if (p1.x > p2.x) {
			Vec2 point = p1;
			p1 = p2;
			p2 = point;
		}
		
		Path cutPath = new Path();
		Log.w(logTag, backImage.getWidth()+","+backImage.getHeight());
		cutPath.setLastPoint(0, 0);
		Log.w(logTag, "0,0");
		cutPath.lineTo(backImage.getWidth(), 0);
		Log.w(logTag, backImage.getWidth()+","+0);
		
		// When the cut ends on the bottom edge, the bottom corner on that side must be in the
		// polygon. This is an exact float comparison with bottomY.
		if (p2.y == bottomY) {
			cutPath.lineTo(backImage.getWidth(), backImage.getHeight());
		}
		float x=p2.x;
		float y=p2.y;
		// Maps screen points into back-image pixels through the offsets from computeOffsets.
		// Example: back width 200, card width 100, offsetX 124, x 174 gives 200*50/100 = 100, the
		// image's middle column.
		cutPath.lineTo(backImage.getWidth()*((x - offsetX)) / width, backImage.getHeight()*((y - offsetY)) / scaledHeight);
		Log.w(logTag, backImage.getWidth()*((x - offsetX)) / width+ "," +backImage.getHeight()*((y - offsetY)) / scaledHeight);
		
		x=p1.x;
		y=p1.y;
		cutPath.lineTo(backImage.getWidth() * (x - offsetX) / width, backImage.getHeight()*((y - offsetY)) / scaledHeight);
		Log.w(logTag, backImage.getWidth() * (x - offsetX) / width+","+backImage.getHeight()*((y - offsetY)) / scaledHeight);

		if (p1.y == bottomY)
			cutPath.lineTo(0, backImage.getHeight());
		Bitmap[] imgs = splitBitmap(backImage, cutPath);
		float[] firstStep=new float[2];
		float[] secondStep=new float[2];
		// per-frame steps of the two halves, perpendicular to the cut line
		if(k>0){
			// k becomes the slope at right angles to the cut. Each step is (s, -s*k) with |s| =
			// 5/sqrt(1+k*k), so it moves 5 pixels per frame. Example: k=1 becomes -1, giving a
			// first step of about (-3.54, -3.54) and a second of about (3.54, 3.54). When k is 0,
			// neither branch runs and both steps stay zero.
			k=-1/k;
			Log.w(logTag, "-1/k=="+k);
			firstStep[0]=(float) (-5.0/Math.sqrt(1+k*k));
			firstStep[1]=-firstStep[0]*k;
			
			secondStep[0]=(float) (5.0/Math.sqrt(1+k*k));
			secondStep[1]=-secondStep[0]*k;
			
		}else if(k<0){
			// For a negative slope the signs of s are swapped, so the first half again moves the
			// opposite way to the second.
			k=-1/k;
			Log.w(logTag, "-1/k=="+k);
			firstStep[0]=(float) (5.0/Math.sqrt(1+k*k));
			firstStep[1]=-firstStep[0]*k;
			
			secondStep[0]=(float) (-5.0/Math.sqrt(1+k*k));
			secondStep[1]=-secondStep[0]*k;
		}
		// Slot 0 holds the piece inside the path, the side above the cut, and slot 1 holds the
		// rest.
		slices=new PokerHalf[2];
		slices[0]=new PokerHalf(this,imgs[0],firstStep[0],firstStep[1]);
		slices[1]=new PokerHalf(this,imgs[1],secondStep[0],secondStep[1]);
		flipped = true;
	}
	
	public PokerHalf[] getSlices(){
	    return slices;
	}
}
