package com.Ha.Qur;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache held in memory: an item for each source Uri. Its files are in a folder on
 * external storage. Each status change is told to the listener.
 */
class AudioCacheMap implements CacheStore, Parcelable {

	/** The cache of a service that has none yet. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	AudioCacheMap() {
	}

	/** The item of a Uri, added when the cache does not hold it yet. */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Ha.Qur/audio").getPath();
	}

	@Override public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override public void setStatusAt(String fromUri, int from, CacheStatus status) {
		setProgress(fromUri, from);
		setStatus(fromUri, status);
	}

	@Override public void setStatus(String fromUri, CacheStatus status) {
		CacheItem item = item(fromUri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override public void setTempPath(String fromUri, String tempPath) {
		item(fromUri).tempPath = tempPath;
	}

	@Override public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override public boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override public String getFilePath(String fromUri) {
		return new File(getCachePath(), getFileName(fromUri)).getPath();
	}

	/** The hash of the Uri keeps apart files of the same name from different places. */
	@Override public String getFileName(String fromUri) {
		String segment = Uri.parse(fromUri).getLastPathSegment();
		return Integer.toHexString(fromUri.hashCode()) + (segment == null ? "" : "-" + segment);
	}

	/** The recorded temp path, else the file path + ".tmp" that the downloader writes. */
	@Override public String getTempPath(String fromUri) {
		String tempPath = getItem(fromUri).tempPath;
		return (tempPath != null) ? tempPath : getFilePath(fromUri) + ".tmp";
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
			return map;
		}

		@Override public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
