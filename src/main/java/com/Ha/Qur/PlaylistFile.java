package com.Ha.Qur;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves a playlist, with the time of saving, to one of the app's private files and loads it
 * back. A missing file throws FileNotFoundException, an unreadable one IOException. Another
 * thread may set state to CANCELLED; a cancelled load keeps no playlist.
 */
class PlaylistFile extends PlaylistTask {

	/** When the playlist was saved, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;

	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	void load(Context context, String fileName) throws IOException {
		if (state == TaskState.CANCELLED) {
			return;
		}
		state = TaskState.RUNNING;
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			long savedTime = in.readLong();
			Playlist loaded = (Playlist) in.readObject();
			if (state != TaskState.CANCELLED) {
				timestamp = savedTime;
				playlist = loaded;
				state = TaskState.FINISHED;
			}
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		} catch (ClassNotFoundException | ClassCastException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
	}

	void save(Context context, String fileName) throws IOException {
		state = TaskState.RUNNING;
		timestamp = System.currentTimeMillis();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeLong(timestamp);
			out.writeObject(playlist);
			state = TaskState.FINISHED;
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/** The loaded playlist. */
	Playlist toPlaylist(Context context) {
		return playlist;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}
}
