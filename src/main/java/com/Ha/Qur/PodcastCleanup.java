package com.Ha.Qur;

import android.content.Context;

import java.io.File;

/** Clears what the chosen play mode no longer needs. */
final class PodcastCleanup {

	/** With STREAM chosen, deletes the downloaded audio files in the audio cache's folder. */
	static void cleanUp(Context context) {
		if (PodcastPreferences.getDefaultPlayMode(context) == PlayMode.STREAM) {
			File[] files = new File(AudioCacheMap.EMPTY.getCachePath()).listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
}
