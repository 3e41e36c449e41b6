package com.Ha.Qur;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

	int openState;

	/** Constructor called from {@link #CREATOR} */
	private SlidingPanel$SavedState(Parcel in) {
		super(in);
		// Read order must match writeToParcel: the superclass state, then openState.
		openState = in.readInt();
	}

	/**
	 * The byte only gives this a different signature so the private constructor can be reached.
	 */
	SlidingPanel$SavedState(Parcel in, byte unused) {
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
