/*
 * Runs as an IntentService that loads, expands and saves a shared playlist, handling queued
 * intents one by one on a worker thread, while CANCEL is acted on at once in onStartCommand. LOAD
 * reads a PlaylistFile and keeps it in the static currentPlaylist when its timestamp is recent
 * enough. EXPAND adds tracks from four string-array resources through a PlaylistExpander and can
 * chain a save. SAVE writes currentPlaylist to a named file. Progress is recorded as a
 * PlaylistStatus in a volatile field and in private SharedPreferences that the static readStatus
 * queries read, and results are announced by broadcasts.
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

// Manages Playlist model entity
public class Audio63980_PlaylistManager extends IntentService {

    /**
     * The SharedPreferences file shared by setStatus and readStatus; the persisted STATUS entry is
     * how components outside the service learn its progress.
     */
    private static final String PREFS_NAME = "com.Ha.Qur.Audio63980.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Actions are compared with equals in onHandleIntent and onStartCommand, so callers must send
     * these exact strings.
     */
    private static final String LOAD_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.action.LOAD";
    private static final String EXPAND_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.action.EXPAND";
    private static final String SAVE_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.action.SAVE";
    private static final String CANCEL_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63980.PlaylistManager.broadcast.ERROR";
    /**
     * Extras fall back to defaults when absent: one day for the max age, 0 for resource ids, false
     * for SAVE_AFTER_EXPANDING.
     */
    private static final String FILENAME_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.Ha.Qur.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // One day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // Temporary playlist shared within the package
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; error and not-loaded broadcasts copy its name, so it must be
     * updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current file task, replaced per load and save, so a cancel from onStartCommand or onDestroy
     * reaches the one in progress.
     */
    private volatile PlaylistFile store;
    /**
     * Latest expander, held so cancel can reach it while build is still running.
     */
    private volatile PlaylistExpander expander;
    // Gets the current **temporary** playlist.
    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Null results cover stale, missing, unreadable, cancelled or failed files. Cancelled loads
     * keep the prior status; failed ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long ageMillis) {

        Playlist playlist = null;
        long fileTimestampMillis = 0;
        // The field is replaced before load starts, so a CANCEL arriving from this point targets
        // this read.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taking the time before the read keeps reading time out of the computed age.
                final long timestampNowMillis = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled task that has not failed skips both branches, so it returns null and
                // the caller detects the cancel.
                if (!store.isCancelled() && !store.isFailed()) {
                    fileTimestampMillis = store.timestamp;
                    final long ageOfFileMilli = timestampNowMillis - fileTimestampMillis;
                    // When ageMillis is positive, a future timestamp or an age above the limit
                    // means STALE; with the one-day default, an age of 90000000 is stale and
                    // 3600000 is fresh. Zero or negative disables the check.
                    if (ageMillis > 0 && (ageOfFileMilli < 0L || ageOfFileMilli > ageMillis)) {
                        // Stored playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Stored playlist is not too old
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // The more specific FileNotFoundException is caught first so a missing file
                // reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Sets the static current **temporary** playlist.
    /* package */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the value survives across service instances and becomes the input of the next
        // EXPAND or SAVE.
        Audio63980_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist under fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty name, or an IOException instead sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // error defaults to true so failing the input check needs no extra branch; aborted
        // suppresses the error report.
        boolean error = true, aborted = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);
            if (store == null) {
                aborted = true;
            } else {
                try {
                    store.save(this, fileName);
                    // SAVED is written before the broadcast, so receivers polling
                    // isSavingOrExpanding see the save as done.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST_INTENT_ACTION);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(FILENAME_EXTRA, fileName);
                    sendBroadcast(playlistSavedIntent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }
        if (!aborted && error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the field and commits the name synchronously, so a later readStatus from any context
     * sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the status field, so callers must set the failure status first;
     * fileName and playlistId are included only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_INTENT_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            errorIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /* package */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /* package */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // Busy means a persisted LOADING or EXPANDING; UNKNOWN and every finished state give
        // false.
        boolean busy = false;
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /* package */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // Busy means a persisted SAVING or EXPANDING, since an expansion can end in a save.
        boolean busy = false;
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio63980_PlaylistManager() {
        super(Audio63980_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cancelled while status is SAVING; other pending or running
        // file tasks are marked CANCELLED.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; CANCEL has already been handled in
     * onStartCommand by the time it arrives here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_INTENT_ACTION.equals(action)) {
                // Persisting LOADING first makes isLoadingOrExpanding report busy throughout the
                // read.
                setStatus(PlaylistStatus.LOADING);
                boolean error = true;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long ageMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty name leaves error true and ends in ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    error = false;
                    // Load playlist from file and store in temp
                    Playlist playlist = loadPlaylist(fileName, ageMillis);
                    // Any cancel signal overrides the load result, so even a loaded playlist is
                    // dropped and currentPlaylist stays unchanged.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // In this branch status holds STALE, NOT_FOUND or ERROR_LOADING as left by
                        // loadPlaylist, or FRESH if toPlaylist gave null.
                        if (playlist == null) {
                            // Manager couldn't get a playlist from a (non-cancelled) load op
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(STATUS_EXTRA, status.name());
                            errorIntent.putExtra(FILENAME_EXTRA, fileName);
                            sendBroadcast(errorIntent);
                        }
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_INTENT_ACTION);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // reading getCurrentPlaylist see the loaded one.
                            Audio63980_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_INTENT_ACTION.equals(action)) {
                // EXPANDING is persisted first so both busy queries report true while tracks are
                // built.
                setStatus(PlaylistStatus.EXPANDING);
                // Obtain a copy (by reference) of the current temporary playlist
                final Playlist tempPlaylist = Audio63980_PlaylistManager.currentPlaylist;
                // A missing current playlist leads to ERROR_EXPANDING with no playlist id.
                if (tempPlaylist != null) {
                    final String playlistId = tempPlaylist.getId();
                    Playlist expandedPlaylist = null;
                    // These ids must name string-array resources; the default 0 from an absent
                    // extra makes getStringArray throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // True only if the flag extra is set and the name differs from the empty
                    // string; a null name passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) ? true : false;
                    // A cancel seen before building exits immediately, without creating an
                    // expander for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.getId());
                        return;
                    } else if (tempPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title from the current playlist, then
                            // the chain copies its remaining metadata and adds tracks from the
                            // four arrays.
                            expander = new PlaylistExpander(tempPlaylist.getId(), tempPlaylist.getTitle());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.withDescription(tempPlaylist.getDescription()).withAuthor(tempPlaylist.getAuthor()).withImageUrl(tempPlaylist.getImageUrl()).withLanguage(tempPlaylist.getLanguage())
                                                .withTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancel during build discards its result, and the previous currentPlaylist
                    // remains.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast success
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update temp playlist
                            Audio63980_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // Only the id is broadcast; receivers read the expanded playlist from
                            // getCurrentPlaylist, which has just been updated.
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The optional save comes after the EXPANDED broadcast and moves status to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // build returning null without a cancel is reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so there is no id to include.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_INTENT_ACTION.equals(action)) {
                // SAVE writes the shared currentPlaylist; the intent supplies only the file name.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio63980_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (CANCEL_INTENT_ACTION.equals(action)) {
                // Ignored. CANCEL requests are handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before queueing, which lets CANCEL take effect while the worker is
     * still busy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (CANCEL_INTENT_ACTION.equals(intent.getAction())) {
                // The worker checks this flag after load or build returns, while the calls below
                // stop the tasks directly.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests a stop, after which onDestroy cancels any task still pending
                // or running.
                stopSelf();
            }
        }
        // The super call queues CANCEL too, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
