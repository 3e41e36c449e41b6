/*
 * Tests SoundboardService driven by start intents the way Android delivers them. Two media sources
 * are registered with Robolectric's MediaPlayer shadow: a 60-second song and an endless live
 * stream. load and send start the service with an intent and then idle the main looper, so that
 * player callbacks have run before the asserts. Notification id 1 is the playing notification and
 * id 2 the paused one. The asserts read the playback and focus state, the shadow player's
 * position, the notifications, released audio focus and whether the service stopped itself.
 */
package com.Ha.Qur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService as Android starts it; Robolectric's MediaPlayer plays the media described to it. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

	/**
	 * These URLs only key the fake media info; no request is made to them.
	 */
	private static final String SONG = "http://127.0.0.1/song.mp3";
	private static final String STREAM = "http://127.0.0.1/live";

	private final Application context = RuntimeEnvironment.getApplication();
	private ServiceController<SoundboardService> controller;
	private SoundboardService service;

	@Before public void setUp() {
		// A MediaInfo of (60000, 0) is a 60000 ms duration with no preparation delay, so load
		// finishes preparing within one idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(60000, 0));
		// A duration of -1 makes this source have no known length.
		MediaInfo stream = new MediaInfo(-1, 0);
		// A live stream has no end: Robolectric's player completes only after its last event.
		stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), stream);
		// Only create runs here; each test's first start command comes from load.
		controller = Robolectric.buildService(SoundboardService.class).create();
		service = controller.get();
	}

	@Test public void urlLoadsAndPlaysWithAPlayingNotification() {
		load(SONG);
		assertEquals(PlaybackState.Playing, service.playbackState);
		assertTrue(service.player.mediaPlayer.isPlaying());
		// The notification text is the EXTRA_TITLE passed by load followed by the state in
		// brackets.
		assertEquals("Morning (playing)", text(notification(1)));
		// Binding returns a SoundboardBinder that hands back this same service instance.
		SoundboardBinder binder = (SoundboardBinder) service.onBind(new Intent(context, SoundboardService.class));
		assertSame(service, binder.getService());
	}

	@Test public void pauseThenPlayResumesAndPlayWhilePlayingRestarts() {
		load(SONG);
		// Pausing swaps notification 1 for notification 2, which shows the paused text.
		send(SoundboardService.ActionPause);
		assertEquals(PlaybackState.Paused, service.playbackState);
		assertEquals("Morning (paused)", text(notification(2)));
		assertNull(notification(1));

		// Play from paused resumes, and the paused notification is removed.
		send(SoundboardService.ActionPlay);
		assertEquals(PlaybackState.Playing, service.playbackState);
		assertTrue(service.player.mediaPlayer.isPlaying());
		assertNull(notification(2));

		// Five seconds of playing moves the position to 5000. A further Play while already playing
		// restarts the song at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(SoundboardService.ActionPlay);
		assertEquals(0, service.player.mediaPlayer.getCurrentPosition());
	}

	@Test public void pauseIfPlayingAndPlayIfPausedActOnlyInTheirState() {
		load(SONG);
		// After five seconds of playing, PlayPaused does nothing, so the position stays 5000
		// instead of restarting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(SoundboardService.ActionPlayPaused);
		assertEquals(5000, service.player.mediaPlayer.getCurrentPosition());

		// The first PausePlaying pauses; the second finds the service already paused and leaves it
		// so.
		send(SoundboardService.ActionPausePlaying);
		assertEquals(PlaybackState.Paused, service.playbackState);
		send(SoundboardService.ActionPausePlaying);
		assertEquals(PlaybackState.Paused, service.playbackState);
		send(SoundboardService.ActionPlayPaused);
		assertEquals(PlaybackState.Playing, service.playbackState);
	}

	@Test public void skipAndRewindSeekOnlyWhereThePlayerCan() {
		load(SONG);
		// Two skips from 0 land on 20000, so each skip moves 10000 ms ahead, and the rewind moves
		// 10000 ms back.
		send(SoundboardService.ActionSkip);
		send(SoundboardService.ActionSkip);
		assertEquals(20000, service.player.mediaPlayer.getCurrentPosition());
		send(SoundboardService.ActionRewind);
		assertEquals(10000, service.player.mediaPlayer.getCurrentPosition());

		// On the stream, skip, rewind and play each leave the raw position at 5000, so none of
		// them seeks. getCurrentPositionRaw reads the stored position without the time-based
		// advance.
		load(STREAM);
		shadowOf(service.player.mediaPlayer).setCurrentPosition(5000);
		for (String action : new String[] { SoundboardService.ActionSkip, SoundboardService.ActionRewind, SoundboardService.ActionPlay }) {
			send(action);
			// The action doubles as the assert message, naming the action whose position changed.
			assertEquals(action, 5000, shadowOf(service.player.mediaPlayer).getCurrentPositionRaw());
		}
	}

	@Test public void stopReleasesEverythingAndStopsTheService() {
		load(SONG);
		// The shadow is taken before stopping, since the stop leaves service.player null.
		ShadowMediaPlayer player = shadowOf(service.player.mediaPlayer);
		send(SoundboardService.ActionStop);
		// END is the shadow's state after release, so the player was released, not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertNull(service.player);
		assertEquals(0, shadowOf(notificationManager()).size());
		assertSame(service.focusHelper, audioManager().getLastAbandonedAudioFocusListener());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test public void aSongThatPlaysToItsEndStopsAndANewUrlPlays() {
		load(SONG);
		ShadowMediaPlayer player = shadowOf(service.player.mediaPlayer);
		// Idling 61 s runs past the 60000 ms duration, so the completion path runs. It ends in the
		// same released, stopped and self-stopped state as ActionStop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(PlaybackState.Stopped, service.playbackState);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertEquals(0, shadowOf(notificationManager()).size());
		assertSame(service.focusHelper, audioManager().getLastAbandonedAudioFocusListener());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A new URL after the self-stop still plays, so the service builds a fresh player.
		load(SONG);
		assertTrue(service.player.mediaPlayer.isPlaying());
	}

	@Test public void refusedFocusKeepsTheSoundFromStartingUntilGranted() {
		// With the focus request refused, the song loads but stays paused and silent.
		audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		load(SONG);
		assertEquals(PlaybackState.Paused, service.playbackState);
		assertEquals(false, service.player.mediaPlayer.isPlaying());

		// Only the next request is granted, so this Play gains focus and starts the sound.
		audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		send(SoundboardService.ActionPlay);
		assertEquals(FocusState.Focused, service.focusState);
		assertTrue(service.player.mediaPlayer.isPlaying());

		// A full focus loss reported to the helper pauses playback.
		service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(PlaybackState.Paused, service.playbackState);
	}

	@Test public void aPlayerErrorStopsPlayback() {
		load(SONG);
		// Firing the error listener with what 1 and extra 0 releases the player, sets Stopped and
		// stops the service.
		shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
		assertNull(service.player);
		assertEquals(PlaybackState.Stopped, service.playbackState);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test public void notificationButtonsSendTheServiceItsActions() {
		load(SONG);
		Notification.Action[] buttons = notification(1).actions;
		// The notification buttons must appear in this order: rewind, play, pause, skip, stop.
		String[] expected = { service.getRewindAction(), service.getPlayAction(), service.getPauseAction(), service.getSkipAction(), service.getStopAction() };
		assertEquals(expected.length, buttons.length);
		for (int i = 0; i < expected.length; i++) {
			// Each button's PendingIntent holds an intent with the matching action, addressed to
			// SoundboardService by class name.
			Intent sent = shadowOf(buttons[i].actionIntent).getSavedIntent();
			assertEquals(expected[i], sent.getAction());
			assertEquals(SoundboardService.class.getName(), sent.getComponent().getClassName());
		}
	}

	private void load(String url) {
		// The URL goes in as the intent's data and "Morning" as its title, which the notification
		// text then shows.
		Intent intent = new Intent(SoundboardService.ActionUrl, Uri.parse(url)).putExtra(AudioService.EXTRA_TITLE, "Morning");
		controller.withIntent(intent).startCommand(0, 1);
		// Idling the main looper runs the prepare and start callbacks that the intent set off.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		controller.withIntent(new Intent(action)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowAudioManager audioManager() {
		return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
	}

	private Notification notification(int id) {
		// Returns null when no notification with that id is showing.
		return shadowOf(notificationManager()).getNotification(id);
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into the string "null" instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
