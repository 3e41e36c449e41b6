package com.Ha.Qur;

import android.content.Context;
import android.media.AudioManager;

/** Requests and gives up the audio focus for an AudioService; losing the focus pauses it. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Whether the focus was granted. */
	boolean requestAudioFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonAudioFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.focusState = FocusState.NoFocus;
			service.pause(true);
		}
	}
}
