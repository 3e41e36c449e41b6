package com.Ha.Qur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * A service that plays one audio URL at a time with a MediaPlayer, under the audio focus, and
 * shows a notification whose buttons send it its actions. Subclasses name the actions and the
 * notification ids, and are told of playback events.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/** The title of the audio that a URL intent loads. */
	static final String EXTRA_TITLE = "com.Ha.Qur.extra.TITLE";
	private static final String CHANNEL_ID = "com.Ha.Qur.playback";
	private static final int SEEK_STEP_MILLISECS = 10000;
	private static final long PROGRESS_INTERVAL_MILLISECS = 1000;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper focusHelper;
	private String currentTitle = "";
	private String notificationText = "";
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Tells the progress every second while playing. */
	private final Runnable progressUpdate = new Runnable() {
		@Override public void run() {
			onProgressChanged(currentTitle, player.mediaPlayer.getCurrentPosition());
			handler.postDelayed(this, PROGRESS_INTERVAL_MILLISECS);
		}
	};

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackPaused();

	protected abstract void onProgressChanged(String title, long elapsedTime);

	protected abstract void onTitleChanged(String title);

	protected abstract void onPlayerReset();

	protected abstract void onPlayerError();

	abstract int getPlayingNotificationId();

	abstract int getPausedNotificationId();

	@Override public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	/** Loads the intent's URL with its title and prepares it; onPrepared follows. */
	void loadUrl(Intent intent) {
		releasePlayer();
		String title = intent.getStringExtra(EXTRA_TITLE);
		currentTitle = (title != null) ? title : "";
		onTitleChanged(currentTitle);
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		player = new AudioPlayer(mediaPlayer);
		try {
			mediaPlayer.setDataSource(intent.getDataString());
			mediaPlayer.prepareAsync();
			playbackState = PlaybackState.Preparing;
		} catch (IOException | IllegalArgumentException e) {
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/** Requests the audio focus; the subclass keeps focusState. */
	abstract void requestFocus();

	/** Resumes paused audio. */
	void play(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			setPlaybackMode(PlaybackState.Playing);
			if (playbackState == PlaybackState.Playing) {
				showState(R.string.audio_notification_playing);
			}
		}
	}

	/** Pauses playing audio, and with updateNotification shows the paused notification. */
	void pause(boolean updateNotification) {
		if (playbackState == PlaybackState.Playing) {
			setPlaybackMode(PlaybackState.Paused);
			if (updateNotification) {
				showState(R.string.audio_notification_paused);
			}
		}
	}

	/** pause acts only while playing. */
	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void skip() {
		if (player != null && player.supports(PlayerAction.SEEK_TO)) {
			MediaPlayer mediaPlayer = player.mediaPlayer;
			player.seekTo(Math.min(mediaPlayer.getCurrentPosition() + SEEK_STEP_MILLISECS, mediaPlayer.getDuration()));
		}
	}

	void rewind() {
		if (player != null && player.supports(PlayerAction.SEEK_TO)) {
			player.seekTo(Math.max(player.mediaPlayer.getCurrentPosition() - SEEK_STEP_MILLISECS, 0));
		}
	}

	/** Stops and releases the player, removes the notification, gives up the focus and stops the service. */
	void stop() {
		setPlaybackMode(PlaybackState.Stopped);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(getPlayingNotificationId());
		manager.cancel(getPausedNotificationId());
		focusHelper.abandonAudioFocus();
		focusState = FocusState.NoFocus;
		stopSelf();
	}

	/**
	 * Starts, pauses or stops the player. Playing needs the audio focus: while it is refused the
	 * audio stays paused.
	 */
	void setPlaybackMode(PlaybackState mode) {
		handler.removeCallbacks(progressUpdate);
		if (mode == PlaybackState.Playing) {
			requestFocus();
			if (focusState != FocusState.Focused) {
				playbackState = PlaybackState.Paused;
				return;
			}
			player.mediaPlayer.start();
			handler.post(progressUpdate);
		} else if (mode == PlaybackState.Paused) {
			player.mediaPlayer.pause();
			onPlaybackPaused();
		} else if (mode == PlaybackState.Stopped) {
			releasePlayer();
			onPlaybackStopped();
		}
		playbackState = mode;
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
			onPlayerReset();
		}
	}

	/** A song that has played to its end ends as on STOP. */
	@Override public void onCompletion(MediaPlayer mediaPlayer) {
		stop();
	}

	@Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		onPlayerError();
		stop();
		return true;
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	String getCurrentTitle() {
		return currentTitle;
	}

	private void showState(int stateTextId) {
		setNotificationText(getCurrentTitle() + " (" + getString(stateTextId) + ")");
		showNotification();
	}

	/**
	 * Shows the notification text under the playing id while playing, else under the paused
	 * id, in place of the other one.
	 */
	void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(notificationText);
		String[] actions = { getRewindAction(), getPlayAction(), getPauseAction(), getSkipAction(), getStopAction() };
		int[] icons = { android.R.drawable.ic_media_rew, android.R.drawable.ic_media_play, android.R.drawable.ic_media_pause,
				android.R.drawable.ic_media_ff, android.R.drawable.ic_menu_close_clear_cancel };
		String[] labels = getResources().getStringArray(R.array.audio_notification_actions);
		for (int i = 0; i < actions.length; i++) {
			Intent intent = new Intent(actions[i], null, this, getClass());
			builder.addAction(icons[i], labels[i], PendingIntent.getService(this, i, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		boolean playing = playbackState == PlaybackState.Playing;
		manager.cancel(playing ? getPausedNotificationId() : getPlayingNotificationId());
		manager.notify(playing ? getPlayingNotificationId() : getPausedNotificationId(), builder.build());
	}
}
