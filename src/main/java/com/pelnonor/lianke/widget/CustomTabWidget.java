/*
 * Builds a horizontal row of equal-width segmented buttons from a title array and keeps one of
 * them marked as chosen. The constructor reads colours, stroke, corner radius, text style and
 * padding from XML attributes and builds six state-list backgrounds: left, right and centre, each
 * in an "On" and an "Off" variant. addTabs picks among them by position, and selectButton swaps
 * the old and new buttons' backgrounds when the choice moves, so the chosen button wears an "Off"
 * background and the others an "On" one. Clicks go through one shared listener that reads each
 * button's index from its tag, updates selectedIndex and then notifies the OnTabChangeListener.
 */
package com.pelnonor.lianke.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnonor.lianke.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTabWidget extends LinearLayout {
	private OnTabChangeListener changeListener;
	private int colorOnStart;
	private int colorOnEnd;
	private int colorOffStart;
	private int colorOffEnd;
	private int colorSelectStart;
	private int colorSelectEnd;
	private int strokeColor;
	private int strokeWidth;
	private int cornerRadius;
	private int textAppearance;
	private int paddingTop;
	private int paddingBottom;
	/**
	 * Index of the button currently wearing an "Off" background; it starts at 0 to match the
	 * styling addTabs gives the first button, and only selectButton changes it.
	 */
	private int selectedIndex = 0;
	/**
	 * Backgrounds per edge position: "On" lists go on unchosen buttons and "Off" lists on the
	 * chosen one, and in both a pressed or focused button shows the selected gradient.
	 */
	private StateListDrawable leftBgOn;
	private StateListDrawable rightBgOn;
	private StateListDrawable centerBgOn;
	private StateListDrawable leftBgOff;
	private StateListDrawable rightBgOff;
	private StateListDrawable centerBgOff;

	/**
	 * Shared by every button, which is identified by the Integer tag set in addTabs. Clicking the
	 * already chosen button does nothing, and because selectButton updates selectedIndex first,
	 * the listener receives the new index.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Button btnNext = (Button) v;
			int btnNextIndex = (Integer) btnNext.getTag();
			if (btnNextIndex != selectedIndex) {
				selectButton(selectedIndex, btnNextIndex);
				if (changeListener != null) {
					changeListener.onTabChanged(selectedIndex);
				}
			}
		}
	};

	public CustomTabWidget(Context context) {
		super(context);
	}

	public CustomTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The dimension defaults below are raw pixels, since getDimensionPixelSize returns its
		// default value without conversion.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTabWidget, 0, 0);
		// 读取设置
		colorOnStart = ta.getColor(R.styleable.CustomTabWidget_gradientColorOnStart, 0xff0000);
		colorOnEnd = ta.getColor(R.styleable.CustomTabWidget_gradientColorOnEnd, 0xff0000);
		colorOffStart = ta.getColor(R.styleable.CustomTabWidget_gradientColorOffStart, 0xff0000);
		colorOffEnd = ta.getColor(R.styleable.CustomTabWidget_gradientColorOffEnd, 0xff0000);
		colorSelectStart = ta.getColor(R.styleable.CustomTabWidget_gradientColorSelectedStart, 0xff0000);
		colorSelectEnd = ta.getColor(R.styleable.CustomTabWidget_gradientColorSelectedEnd, 0xff0000);
		strokeColor = ta.getColor(R.styleable.CustomTabWidget_strokeColor, 0xff0000);
		strokeWidth = ta.getDimensionPixelSize(R.styleable.CustomTabWidget_strokeWidth, 1);
		cornerRadius = ta.getDimensionPixelSize(R.styleable.CustomTabWidget_cornerRadius, 4);
		// -1 marks that no text style was given, so addTabs then skips setTextAppearance.
		textAppearance = ta.getResourceId(R.styleable.CustomTabWidget_btnTextStyle, -1);
		
		paddingTop = ta.getDimensionPixelSize(R.styleable.CustomTabWidget_btnPaddingTop, 7);
		paddingBottom = ta.getDimensionPixelSize(R.styleable.CustomTabWidget_btnPaddingBottom, 7);
		ta.recycle();
		initBackgrounds(colorOnStart, colorOnEnd,
				colorOffStart, colorOffEnd,
				colorSelectStart, colorSelectEnd,
				cornerRadius, strokeColor, strokeWidth);
	}

	public void removeAllTabs() {
		removeAllViews();
	}
	
	/**
	 * Appends one button per title and does not clear earlier ones; removeAllTabs does that. With
	 * more than one title the first button gets the left "Off" background to match selectedIndex
	 * 0, the last gets the right "On" one and any middle button the centre "On" one; for example,
	 * three titles give Off-left, On-centre, On-right.
	 */
	public void addTabs(String[] titles) {
		for (int i = 0; i < titles.length; i++) {
			Button button = new Button(getContext());
			button.setText(titles[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(clickListener);
			if (textAppearance != -1)
				button.setTextAppearance(getContext(), textAppearance);

			// A one-element array leaves the loop here, before the button is styled or added to
			// the layout.
			if (titles.length == 1) {
				break;
			} else if (titles.length == 2) {
				if (i == 0) {
					button.setBackgroundDrawable(leftBgOff);
				} else {
					button.setBackgroundDrawable(rightBgOn);
				}
			} else {
				if (i == 0) {
					button.setBackgroundDrawable(leftBgOff);
				} else if (i == titles.length - 1) {
					button.setBackgroundDrawable(rightBgOn);
				} else {
					button.setBackgroundDrawable(centerBgOn);
				}
			}
			// Zero width with weight 1 makes all buttons share the row width equally.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			addView(button, llp);
			// Padding is set after the background, with zero sides, because assigning a background
			// can replace the view's padding with the drawable's.
			button.setPadding(0, paddingTop, 0, paddingBottom);
		}
	}

	/**
	 * Makes nine gradients (three colour pairs times three corner shapes) and wires them into the
	 * six StateListDrawable fields.
	 */
	private void initBackgrounds(int colorOnStart, int colorOnEnd, int colorOffStart, int colorOffEnd, int colorSelectStart, int colorSelectEnd, int cornerRadius,
			int strokeColor, int strokeWidth) {
		// setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
		// the left piece rounds only its left corners, the right piece only its right ones, and
		// centre pieces stay square.
		float[] radiiLeft = { cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius };
		float[] radiiRight = { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0 };
		float[] radiiCenter = { 0, 0, 0, 0, 0, 0, 0, 0 };

		GradientDrawable leftOn = createGradient(colorOnStart, colorOnEnd, strokeWidth, strokeColor);
		leftOn.setCornerRadii(radiiLeft);
		GradientDrawable leftOff = createGradient(colorOffStart, colorOffEnd, strokeWidth, strokeColor);
		leftOff.setCornerRadii(radiiLeft);
		GradientDrawable leftSelected = createGradient(colorSelectStart, colorSelectEnd, strokeWidth, strokeColor);
		leftSelected.setCornerRadii(radiiLeft);
		
		GradientDrawable rightOn = createGradient(colorOnStart, colorOnEnd, strokeWidth, strokeColor);
		rightOn.setCornerRadii(radiiRight);
		GradientDrawable rightOff = createGradient(colorOffStart, colorOffEnd, strokeWidth, strokeColor);
		rightOff.setCornerRadii(radiiRight);
		GradientDrawable rightSelected = createGradient(colorSelectStart, colorSelectEnd, strokeWidth, strokeColor);
		rightSelected.setCornerRadii(radiiRight);
		
		GradientDrawable centerOn = createGradient(colorOnStart, colorOnEnd, strokeWidth, strokeColor);
		centerOn.setCornerRadii(radiiCenter);
		GradientDrawable centerOff = createGradient(colorOffStart, colorOffEnd, strokeWidth, strokeColor);
		centerOff.setCornerRadii(radiiCenter);
		GradientDrawable centerSelected = createGradient(colorSelectStart, colorSelectEnd, strokeWidth, strokeColor);
		centerSelected.setCornerRadii(radiiCenter);

		List<int[]> onStates = getOnStateSets();
		List<int[]> offStates = getOffStateSets();

		leftBgOn = new StateListDrawable();
		rightBgOn = new StateListDrawable();
		centerBgOn = new StateListDrawable();
		leftBgOff = new StateListDrawable();
		rightBgOff = new StateListDrawable();
		centerBgOff = new StateListDrawable();

		// These entries are added first because a StateListDrawable uses the first entry whose
		// states all match, so a pressed or focused button shows the selected gradient before the
		// enabled-only entries are reached.
		for (int[] it : onStates) {
			leftBgOn.addState(it, leftSelected);
			rightBgOn.addState(it, rightSelected);
			centerBgOn.addState(it, centerSelected);
			leftBgOff.addState(it, leftSelected);
			rightBgOff.addState(it, rightSelected);
			centerBgOff.addState(it, centerSelected);
		}
		// Only here do the "On" and "Off" lists differ: an enabled, unpressed button shows the
		// colorOn gradient in an "On" list and the colorOff gradient in an "Off" list.
		for (int[] it : offStates) {
			leftBgOn.addState(it, leftOn);
			rightBgOn.addState(it, rightOn);
			centerBgOn.addState(it, centerOn);
			leftBgOff.addState(it, leftOff);
			rightBgOff.addState(it, rightOff);
			centerBgOff.addState(it, centerOff);
		}
	}

	/**
	 * Any of these three sets (focused and enabled, focused with selected and enabled, or pressed)
	 * maps to the selected gradient.
	 */
	private List<int[]> getOnStateSets() {
		List<int[]> res = new ArrayList<int[]>();
		res.add(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled });
		res.add(new int[] { android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_enabled });
		res.add(new int[] { android.R.attr.state_pressed });
		return res;
	}

	/**
	 * Consulted only when none of the focused or pressed sets matched.
	 */
	private List<int[]> getOffStateSets() {
		List<int[]> res = new ArrayList<int[]>();
		res.add(new int[] { android.R.attr.state_enabled });
		res.add(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled });
		return res;
	}

	/**
	 * Vertical two-colour rectangle with the shared stroke; the caller sets the corners.
	 */
	private GradientDrawable createGradient(int colorStart, int colorEnd, int strokeWidth, int strokeColor) {
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorStart, colorEnd });
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setStroke(strokeWidth, strokeColor);
		return gd;
	}

	/**
	 * Gives the previous button an "On" background and the next one an "Off" background, choosing
	 * left, centre or right by position; with fewer than three children, index 0 is left and any
	 * other index is right. Both indices must be existing child positions. If they are equal the
	 * button ends on "Off", since that assignment runs last.
	 */
	private void selectButton(int btnLastIndex, int btnNextIndex) {
		int count = getChildCount();
		Button btnLast = (Button) getChildAt(btnLastIndex);
		Button btnNext = (Button) getChildAt(btnNextIndex);
		if (count < 3) {
			if (btnLastIndex == 0) {
				btnLast.setBackgroundDrawable(leftBgOn);
			} else {
				btnLast.setBackgroundDrawable(rightBgOn);
			}

			if (btnNextIndex == 0) {
				btnNext.setBackgroundDrawable(leftBgOff);
			} else {
				btnNext.setBackgroundDrawable(rightBgOff);
			}
		} else {
			if (btnLastIndex == 0) {
				btnLast.setBackgroundDrawable(leftBgOn);
			} else if (btnLastIndex == count - 1) {
				btnLast.setBackgroundDrawable(rightBgOn);
			} else {
				btnLast.setBackgroundDrawable(centerBgOn);
			}

			if (btnNextIndex == 0) {
				btnNext.setBackgroundDrawable(leftBgOff);
			} else if (btnNextIndex == count - 1) {
				btnNext.setBackgroundDrawable(rightBgOff);
			} else {
				btnNext.setBackgroundDrawable(centerBgOff);
			}
		}
		// Reapplied because the background swaps above can change the padding.
		btnLast.setPadding(0, paddingTop, 0, paddingBottom);
		btnNext.setPadding(0, paddingTop, 0, paddingBottom);
		selectedIndex = btnNextIndex;
	}

	public int getSelectedButtonIndex() {
		return selectedIndex;
	}

	/**
	 * Restyles without calling the OnTabChangeListener, unlike a click.
	 */
	public void setSelectedButtonIndex(int index) {
		selectButton(selectedIndex, index);
	}

	public void setOnChangeListener(OnTabChangeListener listener) {
		this.changeListener = listener;
	}

	/**
	 * Tab变化的listener
	 */
	public interface OnTabChangeListener {
		void onTabChanged(int index);
	}
}
