package com.Ha.Qur;

/** Told of every status change of an item of the audio cache. */
interface CacheListener {

	void onStatusChanged(String fromUri, CacheStatus status);
}
