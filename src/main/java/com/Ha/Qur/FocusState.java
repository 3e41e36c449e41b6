package com.Ha.Qur;

/** Whether an AudioService holds the audio focus. */
enum FocusState {
	Focused,
	NoFocus
}
