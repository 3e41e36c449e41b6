/*
 * Serializes the item map of the AUDIO_CACHE extra into the private file FILENAME, then broadcasts
 * SAVED, or ERROR on an I/O failure, with FILENAME in the default category; AudioCacheLoader reads
 * this format back.
 */
package com.Ha.Qur;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes every item of the AUDIO_CACHE it is given to the app's private file FILENAME. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.Ha.Qur.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			// The bare HashMap is written, not the AudioCacheMap, since the loader casts what it
			// reads to that map type.
			out.writeObject(cache.items);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.Ha.Qur.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.Ha.Qur.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
