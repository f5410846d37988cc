// Stand-in for JazzyViewPager's OutlineContainer: a plain FrameLayout page wrapper.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
