package com.Ha.Qur;

/** Told when a share history's list of activities, or the chosen activity, changes. */
interface OnChangedCallback {

	void onChosenActivityChanged();

	void onDataSetChanged();
}
