package com.Ha.Qur;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a background thread, then tells the callback on the main thread. */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteItemCallback callback;

	DeleteFileTask(DeleteItemCallback callback) {
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
