/*
 * Keeps the SlidingPanel passed in as panel; its three animation callbacks have empty bodies, so
 * animation start, repeat and end change nothing here.
 */
package com.Ha.Qur;

import android.view.animation.Animation;

/** Listener for the animation of a SlidingPanel. */
class SlidingAnimationListener implements Animation.AnimationListener {

	final SlidingPanel panel;

	SlidingAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override public void onAnimationStart(Animation animation) {
	}

	@Override public void onAnimationRepeat(Animation animation) {
	}

	@Override public void onAnimationEnd(Animation animation) {
	}
}
