package com.Ha.Qur;

import android.os.Environment;

/** External storage, where the audio cache keeps its files. */
final class StorageUtils {

	/** Whether external storage is mounted for reading and writing. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
