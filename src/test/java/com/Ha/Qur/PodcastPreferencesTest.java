/*
 * Tests the podcast settings screen under Robolectric: the play mode list shows its current choice
 * in its summary, and the stored choice decides whether stopping the screen deletes cached audio.
 * Before each test, external storage is reported as mounted and one empty file is placed in the
 * cache folder. Each test then builds the screen, optionally changes the play mode, pauses and
 * stops it, and checks whether that file still exists.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/**
	 * An empty file in the audio cache folder whose survival shows whether stopping the screen
	 * cleared the cache.
	 */
	private File downloaded;

	@Before public void setUp() throws Exception {
		// The cache folder lives on external storage, so the state is set to mounted before the
		// folder is made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(AudioCacheMap.EMPTY.getCachePath());
		// mkdirs returns false if the folder already exists, so this assert also requires each
		// test to start without the folder.
		assertTrue(folder.mkdirs());
		downloaded = new File(folder, "talk.mp3");
		assertTrue(downloaded.createNewFile());
	}

	@Test public void theScreenShowsTheChosenPlayModeAndStreamingCleansUp() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences screen = controller.get();
		assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		// With nothing stored, both the summary label and the default mode read as streaming.
		assertEquals("Stream", playMode.getSummary());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// Pausing and then stopping the screen while in stream mode leaves the cached file
		// deleted.
		controller.pause().stop();
		assertFalse(downloaded.exists());
	}

	@Test public void aDownloadModeShowsInTheSummaryAndKeepsTheFiles() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences screen = controller.get();
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		// Setting the list value also changes the summary label and the stored default that
		// getDefaultPlayMode reads.
		playMode.setValue("DOWNLOAD");
		assertEquals("Download before playing", playMode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		controller.pause().stop();
		// In download mode the same pause and stop keep the cached file.
		assertTrue(downloaded.exists());
	}

	@Test public void streamIsTheDefaultWhenNothingWasChosen() {
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		// Writing "DOWNLOAD" straight into the default shared preferences, with no screen
		// involved, is enough to change the result.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
	}
}
