package com.Ha.Qur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts from the AudioCacheLoader Service */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * Receives results from AudioCacheLoader for the service it was created with.
     */
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.Ha.Qur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loadedFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            // Only the reply for the file currently loading is used. Replies for earlier or
            // superseded loads are ignored, so they cannot replace the cache.
            if ((loadedFile != null) && loadedFile.equals(service.loadingFile)) {
                service.loadedFile = loadedFile;
                // Take the loaded cache
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.Ha.Qur.extra.AUDIO_CACHE");
                if (loadedFile.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                service.cache.setListener(new LoadedCacheEventForwarder(this));
                service.broadcastLoaded(loadedFile);
                // Loading state is cleared last, after the new cache is in place and LOADED has
                // been broadcast.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.Ha.Qur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((cacheFile != null) && cacheFile.equals(service.loadingFile)) {
                service.broadcastCancelled(cacheFile);
                service.loading = false;
                service.loadingFile = "";
            }
		} else if ("com.Ha.Qur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((cacheFile != null) && cacheFile.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
		}
    }
}
