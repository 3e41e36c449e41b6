package com.Ha.Qur;

/** The audio cache: an item for each source Uri, with its status and local file. */
interface CacheStore {

	CacheItem getItem(String fromUri);

	String getCachePath();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	/** Sets the item's progress to from, then its status. */
	void setStatusAt(String fromUri, int from, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setTempPath(String fromUri, String tempPath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean hasItem(String fromUri);

	/** Whether the item has been downloaded. */
	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String getTempPath(String fromUri);
}
