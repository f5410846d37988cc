/*
 * Lets code animate view properties on platforms without the newer view animation API. It installs
 * itself on the view as a zero-duration, fill-after Animation, and applyTransformation writes the
 * stored alpha and a matrix into every frame's Transformation. The matrix is built from rotation,
 * scale, pivot and translation. wrap keeps one proxy per view in a weak map and reuses it only
 * while it is still the view's animation. Each setter changes a field only when the value differs
 * and brackets the change with prepareForUpdate and invalidateAfterUpdate, so the parent redraws
 * the union of the old and new transformed bounds. mCamera, mTempMatrix, mBefore and mAfter are
 * scratch objects shared by every call, so calls must not overlap.
 */
package com.nineoldandroids.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/* 
 * Animates the following properties of a view through a view
 * {@link Animation}:
 * 
 * <ul>
 * <li>{@code alpha}</li>
 * 
 * <li>{@code pivotX}</li>
 * <li>{@code pivotY}</li>
 * <li>{@code rotation}</li>
 * <li>{@code rotationX}</li>
 * <li>{@code rotationY}</li>
 * <li>{@code scaleX}</li>
 * <li>{@code scaleY}</li>
 * <li>{@code translationX}</li>
 * <li>{@code translationY}</li>
 * 
 * <li>{@code x}</li>
 * <li>{@code y}</li>
 * </ul>
 * 
 */
public final class AnimatorProxy extends Animation {

	/**
	 * {@code true} if honeycomb animations are not available on this platform.
	 */
	public static final boolean NEEDS_PROXY = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB /*3.0*/;

	/**
	 * Obtain a proxy to animate a view.
	 */
	public static AnimatorProxy wrap(View view) {
		// Returns null for a view that has no proxy yet or whose entry has been dropped along with
		// the view.
		AnimatorProxy proxy = PROXIES.get(view);
		// The proxy is reused only while it is still the view's current animation; if another
		// animation replaced it, a new proxy is made and installed, starting again from default
		// values.
		if (proxy == null || proxy != view.getAnimation()) {
			proxy = new AnimatorProxy(view);
			PROXIES.put(view, proxy);
		}
		// The returned proxy is already set as the view's animation, so its setters take effect on
		// the next frame.
		return proxy;
	}

	// proxies by view
	private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<View, AnimatorProxy>();

	/**
	 * @see {@link View#getAlpha()}
	 */
	public float getAlpha() {
		// Returns the stored value, not the view's own alpha; a new proxy starts at 1.
		return mAlpha;
	}

	/**
	 * @see {@link View#setAlpha(float)}
	 */
	public void setAlpha(float alpha) {
		// Alpha does not move the bounds, so invalidating the view itself is enough; unchanged
		// values cause no redraw.
		if(mAlpha != alpha) {
			mAlpha = alpha;
			View view = mView.get();
			if(view!=null) {
				view.invalidate();
			}
		}
	}
	
