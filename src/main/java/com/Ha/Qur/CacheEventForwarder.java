package com.Ha.Qur;

/** Passes the status changes of a cache on to the service: its broadcast and its listener. */
class CacheEventForwarder implements CacheListener {

	final AudioCacheService service;

	CacheEventForwarder(AudioCacheService service) {
		this.service = service;
	}

	@Override public void onStatusChanged(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChanged(fromUri, status);
		}
	}
}
