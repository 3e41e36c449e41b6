package com.Ha.Qur;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override public IBinder onBind(Intent intent) {
		return new SoundboardBinder(this);
	}

	@Override public final String getPlayAction() {
		return ActionPlay;
	}

	@Override public final String getPauseAction() {
		return ActionPause;
	}

	@Override public final String getStopAction() {
		return ActionStop;
	}

	@Override public final String getSkipAction() {
		return ActionSkip;
	}

	@Override public final String getRewindAction() {
		return ActionRewind;
	}

    /** Called when playback has stopped. */
	@Override protected final void onPlaybackStopped() {
	}

	/** Called when playback has paused. */
	@Override protected final void onPlaybackPaused() {
	}

	/** Called when the playback progress has changed. */
	@Override protected final void onProgressChanged(String title, long elapsedTime) {
	}

	/** Called when the title has changed. */
	@Override protected final void onTitleChanged(String title) {
	}

	/** Called when the player is reset. */
	@Override final protected void onPlayerReset() {
	}

	/** Called when an error occurred. */
	@Override final protected void onPlayerError() {
	}

	/** Gets the id of the playing notification. */
	@Override final int getPlayingNotificationId() {
		// The two notification ids differ, so the playing and paused notifications are kept apart.
		return 1;
	}

	/** Gets the id of the paused notification. */
	@Override final int getPausedNotificationId() {
		return 2;
	}

	/** Called when the MediaPlayer is ready to play the media. */
	@Override public void onPrepared(MediaPlayer mp) {
		// The state is set before the notification so its text matches playback.
		setPlaybackMode(PlaybackState.Playing);
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	/** Plays the media. */
	@Override final void play(Intent intent) {
		// A play request while already playing restarts from the beginning, but only if the player
		// can seek.
		if (this.playbackState == PlaybackState.Playing && this.player != null && this.player.supports(PlayerAction.SEEK_TO)) {
			this.player.seekTo(0);
		}
		super.play(intent);
	}

	/** Requests the audio focus. */
	@Override final void requestFocus() {
		// Focus is requested only when not held; the state changes only if the request is granted,
		// so a refused request can be retried.
		if (this.focusState != FocusState.Focused && this.focusHelper != null && this.focusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
			this.focusState = FocusState.Focused;
		}
	}

	/** Processes an incoming intent. */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			// Calling equals on the constant lets a null action fall through every branch.
			if (ActionPlay.equals(action)) {
				play(intent);
			} else if (ActionPause.equals(action)) {
				pause(true);
			} else if (ActionSkip.equals(action)) {
				skip();
			} else if (ActionStop.equals(action)) {
				stop();
			} else if (ActionRewind.equals(action)) {
				rewind();
			} else if (ActionUrl.equals(action)) {
				loadUrl(intent);
			} else if (ActionPausePlaying.equals(action)) {
				pauseIfPlaying();
			} else if (ActionPlayPaused.equals(action)) {
				playIfPaused(intent);
			}
		}
		// The service is not recreated after its process is killed unless new start requests are
		// pending.
		return START_NOT_STICKY;
	}

	/** Action to play audio. */
	final static String ActionPlay = "com.Ha.Qur.soundboard.action.PLAY";

	/** Action to pause audio. */
	final static String ActionPause = "com.Ha.Qur.soundboard.action.PAUSE";

	/** Action to stop the audio. */
	final static String ActionStop = "com.Ha.Qur.soundboard.action.STOP";

	/** Action to skip audio. */
	final static String ActionSkip = "com.Ha.Qur.soundboard.action.SKIP";

	/** Action to rewind the audio. */
	final static String ActionRewind = "com.Ha.Qur.soundboard.action.REWIND";

	/** Action to load a url. */
	final static String ActionUrl = "com.Ha.Qur.soundboard.action.URL";

	/** Action to pause playback. */
	final static String ActionPausePlaying = "com.Ha.Qur.soundboard.action.PAUSE_IF_PLAYING";

	/** Action to start playback. */
	final static String ActionPlayPaused = "com.Ha.Qur.soundboard.action.PLAY_IF_PAUSED";
}
