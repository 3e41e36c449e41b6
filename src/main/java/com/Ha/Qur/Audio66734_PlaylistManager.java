/*
 * Handles playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time through onHandleIntent. A cancel intent is handled straight away in
 * onStartCommand, which sets a flag and marks any current PlaylistFile or PlaylistExpander
 * cancelled. Loaded and expanded playlists are kept in a single static field that getPlaylist and
 * setPlaylist also use. Each stage records its PlaylistStatus in a field and in private shared
 * preferences, and the static query methods read that stored value back from any context. Outcomes
 * are sent as default-category broadcasts; error broadcasts include the current status name.
 */
package com.Ha.Qur;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared playlist
 * and reports each outcome through broadcasts.
 */
public class Audio66734_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist survives across service instances; any successful load or expand
     * replaces it.
     */
    private static Playlist playlist;
    /**
     * Volatile since onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read or flag them on the main thread.
     */
    private volatile PlaylistFile  store;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this; after their work the load and expand paths test it and
     * report cancellation rather than a result.
     */
    private volatile boolean cancelled;
    /**
     * The last value given to setStatus; its name fills the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * ::Constructor
     */
    public Audio66734_PlaylistManager() {
        // The base class names its worker thread with this string.
        super("Audio66734_PlaylistManager");

    } //-- end of Audio66734_PlaylistManager Constructor


    @Override
    /**
     * ::onCreate
     */
    public void onCreate() {
        super.onCreate();

    } //-- end of onCreate


    @Override
    /**
     * ::onStartCommand
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread ahead of queuing, so a CANCEL affects work the worker is
        // already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Ha.Qur.Audio66734.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Flags the current file task cancelled, so loadPlaylist takes neither its
                    // fresh nor its failed branch.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels work that is still pending or
                // running.
                stopSelf();
            }
        }
        // All intents, CANCEL too, go on to the base class and are queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    } //-- end of onStartCommand


    @Override
    /**
     * ::onDestroy
     */
    public void onDestroy() {
        // A save in progress keeps its store state, so the write is not marked cancelled; in any
        // other status running store work is.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();

    } //-- end of onDestroy


    @Override
    /**
     * ::onHandleIntent
     */
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive from IntentService; it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.Ha.Qur.Audio66734.PlaylistManager.action.LOAD".equals(action)) {
            Playlist loadedPlaylist = null;
            // Stored before the filename check so status queries show LOADING while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day.
            long maxAgeMillisecs
                = intent.getLongExtra("com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // Null or empty filenames end the load immediately with ERROR_LOADING and an error
            // broadcast without a playlist id.
            if (filename != null && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Because && binds tighter than ||, any of the service flag, a cancelled store or a
            // cancelled expander from an earlier expand makes this a cancelled load.
            if (cancelled || (store != null && store.isCancelled() ||
                             (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Ha.Qur.Audio66734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field changes before sending, so receivers calling getPlaylist
                    // get the loaded playlist.
                    Audio66734_PlaylistManager.playlist = loadedPlaylist;
                    broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            } else {
                // Taken when loadPlaylist gave null and nothing was cancelled; the STATUS extra
                // carries the status it left, for example STALE or NOT_FOUND.
                Intent broadcast = new Intent();
                broadcast.setAction("com.Ha.Qur.Audio66734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }

		} else if ("com.Ha.Qur.Audio66734.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Uses the static playlist as it is now; with none loaded or set, the expand reports
			// ERROR_EXPANDING with no filename or id.
			Playlist currentPlaylist = playlist;
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.getId();
                // Missing resource id extras default to 0.
                int filesResId
                        = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId
                        = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId
                        = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId
                        = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename
                        = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to "", so saving can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding
                        = !"".equals(filename)
                        && intent.getBooleanExtra("com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel received before expansion ends the action here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.getId());
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so CANCEL or onDestroy can cancel the expander
                        // during build.
                        expander = new PlaylistExpander(currentPlaylist.getId(),
                                currentPlaylist.getTitle());
                        if (expander != null) {
                            String[] filenamePatterns
                                    = resources.getStringArray(filesResId);
                            String[] titles
                                    = resources.getStringArray(titlesResId);
                            String[] descriptions
                                    = resources.getStringArray(descrResId);
                            String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);
                            // The current tracks, description, properties and settings are passed
                            // first, then the four resource arrays; if build returns null the
                            // outcome below is ERROR_EXPANDING.
                            expandedPlaylist = expander
                                    .withTracks(currentPlaylist.getTracks())
                                    .withDescription(currentPlaylist.getDescription())
                                    .withProperties(currentPlaylist.getProperties())
                                    .withSettings(currentPlaylist.getSettings())
                                    .withTracks(filenamePatterns, titles, descriptions, trackTypes)
                                    .build(); // Do it
                        }
                    }
                }

                // When no expander was created and no cancel came, the outcome depends only on
                // whether expandedPlaylist was produced.
                if (!cancelled && (expander == null || !expander.isCancelled())) { // not canceled
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Ha.Qur.Audio66734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, matching the load path.
                            Audio66734_PlaylistManager.playlist = expandedPlaylist;
                            broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save follows the EXPANDED broadcast, so PLAYLIST_EXPANDED reaches
                        // receivers before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Taken when the flag or the expander shows a cancel after build; the error
                    // includes the playlist id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
		} else if ("com.Ha.Qur.Audio66734.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
            // Saves the static field's current value; a null playlist yields ERROR_SAVING and an
            // error broadcast with the filename.
            final Playlist savedPlaylist = playlist;
            savePlaylist(savedPlaylist, filename);

		} else if ("com.Ha.Qur.Audio66734.PlaylistManager.action.CANCEL".equals(action)) {
            // The cancel is handled in onStartCommand.
        }
    } //-- end of onHandleIntent


    /**
     * Returns a playlist only when the file loads and is fresh enough, otherwise null with status
     * STALE, NOT_FOUND or ERROR_LOADING. If the store ends cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // The field is set before load so a main-thread CANCEL can flag it during the read.
        store = new PlaylistFile();
        if (store != null) {
            // FileNotFoundException is an IOException subclass; its catch has to come first so a
            // missing file reports NOT_FOUND.
            try {
                // Taken before load, so time spent reading does not add to the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    final long lastModified = store.timestamp;
                    // With the default one day, a timestamp 25 hours old gives age 90000000 ms,
                    // over 86400000, so STALE; a future timestamp gives a negative age, also
                    // STALE. A maxAgeMillisecs of 0 or below skips the check.
                    final long age = now - lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // The file is so old that it is "STALE".
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is fresh enough to use.
                        loadedPlaylist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The playlist file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The file could not be read.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Writes only a non-null playlist to a non-empty filename; success stores SAVED and broadcasts
     * PLAYLIST_SAVED with the filename, while every other path, including an IOException from
     * save, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave != null && filename != null && !"".equals(filename)) {
            // Set again since the expand path calls in with status EXPANDED; while the status is
            // SAVING, onDestroy does not cancel the store.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(toSave);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast action to notify interested
                    // BroadcastReceivers that the playlist was saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.Ha.Qur.Audio66734.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The return skips the error reporting after this block.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } //-- end of savePlaylist


    /**
     * Takes status from the field, so callers store the failing status first; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Ha.Qur.Audio66734.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }


    /**
     * Updates the field and the preferences file read by getStatus; commit writes synchronously,
     * so the value is stored before the worker continues.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.Ha.Qur.Audio66734.PlaylistManager", Activity.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    } //-- end of setStatus


    // Return the playlist loaded from (or saved to) device memory
    // or expanded from predefined arrays of file names,
    // track titles, track descriptions, and other information.
    static Playlist getPlaylist() {
        return playlist;

    } //-- end of getPlaylist


    // Set the playlist loaded from (or to be saved to) device memory
    // or expanded from predefined arrays of file names,
    // track titles, track descriptions, and other information.
    static void setPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly; later EXPAND or SAVE intents work from it.
        Audio66734_PlaylistManager.playlist = playlist;

    } //-- end of setPlaylist


    /**
     * Also true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);

    } //-- end of isLoading


    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);

    } //-- end of isExpanding


    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Uses the caller's context to read the file setStatus writes; no STATUS key gives UNKNOWN,
     * and a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.Ha.Qur.Audio66734.PlaylistManager", Activity.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                returnStatus =
                        PlaylistStatus.valueOf(
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;

    } //-- end of getStatus


} /* -- end of class Audio66734_PlaylistManager */
