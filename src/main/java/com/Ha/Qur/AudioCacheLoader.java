package com.Ha.Qur;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, into an AudioCacheMap and
 * answers LOADED with it as AUDIO_CACHE; a missing or unreadable file answers ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
		Intent reply = new Intent("com.Ha.Qur.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			AudioCacheMap cache = new AudioCacheMap();
			cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
			reply.putExtra("com.Ha.Qur.extra.AUDIO_CACHE", cache);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			reply.setAction("com.Ha.Qur.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.Ha.Qur.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
