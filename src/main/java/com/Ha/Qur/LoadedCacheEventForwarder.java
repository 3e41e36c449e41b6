package com.Ha.Qur;

/** Forwards the events of a cache that AudioCacheLoader loaded to the receiver's service. */
class LoadedCacheEventForwarder extends CacheEventForwarder {

	LoadedCacheEventForwarder(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
