package com.Ha.Qur;

import java.io.Serializable;

/** One item of the audio cache. */
final class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	CacheStatus status = CacheStatus.NONE;
	int progress;
	String tempPath;
	boolean downloaded;

	/** The item of a Uri that the cache does not hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
