package com.Ha.Qur;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen; every ListPreference on it shows its selected entry as its summary.
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/** Gets the default play mode selected by the user. */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			String playModeString = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlayMode
			// constant name; STREAM is used only when the key is absent.
			playMode = PlayMode.valueOf(playModeString);
		}
		return playMode;
	}

	/** Called when the activity is starting. */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeDisplay(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// The XML must declare a ListPreference with this key, the same one getDefaultPlayMode
		// reads, or onResume throws on null.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	/** Gets called when the activity is starting or resuming. */
	@Override protected void onResume() {
		super.onResume();

		// sets the summary of the play mode preference to the name of the selected item
		playModePreference.setSummary(playModePreference.getEntry().toString());

		// Registered on each resume so later changes keep the summaries current while the screen
		// is shown.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/** Called when the activity leaves the foreground; onResume registers the listener again. */
	@Override protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/** Called when a preference is changed. */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// updates the preference summary to reflect its value
		Preference preference = findPreference(key);
		// instanceof is false for null, so changed keys with no preference on this screen are
		// ignored.
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}
	}

	/** Called when the activity is starting. */
	@Override protected void onStart() {
		super.onStart();
	}

	/** Called when the activity is no longer visible. */
	@Override protected void onStop() {
		super.onStop();

	    // Runs each time the screen leaves view, after any setting the user just changed.
	    PodcastCleanup.cleanUp(this);
	}
}
