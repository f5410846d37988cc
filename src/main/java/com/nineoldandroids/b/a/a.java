package com.nineoldandroids.b.a;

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
public final class a extends Animation {

	/**
	 * {@code true} if honeycomb animations are not available on this platform.
	 */
	public static final boolean a = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB /*3.0*/;

	/**
	 * Obtain a proxy to animate a view.
	 */
	public static a a(View view) {
		a proxy = b.get(view);
		// The proxy is reused only while it is still the view's current animation; if another
		// animation replaced it, a new proxy is made and installed, starting again from default
		// values.
		if (proxy == null || proxy != view.getAnimation()) {
			proxy = new a(view);
			b.put(view, proxy);
		}
		return proxy;
	}

	// proxies by view
	private static final WeakHashMap<View, a> b = new WeakHashMap<View, a>();

	/**
	 * @see {@link View#getAlpha()}
	 */
	public float a() {
		return f;
	}

	/**
	 * @see {@link View#setAlpha(float)}
	 */
	public void a(float alpha) {
		// Alpha does not move the bounds, so invalidating the view itself is enough; unchanged
		// values cause no redraw.
		if(f != alpha) {
			f = alpha;
			View view = c.get();
			if(view!=null) {
				view.invalidate();
			}
		}
	}
	
	/**
	 * @see {@link View#setPivotX(float)}
	 */
	public void b(float pivotX) {
		// The first pivot call always runs, even for the default 0, because it switches from the
		// center pivot to an explicit one; e is never reset.
		if (!e || g != pivotX) {
			k();
			e = true;
			g = pivotX;
			l();
		}
	}

	/**
	 * @see {@link View#setPivotY(float)}
	 */
	public void c(float pivotY) {
		if (!e || h != pivotY) {
			k();
			e = true;
			h = pivotY;
			l();
		}
	}
	
	/**
	 * @see {@link View#getRotation()}
	 */
	public float b() {
		return k;
	}

	/**
	 * @see {@link View#setRotation(float)}
	 */
	public void d(float rotation) {
		if (k != rotation) {
			// k() must run before the field changes and l() after it, so the old and new bounds
			// are both redrawn.
			k();
			k = rotation;
			l();
		}
	}

	/**
	 * @see {@link View#getRotationX()}
	 */
	public float c() {
		return i;
	}

	/**
	 * @see {@link View#setRotationX(float)}
	 */
	public void e(float rotationX) {
		if (i != rotationX) {
			k();
			i = rotationX;
			l();
		}
	}

	/**
	 * @see {@link View#getRotationY()}
	 */
	public float d() {
		return j;
	}

	/**
	 * @see {@link View#setRotationY(float)}
	 */
	public void f(float rotationY) {
		if (j != rotationY) {
			k();
			j = rotationY;
			l();
		}
	}

	/**
	 * @see {@link View#getScaleX()}
	 */
	public float e() {
		return l;
	}

	/**
	 * @see {@link View#setScaleX(float)}
	 */
	public void g(float scaleX) {
		if (l != scaleX) {
			k();
			l = scaleX;
			l();
		}
	}

	/**
	 * @see {@link View#getScaleY()}
	 */
	public float f() {
		return m;
	}

	/**
	 * @see {@link View#setScaleY(float)}
	 */
	public void h(float scaleY) {
		if (m != scaleY) {
			k();
			m = scaleY;
			l();
		}
	}

	/**
	 * @see {@link View#getTranslationX()}
	 */
	public float g() {
		return n;
	}

	/**
	 * @see {@link View#setTranslationX(float)}
	 */
	public void i(float translationX) {
		if (n != translationX) {
			k();
			n = translationX;
			l();
		}
	}

	/**
	 * @see {@link View#getTranslationY()}
	 */
	public float h() {
		return o;
	}
	
	/**
	 * @see {@link View#setTranslationY(float)}
	 */
	public void j(float translationY) {
		if (o != translationY) {
			k();
			o = translationY;
			l();
		}
	}

	/**
	 * @see {@link View#getX()}
	 */
	public float i() {
		View view = c.get();
		// x is left plus translationX; 0 once the view has been collected.
		return (view==null) ? 0 : view.getLeft() + n;
	}

