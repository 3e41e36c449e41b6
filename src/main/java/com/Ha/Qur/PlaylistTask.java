package com.Ha.Qur;

/** A playlist task whose state another thread may set to CANCELLED. */
abstract class PlaylistTask {

	volatile TaskState state = TaskState.PENDING;

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}
}
