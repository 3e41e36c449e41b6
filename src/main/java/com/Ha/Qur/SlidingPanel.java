package com.Ha.Qur;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel whose animation duration can be set from XML.
 */
public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean open = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// get attributes
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleables.SlidingPanel, 0, 0);
		// Index 0 is the first attribute in Styleables.SlidingPanel; 300 is kept when it is not
		// set.
		animationDuration = typedArray.getInt(0, animationDuration);
		// The array must not be read after recycling.
		typedArray.recycle();

		// load animation
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

		// debug
		String message = "SlidingPanel construct isOpen: " + open;
	}

	/** Listener for the panel animation. */
	Animation.AnimationListener animationListener = new SlidingAnimationListener(this);
}
