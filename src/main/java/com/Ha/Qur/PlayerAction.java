package com.Ha.Qur;

/** What an AudioPlayer may be asked that not all media allow. */
enum PlayerAction {
	SEEK_TO
}
