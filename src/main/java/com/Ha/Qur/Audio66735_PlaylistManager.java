/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared with the rest of the package. Each
 * step records its progress in the status field and, through setStatus, in private shared
 * preferences, so other components can poll it with readStatus and the is... helpers without
 * binding to the service. Results go out as broadcasts whose status extra comes from that field,
 * so the status must be set before broadcasting. A CANCEL intent is caught in onStartCommand on
 * the main thread, ahead of the queue, and flags the running loader or expander.
 */
package com.Ha.Qur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66735_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them. It is never reset, so once set, every
	 * later LOAD or EXPAND on this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Replaced by each expand, and loader by each load or save; they are kept in fields so
	 * onStartCommand and onDestroy can cancel the task in flight from another thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; it is set only after a successful load or
	 * expand, or by setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio66735_PlaylistManager() {
		super("Audio66735_PlaylistManager");
	}

	/**
	 * Returns the playlist only when it is within the age limit; every other outcome returns null
	 * with the reason left in status. A load that is cancelled without failing sets no status
	 * here, which leaves LOADING for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
		Playlist result = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to report NOT_FOUND rather than ERROR_LOADING.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The clock is read before load, so age is measured from when the request
					// started. With the default limit of 86400000 ms, a file stamped 90000000 ms
					// earlier exceeds it, becomes STALE and yields null.
					final long thisAge = timeNow - loader.timestamp;
					// a positive maximum age marks older (or future-dated) playlists as stale
					if (maxAgeMilliSeconds > 0 && (thisAge < 0 || thisAge > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// prints stack trace to logcat
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;

	}

	/**
	 * Reads the status last committed by setStatus. The stored string must be a PlaylistStatus
	 * name; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = activity
				.getSharedPreferences("com.Ha.Qur.Audio66735.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * file is written, and PLAYLIST_SAVED is broadcast only if the write did not throw.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
			}
			catch (IOException e) {
				// prints stack trace to logcat
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);

			final Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("com.Ha.Qur.Audio66735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(playlistSavedIntent);
		}
	}

	/**
	 * The field is updated first; the name is then persisted under STATUS in the same preferences
	 * file that readStatus opens.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.Ha.Qur.Audio66735.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is already current when a
				// broadcast that follows a setStatus call is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.Ha.Qur.Audio66735.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(final ContextWrapper activity) {
		return (readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than being flagged as cancelled. Only a
		// pending or running load or expand is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread, choosing a branch by action. A
	 * null intent, or an action matching none of the branches, does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();

			// load playlist filename action
			if ("com.Ha.Qur.Audio66735.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");

				// The default maximum age is 86400000 ms; a value of zero or less turns off the
				// staleness check in loadPlaylist.
				final long maxAgeMilliSeconds = intent.getLongExtra(
						"com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist resultPlaylist;
					resultPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);

					// Cancellation outranks a loaded result: the result is discarded and not
					// stored. The expander test also sees an expander left by an earlier EXPAND on
					// this instance.
					if ((cancelled) || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (resultPlaylist == null) {
						// The status extra tells the listener why nothing was loaded, such as
						// STALE or NOT_FOUND.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(
								"com.Ha.Qur.Audio66735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS",
								status.name());
						playlistNotLoadedIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
					else {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(
								"com.Ha.Qur.Audio66735.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultPlaylist;
						playlistLoadedIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistLoadedIntent);
					}
				}
			}
			// action expand playlistId
			else if ("com.Ha.Qur.Audio66735.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist retainedPlaylist = currentPlaylist;
				// The id is captured before expansion, so the failure and cancel broadcasts name
				// the playlist that was requested.
				final String retainedPlaylistId = retainedPlaylist != null ? retainedPlaylist.getId() : null;

				Playlist expandedPlaylist = null;

				if (retainedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Each extra must name a string-array resource; the four arrays are passed
					// together to the expander's withTracks.
					final int resIdForFileIdsArray = intent.getIntExtra(
							"com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdForTitleIdsArray = intent.getIntExtra(
							"com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdForDescriptionIdsArray = intent.getIntExtra(
							"com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdForTrackTypesArray = intent.getIntExtra(
							"com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns off the save here. A null filename with the
					// flag set still reaches savePlaylist, which reports ERROR_SAVING.
					boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived while this intent was queued skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, retainedPlaylist.getId());
						return;
					}
					else if (retainedPlaylist != null) {
						final Resources res = this.getResources();
						String[] fileIds = null;
						String[] titleIds = null;
						String[] descriptionIds = null;
						String[] trackTypes = null;
						if (res != null) {
							expander = new PlaylistExpander(retainedPlaylist.getId(), retainedPlaylist.getTitle());
							if (expander != null) {
								fileIds = res.getStringArray(resIdForFileIdsArray);
								titleIds = res.getStringArray(resIdForTitleIdsArray);
								descriptionIds = res.getStringArray(resIdForDescriptionIdsArray);
								trackTypes = res.getStringArray(resIdForTrackTypesArray);

								// The builder starts from the retained playlist's tracks, current
								// index, shuffle and repeat mode, then receives the resource
								// arrays before build.
								expandedPlaylist = expander.withTracks(retainedPlaylist.getTracks())
										.withCurrentTrackIndex(retainedPlaylist.getCurrentTrackIndex())
										.withShuffle(retainedPlaylist.isShuffled())
										.withRepeatMode(retainedPlaylist.getRepeatMode())
										.withTracks(fileIds, titleIds,
												descriptionIds, trackTypes).build();
							}
						}
					}

					// Checked again after build, because onStartCommand can set the flag while
					// expansion runs on this thread.
					if ((cancelled) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, retainedPlaylistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, retainedPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(
								"com.Ha.Qur.Audio66735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.getId());
						sendBroadcast(playlistExpandedIntent);
						// The save runs only after currentPlaylist has been replaced and
						// PLAYLIST_EXPANDED has been sent, so listeners see the expansion before
						// any save result.
						if (shouldSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			// save playlist filename action
			else if ("com.Ha.Qur.Audio66735.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.Ha.Qur.Audio66735.PlaylistManager.action.CANCEL".equals(action)) {
				// playlist manager's onStartCommand handles this action
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// cancel action
			if ("com.Ha.Qur.Audio66735.PlaylistManager.action.CANCEL".equals(action)) {
				// sets the cancelled flag
				cancelled = true;
				if (loader != null) {
					loader.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super; if it reaches onHandleIntent, that method
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
