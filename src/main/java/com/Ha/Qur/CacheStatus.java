package com.Ha.Qur;

/** Where an item of the audio cache stands. */
enum CacheStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY
}
