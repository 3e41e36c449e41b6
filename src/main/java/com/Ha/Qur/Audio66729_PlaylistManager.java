/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps it in a field and in private SharedPreferences so the static getStatus,
 * isLoading, isSaving and isExpanding queries can read it from any Context. Loading and expanding
 * replace the static currentPlaylist, which EXPAND builds on and SAVE writes out, so those two
 * need a prior LOAD or setCurrentPlaylist. Results and failures go out as broadcasts, and a CANCEL
 * intent is acted on in onStartCommand by flagging the running loader or expander.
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

public class Audio66729_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is null until a load, expand or
	 * setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it and mark it cancelled from the main
	 * thread while the worker thread uses it.
	 */
	private volatile PlaylistFile loader; 
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reads it, so setStatus
	 * must be called before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; once true, every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio66729_PlaylistManager() {
		super("Audio66729_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only if the file loads and is young enough; otherwise it returns null
	 * with status ERROR_LOADING, STALE or NOT_FOUND, or unchanged when the loader reports a
	 * cancel.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if(loader == null) return playlist;
		try {
			// Taken before load, so the age is measured from when loading starts.
			long now = System.currentTimeMillis();
			loader.load(this, filepath);
			if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.isFailed()) return playlist;
			// Example: with the default max age of 86400000 ms (24 hours) and a timestamp two
			// hours back, age is 7200000 and the result is FRESH; 25 hours back gives 90000000 and
			// STALE, and a timestamp later than now gives a negative age, also STALE.
			long age = now - loader.timestamp;
			/* a non-positive max age accepts playlists of any age */
			if(maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else setStatus(PlaylistStatus.STALE);
		} catch(FileNotFoundException fnfe) {
			// Caught before IOException because FileNotFoundException is its subclass, so a
			// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can query it without a reference to the
	 * service; UNKNOWN is returned when nothing is stored, and valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Ha.Qur.Audio66729.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) return status;
		if(prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast, before any PlaylistFile is created.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		if(playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets a CANCEL reach this save, while onDestroy leaves it alone as long
		// as the status is SAVING.
		loader = new PlaylistFile(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filepath);
			setStatus(PlaylistStatus.SAVED);
			Intent playlist_saved_bcast = new Intent();
			playlist_saved_bcast.setAction("com.Ha.Qur.Audio66729.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlist_saved_bcast.addCategory(Intent.CATEGORY_DEFAULT);
			playlist_saved_bcast.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filepath);
			sendBroadcast(playlist_saved_bcast);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.Ha.Qur.Audio66729.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		// commit writes synchronously, so a getStatus call made after setStatus returns sees the
		// new value.
		editor.putString("STATUS", newStatus.name()).commit();
	}
	
	private void broadcastError(String filepath, String playlistid) {
		Intent error_intent = new Intent();
		error_intent.setAction("com.Ha.Qur.Audio66729.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must allow for
		// either being absent.
		error_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
		if(filepath != null) error_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filepath);
		if(playlistid != null) error_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		sendBroadcast(error_intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING, so destroying the
		// service does not cancel a save in progress.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = TaskState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override 
	protected void onHandleIntent (Intent intent) {
		// IntentService delivers intents here one at a time in arrival order, so LOAD, EXPAND and
		// SAVE never overlap within this service.
		if(intent == null) return;
		String action = intent.getAction();
	
		if("com.Ha.Qur.Audio66729.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filepath = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 86400000 ms (24 hours); zero or a negative value turns
			// off the age check in loadPlaylist.
			long maxage = intent.getLongExtra("com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filepath == null || "".equals(filepath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filepath, null);
				return;
			}
			Playlist pl = loadPlaylist(filepath, maxage);
			// Checked after loading because a CANCEL can arrive on the main thread while load
			// runs; a cancel overrides the result, so no PLAYLIST_LOADED goes out even when pl is
			// non-null.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filepath, null);
				return;
			}
			/* send resulting status... */ 
			if(pl == null) {
				Intent reload_required_intent = new Intent();
				reload_required_intent.setAction("com.Ha.Qur.Audio66729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				reload_required_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader reported a cancel.
				reload_required_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
				reload_required_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filepath);
				sendBroadcast(reload_required_intent);
			}
			/* send playlist if loaded */ 
			if(pl != null) {
				Intent playlist_loaded_intent = new Intent();
				playlist_loaded_intent.setAction("com.Ha.Qur.Audio66729.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = pl;
				playlist_loaded_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filepath); 
				sendBroadcast(playlist_loaded_intent);
			}
		} else if("com.Ha.Qur.Audio66729.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			int files_res_id = 0, titles_res_id = 0, descriptions_res_id = 0, extra_info_res_id = 0;
			String playlistid = null, filepath = null;;
			Playlist pl = null, 
					 base_playlist = currentPlaylist;
			boolean save_after_expanding = false;
			// With no current playlist there is nothing to expand, and the error broadcast carries
			// neither filename nor playlist id.
			if(base_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistid = base_playlist.getId();
			// A missing resource-id extra leaves 0, which is not a valid resource id, so
			// getStringArray below throws Resources.NotFoundException.
			files_res_id = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID", 0);
			titles_res_id = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptions_res_id = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			extra_info_res_id = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filepath = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
			// A null filename passes this test and is then rejected by savePlaylist with
			// ERROR_SAVING.
			save_after_expanding = (!"".equals(filepath) && intent.getBooleanExtra("com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base_playlist.getId());
				return;
			} else if(base_playlist != null) {
				Resources res = getResources();
				if(res != null) {
					expander = new PlaylistExpander(base_playlist.getId(), base_playlist.getTitle());
					if(expander != null) {
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descriptions_res_id);
						String[] track_types = res.getStringArray(extra_info_res_id);
						pl = expander.withSource(base_playlist.getSource()).withLinkType(base_playlist.getLinkType()).withTitle(base_playlist.getTitle()).withDescription(base_playlist.getDescription()).
								withTracks(files, titles, descriptions, track_types).
								build();
					}
				}
			}
			// A cancel during the build wins: the new playlist is dropped and currentPlaylist
			// keeps the base playlist.
			if(cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistid);
				return;
			}
			if(pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if(pl != null) {
					Intent playlist_expanded_intent = new Intent();
					playlist_expanded_intent.setAction("com.Ha.Qur.Audio66729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					playlist_expanded_intent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
					sendBroadcast(playlist_expanded_intent);
				}
				// Saving runs after EXPANDED is broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if(save_after_expanding) savePlaylist(pl, filepath);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
			}
		} else if("com.Ha.Qur.Audio66729.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever currentPlaylist holds; if none has been loaded or set, savePlaylist
			// fails with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME"));
		} else if("com.Ha.Qur.Audio66729.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.Ha.Qur.Audio66729.PlaylistManager.action.CANCEL".equals(action)) {
				// Set before super.onStartCommand queues the intent, so a LOAD or EXPAND already
				// running on the worker thread sees the flag; the queued CANCEL itself does
				// nothing in onHandleIntent.
				cancelled = true;
				if(loader != null) loader.state = TaskState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
