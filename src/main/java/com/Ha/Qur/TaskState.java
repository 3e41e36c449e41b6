package com.Ha.Qur;

/** The state of a background task such as loading, saving or expanding a playlist. */
enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
