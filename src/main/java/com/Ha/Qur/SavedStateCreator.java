/*
 * Implements Parcelable.Creator for SlidingPanel.SavedState, building each state through its
 * two-argument constructor and creating typed arrays of the requested length.
 */
package com.Ha.Qur;

import android.os.Parcel;
import android.os.Parcelable;

/** Re-creates a SlidingPanel.SavedState from a parcel. */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	@Override public SlidingPanel.SavedState createFromParcel(Parcel in) {
		return new SlidingPanel.SavedState(in, (byte) 0);
	}

	@Override public SlidingPanel.SavedState[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