	/**
	 * @see {@link View#setPivotX(float)}
	 */
	public void setPivotX(float pivotX) {
		// The first pivot call always runs, even for the default 0, because it switches from the
		// center pivot to an explicit one; mHasPivot is never reset.
		if (!mHasPivot || mPivotX != pivotX) {
			prepareForUpdate();
			mHasPivot = true;
			mPivotX = pivotX;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#setPivotY(float)}
	 */
	public void setPivotY(float pivotY) {
		// Setting only pivotY also makes the pivot explicit, so pivot X drops from the center to
		// its stored value. For a 200-wide view, that moves pivot X from 100 to 0 unless setPivotX
		// is called too.
		if (!mHasPivot || mPivotY != pivotY) {
			prepareForUpdate();
			mHasPivot = true;
			mPivotY = pivotY;
			invalidateAfterUpdate();
		}
	}
	
	/**
	 * @see {@link View#getRotation()}
	 */
	public float getRotation() {
		return mRotationZ;
	}

	/**
	 * @see {@link View#setRotation(float)}
	 */
	public void setRotation(float rotation) {
		if (mRotationZ != rotation) {
			// prepareForUpdate() must run before the field changes and invalidateAfterUpdate()
			// after it, so the old and new bounds are both redrawn.
			prepareForUpdate();
			mRotationZ = rotation;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getRotationX()}
	 */
	public float getRotationX() {
		return mRotationX;
	}

	/**
	 * @see {@link View#setRotationX(float)}
	 */
	public void setRotationX(float rotationX) {
		// The value goes to Camera.rotateX in transformMatrix, so the view tilts around its
		// horizontal axis through the pivot.
		if (mRotationX != rotationX) {
			prepareForUpdate();
			mRotationX = rotationX;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getRotationY()}
	 */
	public float getRotationY() {
		return mRotationY;
	}

	/**
	 * @see {@link View#setRotationY(float)}
	 */
	public void setRotationY(float rotationY) {
		if (mRotationY != rotationY) {
			prepareForUpdate();
			mRotationY = rotationY;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getScaleX()}
	 */
	public float getScaleX() {
		return mScaleX;
	}

	/**
	 * @see {@link View#setScaleX(float)}
	 */
	public void setScaleX(float scaleX) {
		// Scaling keeps the pivot fixed; see the offset computed in transformMatrix.
		if (mScaleX != scaleX) {
			prepareForUpdate();
			mScaleX = scaleX;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getScaleY()}
	 */
	public float getScaleY() {
		return mScaleY;
	}

	/**
	 * @see {@link View#setScaleY(float)}
	 */
	public void setScaleY(float scaleY) {
		if (mScaleY != scaleY) {
			prepareForUpdate();
			mScaleY = scaleY;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getTranslationX()}
	 */
	public float getTranslationX() {
		return mTranslationX;
	}

	/**
	 * @see {@link View#setTranslationX(float)}
	 */
	public void setTranslationX(float translationX) {
		if (mTranslationX != translationX) {
			prepareForUpdate();
			mTranslationX = translationX;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getTranslationY()}
	 */
	public float getTranslationY() {
		return mTranslationY;
	}
	
	/**
	 * @see {@link View#setTranslationY(float)}
	 */
	public void setTranslationY(float translationY) {
		if (mTranslationY != translationY) {
			prepareForUpdate();
			mTranslationY = translationY;
			invalidateAfterUpdate();
		}
	}

	/**
	 * @see {@link View#getX()}
	 */
	public float getX() {
		View view = mView.get();
		// x is left plus translationX; 0 once the view has been collected.
		return (view==null) ? 0 : view.getLeft() + mTranslationX;
	}

	/**
	 * @see {@link View#setX(float)}
	 */
	public void setX(float x) {
		View view = mView.get();
		if(view!=null) {
			// Example: left 100 and x 130 give translationX 30.
			setTranslationX(x - view.getLeft());
		}
	}
	
	/**
	 * @see {@link View#getY()}
	 */
	public float getY() {
		View view = mView.get();
		// Same rule as getX: top plus translationY, or 0 once the view is gone.
		return (view==null) ? 0 : view.getTop() + mTranslationY;
	}

	/**
	 * @see {@link View#setY(float)}
	 */
	public void setY(float y) {
		// Example: top 40 and y 25 give translationY -15; once the view has been collected,
		// nothing changes.
		View view = mView.get();
		if(view!=null) {
			setTranslationY(y - view.getTop());
		}
	}

	/**
	 * Private, so a proxy is only made through wrap, which also records it in PROXIES.
	 */
	private AnimatorProxy(View view) {
		// Zero duration with fill-after keeps the transformation applied, so applyTransformation
		// keeps supplying the current values.
		setDuration(0);
		setFillAfter(true);

		// This replaces any animation already on the view, which is why wrap checks getAnimation
		// before reusing a proxy.
		view.setAnimation(this);
		// Weak, because the map value and the view both hold this proxy; a strong reference would
		// keep the map key alive.
		mView = new WeakReference<View>(view);
	}

	/**
	 * Used only when at least one rotation is non-zero.
	 */
	private final Camera mCamera = new Camera();

	private float mAlpha = 1.0f;	// alpha
	/**
	 * While false, transformMatrix recomputes the center pivot from the current width and height
	 * on each call, so it follows size changes.
	 */
	private boolean mHasPivot;	// has pivot
	private float mPivotX;	// pivot x
	private float mPivotY;	// pivot y
	private float mRotationZ;	// rotation
	private float mRotationX;	// rotation x
	private float mRotationY;	// rotation y
	private float mScaleX = 1.0f;	// scale x
	private float mScaleY = 1.0f;	// scale y
	private float mTranslationX;	// translation x
	private float mTranslationY;	// translation y

	private final WeakReference<View> mView;

	private final RectF mBefore = new RectF();	// bounds before a change
	private final RectF mAfter = new RectF();	// bounds after a change
	/**
	 * Overwritten on every computeRect call; its contents are only valid right after the call.
	 */
	private final Matrix mTempMatrix = new Matrix();

	// remembers the bounds before a property change
	private void prepareForUpdate() {
		View view = mView.get();
		// If the view is gone, mBefore keeps the bounds from the previous change.
		if(view!=null) {
			computeRect(mBefore, view);
		}
	}

	// invalidates the union of the old and new bounds in the parent
	private void invalidateAfterUpdate() {
		View view = mView.get();
		// Without a parent nothing is invalidated.
		if(view!=null && view.getParent()!=null) {
			RectF after = mAfter;
			computeRect(after, view);
			// The union covers both the area left and the area newly covered; floor and ceil widen
			// fractional edges to whole pixels.
			after.union(mBefore);
			((View) view.getParent()).invalidate((int) Math.floor(after.left),
					(int) Math.floor(after.top),
					(int) Math.ceil(after.right),
					(int) Math.ceil(after.bottom));
		}
	}

	private void computeRect(RectF r, View view) {
		float w = view.getWidth();
		float h = view.getHeight();
		r.set(0, 0, w, h);
		
		Matrix m = mTempMatrix;
		// The scale and translation steps in transformMatrix post-concatenate onto whatever m
		// holds, so they must start from identity.
		m.reset();
		transformMatrix(m, view);
		m.mapRect(r);
		// The matrix maps view-local coordinates; the offset moves the result into parent
		// coordinates.
		r.offset(view.getLeft(), view.getTop());
		// Keep left <= right and top <= bottom before the union.
		if (r.right < r.left) {
			float f = r.right;
			r.right = r.left;
			r.left = f;
		}
		if (r.bottom < r.top) {
			float f = r.top;
			r.top = r.bottom;
			r.bottom = f;
		}
	}

	private void transformMatrix(Matrix m, View view) {
		float w = view.getWidth();
		float h = view.getHeight();
		// Without an explicit pivot the view's center is used, e.g. a 200x100 view pivots at (100,
		// 50).
		float pX = mHasPivot ? mPivotX : w/2f;
		float pY = mHasPivot ? mPivotY : h/2f;

		float rX = mRotationX;
		float rY = mRotationY;
		float rZ = mRotationZ;
		if (rX != 0 || rY != 0 || rZ != 0) {
			Camera camera = mCamera;
			// save and restore wrap the rotations, so the camera returns to its neutral state and
			// rotations do not add up across calls.
			camera.save();
			camera.rotateX(rX);
			camera.rotateY(rY);
			camera.rotateZ(-rZ);
			// getMatrix overwrites m with the camera's rotation, so the pivot translations must
			// come after it.
			camera.getMatrix(m);
			camera.restore();
			// Move the pivot to the origin before rotating and back after, so rotation is about
			// the pivot.
			m.preTranslate(-pX, -pY);
			m.postTranslate(pX, pY);
		}

		float sX = mScaleX;
		float sY = mScaleY;
		// Skipped when both factors are 1, which leaves the matrix unchanged for unscaled views.
		if (sX != 1.0f || sY != 1.0f) {
			m.postScale(sX, sY);
			// Keeps the pivot fixed while scaling: w 100, pX 50, sX 2 gives -50, so point 50 maps
			// to 100 - 50 = 50.
			float sPX = -(pX / w) * ((w * sX) - w);
			float sPY = -(pY / h) * ((h * sY) - h);
			m.postTranslate(sPX, sPY);
		}
		// Translation comes last, so it is neither rotated nor scaled.
		m.postTranslate(mTranslationX, mTranslationY);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		View view = mView.get();
		if(view!=null) {
			// Runs for every frame; nothing is set once the view is gone.
			t.setAlpha(mAlpha);
			// Writes straight into the Transformation's own matrix.
			transformMatrix(t.getMatrix(), view);
		}
	}
}
