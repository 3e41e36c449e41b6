package com.Ha.Qur;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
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
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
		// 300 is kept when it is not set.
		animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, animationDuration);
		// The array must not be read after recycling.
		typedArray.recycle();

		// load animation
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/** Listener for the panel animation. */
	Animation.AnimationListener animationListener = new SlidingAnimationListener(this);

	static class SavedState extends View.BaseSavedState {

		int openState;

		/** Constructor called from {@link #CREATOR} */
		private SavedState(Parcel in) {
			super(in);
			// Read order must match writeToParcel: the superclass state, then openState.
			openState = in.readInt();
		}

		/**
		 * The byte only gives this a different signature so the private constructor can be reached.
		 */
		SavedState(Parcel in, byte unused) {
			this(in);
		}

		/** Writes the state to the parcel. */
		@Override public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(openState);
		}

		/** Gets the parcelable creator. */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	}
}
