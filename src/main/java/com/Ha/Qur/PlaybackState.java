package com.Ha.Qur;

/** Where the playback of an AudioService stands. */
enum PlaybackState {
	Stopped,
	Preparing,
	Playing,
	Paused
}
