package com.Ha.Qur;

import android.media.MediaPlayer;

/** The MediaPlayer of an AudioService, and what its loaded media allow. */
class AudioPlayer {

	final MediaPlayer mediaPlayer;

	AudioPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	/** Seeking needs media of a known length; a live stream has none. */
	boolean supports(PlayerAction action) {
		return action == PlayerAction.SEEK_TO && mediaPlayer.getDuration() > 0;
	}

	void seekTo(int positionMillisecs) {
		mediaPlayer.seekTo(positionMillisecs);
	}
}
