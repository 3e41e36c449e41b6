package com.Ha.Qur;

/** The attribute sets that the app's views read from their layouts. */
final class Styleables {

	/** The attributes of a SlidingPanel; index 0 is its animationDuration. */
	static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
