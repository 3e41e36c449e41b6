package com.Ha.Qur;

import com.actionbarsherlock.app.ActionBar;

/** Sets up ActionBarSherlock's action bar. */
final class ActionBarHelper {

	/** Whether the action bar shows the home icon, and whether home shows as up. */
	static void setHomeDisplay(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}
}
