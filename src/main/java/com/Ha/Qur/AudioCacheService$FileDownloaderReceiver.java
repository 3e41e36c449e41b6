package com.Ha.Qur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts from the FileDownloader Service */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
    /**
     * Receives FileDownloader progress and maps it onto item statuses in the current cache.
     */
    final AudioCacheService service;
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
			// Uris not in the current cache are ignored. This covers downloads that finish after a
			// cache switch replaced the map.
			if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
			    String toPath = intent.getStringExtra("com.Ha.Qur.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
				// Update the cache item's downloaded flag and status
			    String toPath = intent.getStringExtra("com.Ha.Qur.extra.TO_PATH");
				// The downloaded flag is set before the status change, so any listener fired by
				// setStatus already sees the item as downloaded.
				service.cache.setDownloaded(fromUri, true);
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.Ha.Qur.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoPlay);
			}
		} else if ("com.Ha.Qur.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
				// Download was cancelled, set item status to CANCELLED
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		} else if ("com.Ha.Qur.FileDownloader.broadcast.ERROR".equals(action)) {
		    String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
				// Download has stopped with an error, set item status to ERROR
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMsg = intent.getStringExtra("com.Ha.Qur.extra.ERROR_MESSAGE");
				if ((errorMsg != null) && (errorMsg.length() > 0)) {
					// The message goes in ERROR_MESSAGE, with the file's path in FILE.
					service.broadcastErrorMessage(intent.getStringExtra("com.Ha.Qur.extra.TO_PATH"), errorMsg);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
