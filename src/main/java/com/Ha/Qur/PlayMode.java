package com.Ha.Qur;

/** How the app plays audio by default. */
public enum PlayMode {
	/** Plays the audio from the network; downloaded files are not kept. */
	STREAM,
	/** Downloads the audio into the audio cache before it plays. */
	DOWNLOAD
}