	/**
	 * @see {@link View#setX(float)}
	 */
	public void k(float x) {
		View view = c.get();
		if(view!=null) {
			// Example: left 100 and x 130 give translationX 30.
			i(x - view.getLeft());
		}
	}
	
	/**
	 * @see {@link View#getY()}
	 */
	public float j() {
		View view = c.get();
		return (view==null) ? 0 : view.getTop() + o;
	}

	/**
	 * @see {@link View#setY(float)}
	 */
	public void l(float y) {
		View view = c.get();
		if(view!=null) {
			j(y - view.getTop());
		}
	}

	private a(View view) {
		// Zero duration with fill-after keeps the transformation applied, so applyTransformation
		// keeps supplying the current values.
		setDuration(0);
		setFillAfter(true);

		view.setAnimation(this);
		// Weak, because the map value and the view both hold this proxy; a strong reference would
		// keep the map key alive.
		c = new WeakReference<View>(view);
	}

	private final Camera d = new Camera();

	private float f = 1.0f;	// alpha
	private boolean e;	// has pivot
	private float g;	// pivot x
	private float h;	// pivot y
	private float k;	// rotation
	private float i;	// rotation x
	private float j;	// rotation y
	private float l = 1.0f;	// scale x
	private float m = 1.0f;	// scale y
	private float n;	// translation x
	private float o;	// translation y

	private final WeakReference<View> c;

	private final RectF p = new RectF();	// bounds before a change
	private final RectF q = new RectF();	// bounds after a change
	private final Matrix r = new Matrix();

	// remembers the bounds before a property change
	private void k() {
		View view = (View) c.get();
		if(view!=null) {
			a(p, view);
		}
	}

	// invalidates the union of the old and new bounds in the parent
	private void l() {
		View view = (View) c.get();
		// Without a parent nothing is invalidated.
		if(view!=null && view.getParent()!=null) {
			RectF after = q;
			a(after, view);
			// The union covers both the area left and the area newly covered; floor and ceil widen
			// fractional edges to whole pixels.
			after.union(p);
			((View) view.getParent()).invalidate((int) Math.floor(after.left),
					(int) Math.floor(after.top),
					(int) Math.ceil(after.right),
					(int) Math.ceil(after.bottom));
		}
	}

	private void a(RectF r, View view) {
		float w = view.getWidth();
		float h = view.getHeight();
		r.set(0, 0, w, h);
		
		Matrix m = this.r;
		m.reset();
		a(m, view);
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

	private void a(Matrix m, View view) {
		float w = view.getWidth();
		float h = view.getHeight();
		// Without an explicit pivot the view's center is used, e.g. a 200x100 view pivots at (100,
		// 50).
		float pX = e ? this.g : w/2f;
		float pY = e ? this.h : h/2f;

		float rX = i;
		float rY = j;
		float rZ = k;
		if (rX != 0 || rY != 0 || rZ != 0) {
			Camera camera = this.d;
			camera.save();
			camera.rotateX(rX);
			camera.rotateY(rY);
			camera.rotateZ(-rZ);
			camera.getMatrix(m);
			camera.restore();
			// Move the pivot to the origin before rotating and back after, so rotation is about
			// the pivot.
			m.preTranslate(-pX, -pY);
			m.postTranslate(pX, pY);
		}

		float sX = l;
		float sY = this.m;
		if (sX != 1.0f || sY != 1.0f) {
			m.postScale(sX, sY);
			// Keeps the pivot fixed while scaling: w 100, pX 50, sX 2 gives -50, so point 50 maps
			// to 100 - 50 = 50.
			float sPX = -(pX / w) * ((w * sX) - w);
			float sPY = -(pY / h) * ((h * sY) - h);
			m.postTranslate(sPX, sPY);
		}
		// Translation comes last, so it is neither rotated nor scaled.
		m.postTranslate(n, o);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		View view = c.get();
		if(view!=null) {
			// Runs for every frame; nothing is set once the view is gone.
			t.setAlpha(f);
			a(t.getMatrix(), view);
		}
	}
}
