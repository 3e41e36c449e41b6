package com.Ha.Qur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts from the AudioCacheSaver Service */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    /**
     * Receives results from AudioCacheSaver. Each of its three outcomes also drives the deferred
     * load requested by switchCache.
     */
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.Ha.Qur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String savedFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            // Replies whose file is not the one being saved are ignored, so an old save cannot
            // trigger the pending load.
            if ((savedFile != null) && savedFile.equals(service.savingFile)) {
                service.broadcastSaved(savedFile);
                // After the saver is done, load the new cache file
                service.saving = false;
                service.savingFile = "";
                // Load the pending file if a load has been requested
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.Ha.Qur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((cacheFile != null) && cacheFile.equals(service.savingFile)) {
                // A cancelled save still goes on to the pending load, so a switch never waits on a
                // save that will not finish.
                service.broadcastCancelled(cacheFile);
                service.saving = false;
                service.savingFile = "";
                // Load the pending file if a load has been requested
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
		} else if ("com.Ha.Qur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		    String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((cacheFile != null) && cacheFile.equals(service.savingFile)) {
                service.broadcastError();
                // Even if there's an error, there may be a pending file load request
                service.saving = false;
                service.savingFile = "";
                // Load the pending file if a load has been requested
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
		}
    }
}
