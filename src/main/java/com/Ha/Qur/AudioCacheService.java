/*
 * Runs an Android service around an in-memory audio cache and drives three helper services:
 * FileDownloader fetches single files, while AudioCacheSaver and AudioCacheLoader write and read
 * the cache under a file name. Requests arrive through onStartCommand actions or the binder, and
 * each one starts a helper with an Intent, except deletes, which run on a DeleteFileTask. The
 * three nested receivers registered in onCreate take the helpers' result broadcasts, update item
 * status and rebroadcast them under AudioCache action names. Switching caches goes in order: the
 * loaded file is saved first, the target waits in pendingFile, and the saver receiver starts the
 * load once that save ends. After onDestroy clears cache, the CacheStore delegates return empty or
 * default values.
 */
package com.Ha.Qur;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Starts as an empty map, is replaced by the map the loader sends back, and is set to null in
     * onDestroy, which is why every delegate below checks for null.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Name of the file the current cache came from; while it is empty, switchCache loads directly
     * instead of saving first.
     */
    String loadedFile = "";
    /**
     * loadingFile and savingFile hold the name of the load or save in flight, or "" when idle;
     * receivers drop broadcasts whose FILENAME differs, and loadCache/saveCache refuse to restart
     * that same name.
     */
    String loadingFile;
    String savingFile;
    /**
     * Set by switchCache while the current cache is being saved; whichever saver broadcast ends
     * that save starts the load.
     */
    String pendingFile = "";  // file pending load

    /**
     * Set true when a loader or saver is started and false when its result arrives or the
     * receivers are registered or removed.
     */
    boolean loading;
    boolean saving;

    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Listener for cache events */
    CacheListener listener;

    /**
     * On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
     * app's broadcasts reach it; earlier versions lack that overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void saveCache(String saveFile) {
        // Skips empty names, a missing cache, and a name that is already being saved, so repeated
        // requests for one file start one saver.
        if ((saveFile != null) && (saveFile.length() > 0) && (cache != null) && !saveFile.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires cache to be an AudioCacheMap, which every assignment in this class
            // provides.
            saveIntent.putExtra("com.Ha.Qur.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.Ha.Qur.extra.FILENAME", saveFile);
            // State is set before startService so the saver receiver can match the reply's
            // FILENAME against savingFile.
            saving = true;
            savingFile = saveFile;
            startService(saveIntent);
        }
    }

    /* Interface CacheStore methods */

	@Override
	public final CacheItem getItem(String fileName) {
		// Returns CacheItem.empty() once onDestroy has cleared the cache.
		if (cache != null) {
			return cache.getItem(fileName);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
		return "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Kept on the service only; the cache's own listener is the CacheEventForwarder installed
		// in onCreate.
		this.listener = listener;				
	}
	
	@Override
	public final void setProgress(String fileName, int progress) {
        // The setters below do nothing at all when no cache exists.
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
	}

	@Override
	public final void setStatusAt(String fileName, int from, CacheStatus status) {
        if (cache != null) {
            cache.setStatusAt(fileName, from, status);
        }		
	}

	@Override
	public final void setStatus(String fileName, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }		
	}
	
	@Override
	public final void setTempPath(String fileName, String tempPath) {
        if (cache != null) {
            cache.setTempPath(fileName, tempPath);
        }		
	}
	
	/** 
	 * Broadcasts a single audio file download
	 * @param fromUri  The source Uri
	 * @param fileName  The local file path
	 * @param play  Whether to play after download
	 */
	final void broadcastDownloaded(String fromUri, String fileName, boolean play) {
		// Called by FileDownloaderReceiver to pass a finished download on with the source URI,
		// local path and autoplay flag.
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
		intent.putExtra("com.Ha.Qur.extra.TO_PATH", fileName);
		intent.putExtra("com.Ha.Qur.extra.AUTOPLAY", play);
		sendBroadcast(intent);		
	}
	
    /**
     * Sets the downloaded cache flag
     * @param fromUri  From the item
     * @param downloaded  Whether the item has been downloaded
     */
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
	    if (cache != null) {
	        cache.setDownloaded(fromUri, downloaded);
	    }
	}
	
 	/**
     *  Starts the download of a single audio file
     *  
     *  @param fromUri  The Uri of the file to download
     *  @param overwrite  Whether to download even if already cached
     *  @param play  Whether to play after download
     *  @return  boolean
     */
    public final boolean download(String fromUri, boolean overwrite, boolean play) {
		// Returns false with no status change for a missing cache or an empty URI.
		if ((cache == null) || (fromUri == null) || (fromUri.length() == 0)) {
			return false;
		}
		// If the item is already cached and not overwriting
		if (!overwrite && cache.isCached(fromUri)) {
		    // A cached entry whose file is still on disk is marked READY and reported with
		    // ALREADY_IN_CACHE; if the file is gone, control falls through and it is downloaded
		    // again.
		    String toPath = cache.getFilePath(fromUri);
			// and the file exists, report it as already in the cache
			if (new File(toPath).exists()) {
			    cache.setStatus(fromUri, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.Ha.Qur.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
				intent.putExtra("com.Ha.Qur.extra.TO_PATH", toPath);
				intent.putExtra("com.Ha.Qur.extra.AUTOPLAY", play);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// Without available storage nothing is queued and false is returned.
		if (StorageUtils.isAvailable()) {
			// QUEUED is set first; cancelDownload ignores QUEUED items, so a cancel only takes
			// effect once FileDownloader reports DOWNLOADING.
			cache.setStatus(fromUri, CacheStatus.QUEUED);
			// Create the download directory if necessary
			new File(cache.getCachePath()).mkdirs();
			// The temp path is computed and then stored on the item.
			String filePath = cache.getTempPath(fromUri);
			cache.setTempPath(fromUri, filePath);
			Intent downIntent = new Intent(this, FileDownloader.class);
			downIntent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
			// TO_PATH is the final path. OVERWRITE is always sent as false; the overwrite argument
			// only decides whether the cache check above is skipped.
			downIntent.putExtra("com.Ha.Qur.extra.TO_PATH", cache.getFilePath(fromUri));
			downIntent.putExtra("com.Ha.Qur.extra.ACCEPT_HEADER", "audio/*");
			downIntent.putExtra("com.Ha.Qur.extra.AUTOPLAY", play);
			downIntent.putExtra("com.Ha.Qur.extra.OVERWRITE", false);
			ArrayList<String> valuesToOmit = new ArrayList<String>();
			valuesToOmit.add("text/html");
			downIntent.putStringArrayListExtra("com.Ha.Qur.extra.UNACCEPTABLE_MIME_TYPES", valuesToOmit);
			startService(downIntent);
			// True means the download was started, not that it finished.
			return true;
		}
		return false;
	}
	
	/**
	 * Broadcasts the current file error
	 */
	final void broadcastError() {
		// Sends ERROR with an empty FILE and no message; used for download errors without a
		// message and for saver and loader errors.
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FILE", "");		
		sendBroadcast(intent);
	} 	
	
	/**
	 * Broadcasts the status for an item
	 *  @param fileName  The file name to broadcast 
	 */ 	
	final void broadcastStatusChange(String fileName, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, such as "DOWNLOADING".
		intent.putExtra("com.Ha.Qur.extra.STATUS", status.name());
		intent.putExtra("com.Ha.Qur.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
		intent.putExtra("com.Ha.Qur.extra.TO_PATH", toPath);		
		sendBroadcast(intent);
	}

    /**
     * Checks if the cache has an item
     * @param fileName  The item to check for
     * @return  boolean
     */
	@Override
	public final boolean hasItem(String fileName) {
		// False whenever no cache exists.
		return (cache != null) && cache.hasItem(fileName);
	}

    /**
     * Broadcasts a deleted item
     * @param fromUri  Source item
     * @param toPath  Target path
     */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.DELETED");				
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
		intent.putExtra("com.Ha.Qur.extra.TO_PATH", toPath);
		sendBroadcast(intent);		
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null) && cache.isCached(fromUri);
	}

	/**
	 * Gets the cache status for an item
	 * @return CacheStatus
	 */
	@Override
	public final CacheStatus getStatus(String fromUri) {
		// Reports NONE when no cache exists.
		if (cache != null) {
			return cache.getStatus(fromUri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Broadcasts a cache error
	 * @param filePath  The bad file path
	 * @param message  The error message to send to the client
	 */
	final void broadcastErrorMessage(String filePath, String message) {
		Intent intent = new Intent();
		// Shares the ERROR action with broadcastError and broadcastFileError; only this one
		// carries ERROR_MESSAGE.
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Ha.Qur.extra.FILE", filePath);
		sendBroadcast(intent);
	}
	
	/**
	 * Gets the local item path
	 * @param fromUri  The (Url) file/item name
	 * @return String  The path to the local disk file
	 */	
	@Override
	public final String getFilePath(String fromUri) {
		// The path getters return "" when no cache exists.
		if (cache == null) {
			return "";
		}
		return cache.getFilePath(fromUri);
	}

	@Override
	public final String getFileName(String fromUri) {
		if (cache == null) {
			return "";
		}
		return cache.getFileName(fromUri);
	}

	@Override
	public final String getTempPath(String fromUri) {
		if (cache == null) {
			return "";
		}
		return cache.getTempPath(fromUri);
	}

	/**
	 * Loads the cache in the AudioCacheLoader background thread
	 * 
	 * @param cacheFile - Base file name for the serialized cache
	 */
	final void loadCache(String cacheFile) {
		// Guarded like saveCache. It does not save the current contents first; switchCache
		// arranges that.
		if ((cacheFile != null) && (cacheFile.length() > 0) && (cache != null) && !cacheFile.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Ha.Qur.extra.FILENAME", cacheFile);
			loading = true;
			loadingFile = cacheFile;
			startService(intent);
			// Clearing pendingFile here stops the saver receiver from loading the same file a
			// second time.
			if (cacheFile.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/** 
	 * Switches the audio cache to the named file 
	 * 
	 * @param cacheFile  The cache file name
	 */
	public final void switchCache(String cacheFile) {
		// Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFile to b and saves a,
		// and the SAVED reply for a loads b. If "c.dat" is requested before that reply,
		// pendingFile becomes c and saveCache skips a second save of a, so only c is loaded.
		// Asking for "a.dat" again clears any pending switch.
		if ((cacheFile == null) || (cacheFile.length() <= 0)) {
			return;
		}
		// No cache loaded yet, load directly
		if ((loadedFile == null) || (loadedFile.length() == 0)) {
			loadCache(cacheFile);
		} else if (!cacheFile.equals(loadedFile)) {
			// Save the data then load
			this.pendingFile = cacheFile;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}
		
	/**
	 * Cancels a running download
	 */
	public final void cancelDownload(String fromUri) {
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// Only DOWNLOADING items get a CANCEL sent to FileDownloader; QUEUED and every other
			// status are left alone. The item becomes CANCELLED only when FileDownloader
			// broadcasts that.
			CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheStatus.QUEUED) {
				return;
			}
			if (status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.Ha.Qur.FileDownloader.action.CANCEL", null, 
				getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.Ha.Qur.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}
	
	/** Deletes a Cache Item */
	public final boolean deleteItem(String fromUri) {
		// Returns false when storage is unavailable or the URI has no cached entry.
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) 
		|| !StorageUtils.isAvailable() || !cache.isCached(fromUri)) {
			return false;
		}
		String filePath = cache.getFilePath(fromUri);
		if ((filePath != null) && (filePath.length() > 0)) {
			// An existing file is removed on a background task whose DeleteItemCallback gets the
			// URI and path; a missing file just resets the item to not downloaded and READY.
			if (new File(filePath).exists()) {
			    // Delete the file on a background thread
			    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteItemCallback(this, fromUri, filePath));
			    deleteTask.execute(filePath);
			} else {
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheStatus.READY);
			}
		}
		// True also when the path is empty, meaning only that the entry was cached and storage was
		// available.
		return true;
	}
	
	/** Broadcasts a saved cache file name */
	final void broadcastSaved(String savedFile) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FILENAME", savedFile);
		sendBroadcast(intent);
	}
	
	/** Broadcasts a loaded cache file name */
	final void broadcastLoaded(String loadedFile) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FILENAME", loadedFile);
		sendBroadcast(intent);
	}
	
	/** Broadcasts a cancelled cache file operation */
	final void broadcastCancelled(String cacheFile) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FILENAME", cacheFile);
		sendBroadcast(intent);
	}

	/** Broadcasts an error cache file operation */
	final void broadcastFileError(String cacheFile) {
		Intent intent = new Intent();
		intent.setAction("com.Ha.Qur.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ha.Qur.extra.FILE", cacheFile);
		sendBroadcast(intent);
	}
	
    @Override
	public IBinder onBind(Intent arg) {
        // A new SoundboardBinder wrapping this service is made for each bind.
        return new SoundboardBinder(this);
	}	
	
	@Override
	public void onCreate() {
		// Set up the cache and listener
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			// A null or EMPTY placeholder map is replaced before the forwarder is attached as its
			// listener.
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheEventForwarder(this));	// Forwards cache events
		
		// Register the broadcast receivers	
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Ha.Qur.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Ha.Qur.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}		
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Ha.Qur.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Ha.Qur.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Ha.Qur.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFile = "";		
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Ha.Qur.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Ha.Qur.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Ha.Qur.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";		
			}		
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first, so later results from helpers still running are no longer
		// handled.
		if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }        
		if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        } 
		// Save the cache
		saveCache(loadedFile);
		// Free up the cache reference and callback listener
		if (cache != null) {
		    cache.setListener(null);
		}
        // From here on every CacheStore delegate returns its default value.
        cache = null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE use
        // "com.Ha.Qur_cache.dat" when FILENAME is missing or empty.
        if (action.equals("com.Ha.Qur.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.Ha.Qur.AudioCache.action.SAVE_CACHE")) {
            String saveFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((saveFile == null) || (saveFile.length() == 0)) {
                saveFile = "com.Ha.Qur_cache.dat";
            }
            saveCache(saveFile);
        } else if (action.equals("com.Ha.Qur.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
            if ((loadFile == null) || (loadFile.length() == 0)) {
                loadFile = "com.Ha.Qur_cache.dat";
            }
            loadCache(loadFile);
        } else if (action.equals("com.Ha.Qur.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.Ha.Qur.AudioCache.action.DOWNLOAD")) {
            String filePath = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.Ha.Qur.extra.OVERWRITE", false);
            boolean playAfter = intent.getBooleanExtra("com.Ha.Qur.extra.AUTOPLAY", false);
            download(filePath, forceDownload, playAfter);
        } else if (action.equals("com.Ha.Qur.AudioCache.action.DELETE")) {
            String filePath = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
            deleteItem(filePath);
        }
        
	    // The service is not recreated after being killed until something starts it again.
	    return START_NOT_STICKY;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
	    // Returning true asks the system to call onRebind on later binds.
	    return true;    
	}

	/** Handles broadcasts from the FileDownloader Service */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		
	    /**
	     * The owning service, whose cache and broadcast methods this receiver uses directly.
	     */
	    final AudioCacheService service;
	    
	    public FileDownloaderReceiver(AudioCacheService service) {
	        this.service = service;
	    }
	    
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch ignores URIs with no cache item. service.cache is used without a null
			// check; onDestroy removes this receiver before nulling it.
			String action = intent.getAction();
			if ("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
				    String toPath = intent.getStringExtra("com.Ha.Qur.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.Ha.Qur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
					// Update the cache item's downloaded flag and status
				    String toPath = intent.getStringExtra("com.Ha.Qur.extra.TO_PATH");
					// The downloaded flag is set before the DOWNLOADED status, then the event is
					// rebroadcast with its autoplay flag.
					service.cache.setDownloaded(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.Ha.Qur.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else if ("com.Ha.Qur.FileDownloader.broadcast.CANCELLED".equals(action)) {
			    String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
					// Download was cancelled, set item status to CANCELLED
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.Ha.Qur.FileDownloader.broadcast.ERROR".equals(action)) {
			    String fromUri = intent.getStringExtra("com.Ha.Qur.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.hasItem(fromUri)) {
					// Download has stopped with an error, set item status to ERROR
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					// With a message, the error goes out with the target path in FILE; without
					// one, a bare ERROR is sent.
					String errorMsg = intent.getStringExtra("com.Ha.Qur.extra.ERROR_MESSAGE");
					if ((errorMsg != null) && (errorMsg.length() > 0)) {
						// The message goes in ERROR_MESSAGE, with the file's path in FILE.
						service.broadcastErrorMessage(intent.getStringExtra("com.Ha.Qur.extra.TO_PATH"), errorMsg);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}

	/** Handles broadcasts from the AudioCacheSaver Service */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
	    
	    public AudioCacheSaverReceiver(AudioCacheService service) {
	        this.service = service;
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Each outcome acts only when FILENAME matches savingFile, so replies for other saves
	        // are ignored. SAVED, CANCELLED and ERROR all clear the save state and then start any
	        // pending load, so a cache switch goes ahead even when the save fails.
	        if ("com.Ha.Qur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	            String savedFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            if ((savedFile != null) && savedFile.equals(service.savingFile)) {
	                service.broadcastSaved(savedFile);
	                // After the saver is done, load the new cache file
	                service.saving = false;
	                service.savingFile = "";
	                // Load the pending file if a load has been requested
	                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
	                    service.loadCache(service.pendingFile);
	                    // Also clears the request when loadCache refused it, for example because
	                    // that file was already loading.
	                    service.pendingFile = "";
	                }
	            }
	        } else if ("com.Ha.Qur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	            String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            if ((cacheFile != null) && cacheFile.equals(service.savingFile)) {
	                service.broadcastCancelled(cacheFile);
	                service.saving = false;
	                service.savingFile = "";
	                // Load the pending file if a load has been requested
	                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
	                    service.loadCache(service.pendingFile);
	                    service.pendingFile = "";
	                }
	            }
			} else if ("com.Ha.Qur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			    String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            if ((cacheFile != null) && cacheFile.equals(service.savingFile)) {
	                service.broadcastError();
	                // Even if there's an error, there may be a pending file load request
	                service.saving = false;
	                service.savingFile = "";
	                // Load the pending file if a load has been requested
	                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
	                    service.loadCache(service.pendingFile);
	                    service.pendingFile = "";
	                }
	            }
			}
	    }
	}

	/** Handles broadcasts from the AudioCacheLoader Service */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

	    final AudioCacheService service;
	    
	    public AudioCacheLoaderReceiver(AudioCacheService service) {
	        this.service = service;
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Only the reply matching loadingFile is used; loadedFile is updated first so a later
	        // switchCache saves under this name.
	        if ("com.Ha.Qur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	            String loadedFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            if ((loadedFile != null) && loadedFile.equals(service.loadingFile)) {
	                service.loadedFile = loadedFile;
	                // Take the loaded cache
	                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.Ha.Qur.extra.AUDIO_CACHE");
	                if (loadedFile.equals(service.pendingFile)) {
	                    service.pendingFile = "";
	                }
	                // The new map gets a LoadedCacheEventForwarder built from this receiver in
	                // place of the CacheEventForwarder set in onCreate.
	                service.cache.setListener(new LoadedCacheEventForwarder(this));
	                service.broadcastLoaded(loadedFile);
	                service.loading = false;
	                service.loadingFile = "";
	            }
	        } else if ("com.Ha.Qur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	            String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            // A cancelled or failed load leaves cache and loadedFile as they were and only
	            // clears the load state.
	            if ((cacheFile != null) && cacheFile.equals(service.loadingFile)) {
	                service.broadcastCancelled(cacheFile);
	                service.loading = false;
	                service.loadingFile = "";
	            }
			} else if ("com.Ha.Qur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			    String cacheFile = intent.getStringExtra("com.Ha.Qur.extra.FILENAME");
	            if ((cacheFile != null) && cacheFile.equals(service.loadingFile)) {
	                service.broadcastError();
	                service.loading = false;
	                service.loadingFile = "";
	            }
			}
	    }
	}
}
