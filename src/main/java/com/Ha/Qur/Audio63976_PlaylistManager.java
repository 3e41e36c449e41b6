/*
 * Runs playlist load, expand and save requests as an IntentService, so they are handled one at a
 * time on a worker thread, while a CANCEL request is caught in onStartCommand on the main thread.
 * There it raises the volatile cancelled flag and cancels the current file task and expander. LOAD
 * reads a PlaylistFile, accepts it only if its age is within the allowed window, and stores it in
 * the static currentPlaylist. EXPAND builds a longer playlist from that static playlist plus four
 * string-array resources, and may then save it. SAVE writes currentPlaylist to a file. Progress is
 * recorded as a PlaylistStatus in a field and in private SharedPreferences, which the static
 * readStatus helpers let package code query, and every outcome leaves as a broadcast.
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

public class Audio63976_PlaylistManager extends IntentService {

    /**
     * Names the private SharedPreferences file that setStatus writes and readStatus reads under
     * STATUS_KEY, so status is visible to components that never touch the service instance.
     */
    private static final String PREFS_NAME = "com.Ha.Qur.Audio63976.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Incoming actions are matched with equals in onHandleIntent and onStartCommand, so senders
     * must use these exact strings; the broadcast actions below share the same prefix.
     */
    private static final String LOAD_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.action.LOAD";
    private static final String EXPAND_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.action.EXPAND";
    private static final String SAVE_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.action.SAVE";
    private static final String CANCEL_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_INTENT_ACTION = "com.Ha.Qur.Audio63976.PlaylistManager.broadcast.ERROR";
    /**
     * Extras are read with defaults: a missing max age falls back to one day, missing resource ids
     * to 0, and a missing SAVE_AFTER_EXPANDING to false.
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
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value given to setStatus; broadcastError and the not-loaded broadcast
     * copy its name, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Latest file task, replaced on every load and save; kept in a field so onStartCommand and
     * onDestroy can mark it CANCELLED from another thread.
     */
    private volatile PlaylistFile store;
    /**
     * Expander of the latest EXPAND request, kept so a cancel can reach it while build is running.
     */
    private volatile PlaylistExpander expander;
    // Gets the current **temporary** playlist.
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. A failed load sets
     * ERROR_LOADING; a cancelled one leaves the status unchanged, normally LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long ageMillis) {

        Playlist playlist = null;
        long fileTimestampMillis = 0;
        // A new PlaylistFile replaces the field before loading, so a CANCEL arriving now reaches
        // this load rather than an earlier task.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The current time is sampled before load, so time spent reading the file does not
                // count toward the file's age.
                final long timestampNowMillis = System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isCancelled() && !store.isFailed()) {
                    fileTimestampMillis = store.timestamp;
                    final long ageOfFileMilli = timestampNowMillis - fileTimestampMillis;
                    // With a positive limit, a file is STALE if it is older than the limit or
                    // stamped in the future; for example, a limit of 86400000 with an age of
                    // 90000000 gives STALE, and an age of 3600000 gives FRESH. A zero or negative
                    // limit turns the check off.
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
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so any component with a context can check progress; an absent key
     * yields UNKNOWN, and a stored string that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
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
    /* package */ static void setCurrentPlaylist(final Playlist playlist) {

        // The field is static, so the playlist set here outlives a single service instance and is
        // what EXPAND and SAVE read next.
        Audio63976_PlaylistManager.currentPlaylist = playlist;

    }

    /**
     * Writes the playlist under fileName and broadcasts PLAYLIST_SAVED with the name; a null
     * playlist, a null or empty name, or an IOException ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // error starts true so the input check below only has to clear it; aborted suppresses the
        // error report.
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
                    // SAVED is persisted before the broadcast, so a receiver calling
                    // isSavingOrExpanding already sees the save as finished.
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
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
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
     * Sends the ERROR broadcast carrying the current status field, so callers set the failure
     * status first; fileName and playlistId are added only when non-null.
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

    /* package */ static boolean isExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        // LOADING and EXPANDING count as busy; any other persisted status, including UNKNOWN,
        // gives false.
        boolean busy = false;
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        // SAVING and EXPANDING count as busy, since an expansion may end in a save.
        boolean busy = false;
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audio63976_PlaylistManager() {
        super(Audio63976_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the file task is left running so a destroy does not interrupt a
        // write; any other pending or running task is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time; a CANCEL reaches here
     * only after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {


        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_INTENT_ACTION.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports busy for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                boolean error = true;

                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long ageMillis = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA,
                        MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty name skips loading and keeps error true, which produces
                // ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    error = false;
                    // Load playlist from file and store in temp
                    Playlist playlist = loadPlaylist(fileName, ageMillis);
                    // A cancel signal wins over the load result, even when a playlist was read,
                    // and currentPlaylist is then left unchanged.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // STATUS_EXTRA here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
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
                            // The shared playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist get the new one; status stays FRESH from
                            // loadPlaylist.
                            Audio63976_PlaylistManager.currentPlaylist = playlist;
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
                setStatus(PlaylistStatus.EXPANDING);

                // Obtain a copy (by reference) of the current temporary playlist
                final Playlist tempPlaylist = Audio63976_PlaylistManager.currentPlaylist;
                // Without a current playlist there is nothing to expand, so the else branch
                // reports ERROR_EXPANDING with no id.
                if (tempPlaylist != null) {
                    final String playlistId = tempPlaylist.getId();
                    Playlist expandedPlaylist = null;
                    // These ids must name string-array resources; a missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving follows only when the flag extra is true and the name is not the
                    // empty string; a null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) ? true : false;
                    // A cancel seen before building returns at once, so no expander is created for
                    // this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.getId());
                        return;
                    } else if (tempPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // its description, author, image URL and language, then adds tracks
                            // from the four arrays.
                            expander = new PlaylistExpander(tempPlaylist.getId(), tempPlaylist.getTitle());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander
                                        .withDescription(tempPlaylist.getDescription())
                                        .withAuthor(tempPlaylist.getAuthor())
                                        .withImageUrl(tempPlaylist.getImageUrl())
                                        .withLanguage(tempPlaylist.getLanguage())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived during build discards whatever build returned and
                    // keeps the old currentPlaylist.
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
                            Audio63976_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // Only the id travels in the broadcast; receivers fetch the playlist
                            // itself through getCurrentPlaylist, which has just been updated.
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves status on to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // A null result from build without a cancel counts as an expansion error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_INTENT_ACTION.equals(action)) {
                // SAVE writes the shared currentPlaylist, not a playlist from the intent; if it is
                // null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio63976_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (CANCEL_INTENT_ACTION.equals(action)) {
                // Ignored. CANCEL requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act while the worker
     * is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            if (CANCEL_INTENT_ACTION.equals(intent.getAction())) {
                // The flag is checked by the worker after load or build returns, while the direct
                // cancel calls below stop the tasks themselves.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, and onDestroy then repeats the
                // cancellation for any task still pending or running.
                stopSelf();
            }

        }

        // The super call queues the CANCEL intent as well, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
