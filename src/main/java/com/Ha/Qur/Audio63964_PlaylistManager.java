/*
 * Runs playlist jobs sent as intents on the IntentService worker thread: LOAD reads a playlist
 * file and accepts it if young enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each job records its
 * progress through setStatus, which also commits it to private shared preferences for the static
 * query methods. Results go out as broadcasts. The working playlist sits in a static field shared
 * across instances, so EXPAND and SAVE use whatever LOAD, EXPAND or setCurrentPlaylist left there.
 * CANCEL is caught early in onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63964_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; within this class it is replaced only by a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// The Playlist currently being worked on: loaded, expanded or to be saved to file.
	private volatile boolean cancelled; // If the user has cancelled the last operation
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which is why these fields are volatile.
	 */
	private volatile PlaylistFile playlistStore; // The playlist store currently being worked with
	private volatile PlaylistExpander playlistExpander; // The expander currently being worked with
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the shared reference itself, so a caller sees a later load or expand only by calling
	 * again.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio63964_PlaylistManager() {
		super("Audio63964_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise null, with the
	 * status saying why. A cancelled store leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs_0_means_never) {
		// Each load gets a new store held in the field, so a CANCEL arriving on the main thread
		// can mark this very store.
		playlistStore = new PlaylistFile();
		Playlist result = null;
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when the load began rather
				// than when it ended.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(Audio63964_PlaylistManager.this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Worked case: with the default limit of 86,400,000 ms and a file stamped two
					// hours before the load began, loadAge is 7,200,000, inside the limit, so the
					// playlist is built and FRESH is set.
					long loadAge = timeNow - playlistStore.timestamp;
					// A limit of zero or below accepts any age; otherwise a negative age, from a
					// timestamp later than now, counts as STALE.
					if (maxAgeInMilliSecs_0_means_never <= 0 || (loadAge >= 0 && loadAge <= maxAgeInMilliSecs_0_means_never)) {
						result = playlistStore.toPlaylist(Audio63964_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status last committed by whichever instance wrote it, giving UNKNOWN when none is
	 * stored; setStatus stores name(), so valueOf reads it back as the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.Ha.Qur.Audio63964.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio63964_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reaches SAVED and the saved broadcast only when the playlist is non-null, the name is
	 * non-empty and the save completes; the early return skips the error path, while a null input
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(Audio63964_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(SAVED_ACTION);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(STATUS_FILENAME_EXTRA, fileName);
				Audio63964_PlaylistManager.this.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit, which writes synchronously, so the stored status is in place before the
	 * following broadcast and can be read by other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.Ha.Qur.Audio63964.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; load and save errors pass a
	 * file name, expand errors pass a playlist id or nothing, and each extra is added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_STATUS_EXTRA, Audio63964_PlaylistManager.this.status.name());
		if (fileName != null) {
			errorIntent.putExtra(STATUS_FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(STATUS_PLAYLIST_ID_EXTRA, playlistId);
		}
		Audio63964_PlaylistManager.this.sendBroadcast(errorIntent);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * even when no instance of the service is alive.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus psStatus = getStatus(contextWrapper);
		return psStatus == PlaylistStatus.LOADING || psStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus psStatus = getStatus(contextWrapper);
		return psStatus == PlaylistStatus.SAVING || psStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a store being saved is spared, so a save in progress can finish; a running or
		// pending load is marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on its worker thread, so jobs
		// within one instance run in order.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// Without the extra the limit is one day, 24 × 3600 × 1000 = 86,400,000 ms; a
				// caller passes 0 to accept any age.
				long maxAgeInMilliSecs_0_means_never = intent.getLongExtra(LOAD_MAX_AGE_EXTRA, 24L *3600L *1000L /* DAY */ );
				// A missing or empty name skips loading and reports ERROR_LOADING; the error
				// broadcast then carries no file name when the extra was absent.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeInMilliSecs_0_means_never);
					// Cancellation is checked before the result, so a playlist loaded just as
					// CANCEL arrived is dropped and currentPlaylist keeps its old value.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist sees the new playlist; the status stays FRESH as
							// loadPlaylist left it.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(STATUS_FILENAME_EXTRA, playlistFileName);
							Audio63964_PlaylistManager.this.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra tells why: NOT_FOUND, STALE or ERROR_LOADING.
						Intent nloadedIntent = new Intent();
						nloadedIntent.setAction(NLOADED_ACTION);
						nloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nloadedIntent.putExtra(STATUS_STATUS_EXTRA, Audio63964_PlaylistManager.this.status.name());
						nloadedIntent.putExtra(STATUS_FILENAME_EXTRA, playlistFileName);
						Audio63964_PlaylistManager.this.sendBroadcast(nloadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Set before any check, so isExpanding reports true for the whole job, including
				// the early exits below.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist thisPlaylist = currentPlaylist;
				final String playlistId;
				Playlist expandedPlaylist = null;
				if (thisPlaylist != null) {
					playlistId = thisPlaylist.getId();
					// A missing id extra yields 0, which Resources.getStringArray rejects with
					// NotFoundException, so callers pass all four ids.
					final int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
					final String outputExpandedFileName = intent.getStringExtra(EXPAND_FILENAME_EXTRA);
					// equals on a null name is false, so a missing name counts as entered; if the
					// save flag is also set, savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean expandedFileNameEntered = !"".equals(outputExpandedFileName);
					final boolean saveAfterExpanding = expandedFileNameEntered ? intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXPANDING_EXTRA, false) : false;
					// A CANCEL that arrived before this point stops the job before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.getId());
						return;
					} else if (thisPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a CANCEL during the build
							// can reach it through cancel().
							playlistExpander = new PlaylistExpander(thisPlaylist.getId(), thisPlaylist.getTitle());
							if (playlistExpander != null) {
								final String[] sourceFiles_0_run_of_non_white_space_are_default_reader = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions;
								final String[] trackTypes_0_run_of_non_white_space_are_default_1st_char_used;
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes_0_run_of_non_white_space_are_default_1st_char_used = resources.getStringArray(trackTypesResId);
							
								expandedPlaylist =
									playlistExpander.
										withDescription(thisPlaylist.getDescription()).
										withProperties(thisPlaylist.getProperties()).
										withSettings(thisPlaylist.getSettings()).
										withExtras(thisPlaylist.getExtras()).
										withTracks(sourceFiles_0_run_of_non_white_space_are_default_reader, titles, descriptions, trackTypes_0_run_of_non_white_space_are_default_1st_char_used).
										build();
							}
						}
					}
					// Checked again after the build, since cancel() may have run on the main
					// thread while the builder was working.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else  if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(STATUS_PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
							Audio63964_PlaylistManager.this.sendBroadcast(expandedIntent);
						}
						// Saving follows the expanded broadcast, so receivers get EXPANDED first
						// and then either the saved or the error broadcast, with the status moving
						// on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, outputExpandedFileName); // Also broadcasts
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Set here and again inside savePlaylist; with a null playlist or name
				// savePlaylist goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String outputExpandedFileName = intent.getStringExtra(SAVE_FILENAME_EXTRA);
				savePlaylist(currentPlaylist, outputExpandedFileName); // Also broadcasts
			} else if (CANCEL_ACTION.equals(action)) {	// When operation not in progress, ignore CANCEL
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind the job it targets; the intent is still passed to
	 * super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// Once set, the flag stays true for this instance, so any load or expand it later
				// runs is reported as cancelled.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// store or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Action names carry this class's own prefix, while the extra keys below have none; the four
	 * FILENAME keys are the same string, so one key serves load, expand, save and every status
	 * broadcast.
	 */
	private static final String ACTION_BASE = "com.Ha.Qur.Audio63964.PlaylistManager.";
	private static final String ACTION_BASE_BROADCAST = "com.Ha.Qur.Audio63964.PlaylistManager.broadcast.";
	private static final String LOAD_ACTION = ACTION_BASE + "action.LOAD"; // from which file to load currentPlaylist
	private static final String LOADED_ACTION = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";

	private static final String LOAD_FILENAME_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILENAME";
	private static final String LOAD_MAX_AGE_EXTRA = "com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS"; // 0 means use file regardless of age

	private static final String EXPAND_ACTION = ACTION_BASE + "action.EXPAND"; // expand currentPlaylist
	private static final String EXPANDED_ACTION = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String EXPAND_FILES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXPAND_TITLES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_FILENAME_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILENAME";
	private static final String EXPAND_SAVE_AFTER_EXPANDING_EXTRA = "com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SAVE_ACTION = ACTION_BASE + "action.SAVE";
	private static final String SAVED_ACTION = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
	private static final String SAVE_FILENAME_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILENAME";

	private static final String NLOADED_ACTION = ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";

	private static final String ERROR_ACTION = ACTION_BASE_BROADCAST + "ERROR"; // status (as string) in extra
	private static final String STATUS_STATUS_EXTRA = "com.Ha.Qur.PlaylistManager.extra.STATUS";
	private static final String STATUS_FILENAME_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILENAME";
	private static final String STATUS_PLAYLIST_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID";
	private static final String CANCEL_ACTION = ACTION_BASE + "action.CANCEL";
}
