/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome by broadcast. A successful load or expand
 * stores its playlist in a static field, which getPlaylist and setPlaylist expose and which EXPAND
 * and SAVE take as input. Every status change goes through setStatus, which updates a volatile
 * field and commits the value to private shared preferences, so the static helpers can read it
 * from any context. A CANCEL intent is acted on in onStartCommand on the main thread, and
 * onHandleIntent checks for cancellation after each step so that it replaces the result.
 */
package com.Ha.Qur;

import android.app.IntentService;

// ===================== Audio66730_PlaylistManager ==================== //
public class Audio66730_PlaylistManager
extends IntentService {
    /**
     * Task of the current load or save, replaced on each loadPlaylist or savePlaylist call;
     * volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker uses it.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Expander from the last EXPAND job; it stays set afterwards, so its cancelled state is also
     * checked after a later LOAD.
     */
    private volatile PlaylistExpander expander;
    /**
     * Shared by every instance in the process; LOAD and EXPAND replace it before broadcasting, and
     * EXPAND and SAVE read it as input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so once raised,
     * later LOAD or EXPAND jobs on this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns a Playlist only when the load neither fails nor is cancelled and the file is fresh;
     * every other outcome returns null and leaves the reason in status. A maxAgeMillisecs of zero
     * or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        long now;
        long age = 0;        // age of playlist file
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so the time the load takes is not counted in
                // the age.
                now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled load throws nothing and leaves status at LOADING, as the caller set
                // it; a failed one that throws nothing sets ERROR_LOADING.
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                    // before now has age 90000000, which is above the limit, so it is STALE and
                    // null is returned; a timestamp later than now gives a negative age, which is
                    // also stale.
                    age = now - playlistFile.timestamp;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist is fresh
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // if
            } catch(java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if
        return playlist;
    } // loadPlaylist()


    /**
     * Returns UNKNOWN when no status has been written yet; the stored string is always an enum
     * name written by setStatus, which valueOf expects.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Ha.Qur.Audio66730.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } // if
        return ret;
    } // readStatus()


    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setPlaylist()


    /**
     * On success, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * name or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!("".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast message
                    android.content.Intent broadcastIntent = new android.content.Intent();
                    broadcastIntent.setAction("com.Ha.Qur.Audio66730.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                } // try
            } // if
        } // if
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    } // savePlaylist()


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        android.content.SharedPreferences sharedPreferences = getSharedPreferences("com.Ha.Qur.Audio66730.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            } // if
        } // if
    } // setStatus()


    /**
     * Sends the current status field, so callers set the failure status first; fileName and
     * playlistId are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // broadcast message
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.Ha.Qur.Audio66730.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // status
        broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
        // fileName (optional)
        if (fileName != null) {
            broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", fileName);
        } // if
        // playlistId (optional)
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } // if
        sendBroadcast(broadcastIntent);
    } // broadcastError()


    /**
     * These checks read the persisted status, so they report the last recorded state, even one
     * left by a service that stopped mid-task.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    } // isExpanding()


    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    } // isLoadingOrExpanding()


    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    } // isSavingOrExpanding()


    public Audio66730_PlaylistManager() {
        super("Audio66730_PlaylistManager");
    } // Audio66730_PlaylistManager()


    public void onCreate() {
        super.onCreate();
    } // onCreate()


    /**
     * PlaylistFile is cancelled by setting its state field directly, while the expander has its
     * own cancel method.
     */
    public void onDestroy() {
        // cancel running tasks, but never a save in progress
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
            playlistFile.state = TaskState.CANCELLED;
        } // if
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        } // if
        super.onDestroy();
    } // onDestroy()


    /**
     * The action selects LOAD, EXPAND or SAVE; CANCEL and unknown actions do nothing here.
     */
    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Ha.Qur.Audio66730.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                // load playlist
                String fileName = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAgeMillisecs = intent.getLongExtra("com.Ha.Qur.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!("".equals(fileName)))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // a cancellation overrides the result of loading
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast message
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                            // broadcast message
                            android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction("com.Ha.Qur.Audio66730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so a receiver calling getPlaylist gets the
                            // new playlist; status stays FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            // fileName
                            broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                    } else {
                        // playlist == null -> definite end of task
                        // broadcast message
                        android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction("com.Ha.Qur.Audio66730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the load was cancelled.
                        broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.STATUS", status.name());
                        // fileName
                        broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    } // if
                } else {
                    // !(fileName != null) || ("".equals(fileName)) -> definite end of task
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast message
                    broadcastError(fileName, null);
                } // if
            } else if ("com.Ha.Qur.Audio66730.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand current playlist
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.getId();
                    // expand playlist
                    int filesResourceId = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.Ha.Qur.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME");            // needed for saving playlist after expanding
                    // saving playlist (only if file name ok)
                    if (!("".equals(fileName))) {
                        saveAfterExpanding = intent.getBooleanExtra("com.Ha.Qur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } // if
                    Playlist playlist = null;
                    // A cancel that arrived before the work began ends the job here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast message
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null) {
                        android.content.res.Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The builder gets the source's description, tracks, properties
                                // and settings first, then the tracks from the four resource
                                // arrays.
                                playlist = expander.withDescription(sourcePlaylist.getDescription()).
                                    withTracks(sourcePlaylist.getTracks()).
                                    withProperties(sourcePlaylist.getProperties()).
                                    withSettings(sourcePlaylist.getSettings()).
                                    withTracks(files, titles, descriptions, trackTypes).
                                    build();
                            } // if
                        } // if
                    } // if
                    // a cancellation of the expander overrides the result of expanding
                    if ((cancelled) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast message
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // playlist != null -> definite end of task
                        setStatus(PlaylistStatus.EXPANDED);
                            // broadcast message
                            android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction("com.Ha.Qur.Audio66730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.Ha.Qur.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        // The save runs after the PLAYLIST_EXPANDED broadcast; status then moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        } // if
                    } else {
                        // playlist == null -> definite end of task
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast message
                        broadcastError(null, playlistId);
                    } // if
                } else {
                    // currentPlaylist == null -> definite end of task
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast message
                    broadcastError(null, playlistId);
                } // if
            } else if ("com.Ha.Qur.Audio66730.PlaylistManager.action.SAVE".equals(action)) {
                // With no shared playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Ha.Qur.PlaylistManager.extra.FILENAME"));
            } else if ("com.Ha.Qur.Audio66730.PlaylistManager.action.CANCEL".equals(action)) {
            } // if
        } // if
    } // onHandleIntent()


    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can stop a task that
     * onHandleIntent is still running; every intent, CANCEL included, is still passed to super and
     * queued.
     */
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.Ha.Qur.Audio66730.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            } // if
            if (expander != null) {
                expander.cancel();
            } // if
            // Stopping leads to onDestroy, which cancels the tasks again, except a file task
            // during a save.
            stopSelf();
        } // if
        return(super.onStartCommand(intent, flags, startId));
    } // onStartCommand()
} // Audio66730_PlaylistManager
// ==================== END:Audio66730_PlaylistManager ================== //
