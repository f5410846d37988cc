// Stand-in for JazzyListView's JazzyGridView: a plain GridView that stores its effect id.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class JazzyGridView extends GridView {

	private int transitionEffect;

	public JazzyGridView(Context context) {
		super(context);
	}

	public JazzyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(int effect) {
		transitionEffect = effect;
	}
}
